/* Stand-in for the procedural engine's error log that marks files: clears the problem markers of a file before a new generation. */
package com.esri.prt.clients.ce;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class MarkerLogContext {
	public static void clearMarkers(IFile file) {
		try {
			if (file.exists())
				file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
		}
	}
}
