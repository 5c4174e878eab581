/* Stand-in for the host's path resolver interface: turns a short path into a workspace file. */
package org.corebounce.caf;

import org.eclipse.core.resources.IFile;

public interface IPathResolver {
	IFile resolve(String path);
}
