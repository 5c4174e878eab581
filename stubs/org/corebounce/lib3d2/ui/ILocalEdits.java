/* Stand-in for the scene editor's pending local edits interface: the edited value of an attribute, or null. */
package org.corebounce.lib3d2.ui;

public interface ILocalEdits {
	Object getValue(String nameWithStyle);
}
