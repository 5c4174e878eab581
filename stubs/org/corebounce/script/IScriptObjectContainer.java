/* Stand-in for the scripting interface of an object that offers further objects to scripts. */
package org.corebounce.script;

import java.util.Iterator;

public interface IScriptObjectContainer<T> {
	Iterator<T> scriptObjectIterator();
}
