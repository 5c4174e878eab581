/* Stand-in for the portal client's connection data: the portal and the signed-in user. */
package com.esri.agol.common;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IPortalData {
	IPortal getPortal();

	Object getUser();

	interface IPortal {
		/** Uploads pkg as a new item (existingItem null) or as the new content of existingItem. */
		void addOrUpdateItem(Object existingItem, Map<String, Object> props, Object user, IProgressMonitor monitor, File pkg) throws Exception;
	}
}
