/* Stand-in for the procedural engine's workspace resolve map (asset keys to URIs): a lockable default instance; its entries
 * (RPK contents, generations) are not built in this phase. */
package com.esri.prt.clients.ce;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;

public class WSResolveMap {
	private static final WSResolveMap instance = new WSResolveMap();
	private final ReentrantLock lock = new ReentrantLock();

	public static WSResolveMap getDefault() {
		return instance;
	}

	public static WSResolveMap getDefaultAndLock() {
		instance.lock.lock();
		return instance;
	}

	public void unlock() {
		lock.unlock();
	}

	public String getCGBKey(URI cgbURI) {
		return cgbURI == null ? null : cgbURI.toString();
	}

	/** Flat (path, URI) pairs of the files a resource (an RPK) holds. */
	public List<String> getState(IResource resource) {
		return new ArrayList<>();
	}

	public long getGeneration() {
		return 0;
	}

	/** Geometry and material files may reference further files. */
	public static boolean allowRecursiveResolve(String fileName) {
		return TextUtilities.hasFileExtension(fileName, CEClient.ASSET_GEOMETRY) || TextUtilities.hasFileExtension(fileName, CEClient.ASSET_MATERIAL);
	}
}
