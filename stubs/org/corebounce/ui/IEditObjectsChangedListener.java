/* Stand-in for the host's edit-object listener and its edit modes. */
package org.corebounce.ui;

public interface IEditObjectsChangedListener {
	enum EditObjectMode {
		NONE, LOCALEDITS
	}

	void editObjectChanged(Object oldEditObject, Object newEditObject);
}
