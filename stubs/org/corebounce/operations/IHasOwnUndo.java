/* Stand-in for the host's marker of models that manage their own undo. */
package org.corebounce.operations;

public interface IHasOwnUndo {
}
