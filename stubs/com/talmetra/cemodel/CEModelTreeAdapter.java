/* Stand-in for the host's scene-tree adapter of a model (its layers as children); registered for CEModel with the platform adapter manager. Objects are never locked here. */
package com.talmetra.cemodel;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class CEModelTreeAdapter implements IWorkbenchAdapter, IAdapterFactory {
	/** This host has no object locking. */
	public boolean isLockedObject(Object o) {
		return false;
	}

	@Override
	public Object[] getChildren(Object o) {
		return ((CEModel) o).getLayers().toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object o) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return ((CEModel) o).getName();
	}

	@Override
	public Object getParent(Object o) {
		return null;
	}

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		return type == IWorkbenchAdapter.class ? type.cast(this) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IWorkbenchAdapter.class };
	}
}
