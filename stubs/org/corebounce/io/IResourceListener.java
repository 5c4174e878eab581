/* Stand-in for the host's resource listener contract, called by ResourceMonitor. */
package org.corebounce.io;

import java.util.Collection;

import org.eclipse.core.resources.IResource;

public interface IResourceListener {
	void resourcesRemoved(Collection<IResource> resources);

	void resourcesContentChanged(Collection<IResource> resources);

	void resourcesChanged(Collection<IResource> resources);

	void resourcesAdded(Collection<IResource> resources);

	void resourceMoved(IResource from, IResource to);
}
