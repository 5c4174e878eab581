/* Stand-in for a page of the portal client's share dialog: collects item settings as key/value data. */
package com.esri.agol.common;

public interface IPackageDialogPage {
	void putData(String key, Object value);
}
