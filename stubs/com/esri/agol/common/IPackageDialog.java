/* Stand-in for the portal client's share dialog as seen by an item type: package file, extra files and target portal. */
package com.esri.agol.common;

import java.io.File;

import org.eclipse.core.resources.IResource;

public interface IPackageDialog {
	File getPackageFile();

	void setPackageFile(File file);

	/** Whether item properties are written back into the source file. */
	boolean isUpdateFile();

	IResource[] getAdditionalFiles();

	IPortalData getPortal();

	/** The portal item to update, null for a new item. */
	Object getExistingItem();
}
