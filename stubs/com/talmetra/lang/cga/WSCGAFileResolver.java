/* Stand-in for the rule compiler's workspace import resolver: an import path relative to the importing file, else in the project (rules folder, project-relative or a workspace path). */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFileResolver;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class WSCGAFileResolver implements CGAFileResolver {
	private final IProject project;

	public WSCGAFileResolver(IProject project) {
		this.project = project;
	}

	/** null if no such file exists. */
	@Override
	public XFile resolveImportPath(XFile importingFile, String importPath) {
		final File from = XFile.getFile(importingFile);
		if (from != null && new File(from.getParentFile(), importPath).isFile())
			return XFile.get(new File(from.getParentFile(), importPath));
		final IFile f = CEProjectFolders.resolveFile(CEFolder.RULES, project, importPath, true);
		return f == null ? null : XFile.get(f);
	}
}
