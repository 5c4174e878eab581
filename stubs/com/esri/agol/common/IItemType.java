/* Stand-in for the portal client's item type (one kind of shareable item) and its registry of item types. */
package com.esri.agol.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;

import com.esri.core.portal.PortalItemType;

public interface IItemType {
	Registry itemTypes = new Registry();

	/** Item types by portal type, in registration order. */
	class Registry {
		private final Map<PortalItemType, IItemType> registry = new LinkedHashMap<>();

		public Map<PortalItemType, IItemType> getRegistry() {
			return registry;
		}
	}

	Map<String, Object> createProps(IFile srcFile);

	PortalItemType getType();

	boolean canPublish();

	void packageItem(ProgressDialog mon, IFile srcFile, IPackageDialog dialog, Map<String, Object> itemProps) throws Exception;

	void uploadItem(ProgressDialog mon, IFile srcFile, IPackageDialog dialog, Map<String, Object> itemProps, boolean flush) throws Exception;

	String[] getSourceExts();

	void verify(Map<String, Object> props, StringBuilder problems, StringBuilder warnings);

	boolean hasAdditionalFilesPage();

	void addContent(Composite container, IPackageDialogPage page);

	boolean canUpdateFile();
}
