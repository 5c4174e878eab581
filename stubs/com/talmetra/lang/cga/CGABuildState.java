/* Stand-in for the rule compiler's per-file build state: where a rule file's compiled .cgb lives, and whether rule-file listeners want rebuilds. */
package com.talmetra.lang.cga;

import java.io.File;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IResource;

public class CGABuildState {
	/** Recorded only: compiled files are rebuilt on demand (CGAGlobalBuildState.getCGB). */
	volatile boolean hasCERuleFileListener;

	/** In the workspace: bin/ of the file's project mirroring its path (/p/rules/a.cga -> /p/bin/rules/a.cgb); elsewhere next to the file. */
	public static XFile getCGBPath(XFile cgaFile) {
		final IResource r = XFile.getIResource(cgaFile);
		if (r != null)
			return XFile.get(r.getProject().getFolder("bin").getFile(r.getProjectRelativePath().removeFileExtension().addFileExtension("cgb")));
		final File f = XFile.getFile(cgaFile);
		return XFile.get(new File(f.getParentFile(), f.getName().replaceFirst("\\.[^.]*$", "") + ".cgb"));
	}

	public void setHasCERuleFileListener(boolean has) {
		hasCERuleFileListener = has;
	}
}
