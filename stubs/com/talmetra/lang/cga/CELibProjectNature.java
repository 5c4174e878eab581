/* Stand-in for the host's library project ("ce.lib") support: locates the library's rule file in the workspace. */
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class CELibProjectNature {
	/** ce.lib/rules/ce_lib.cga, also where it would be while the project does not exist. */
	public static XFile getCELibRuleFile() {
		final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("ce.lib");
		final IPath loc = p.exists() ? p.getLocation() : p.getWorkspace().getRoot().getLocation().append(p.getName());
		return XFile.get(loc.append(CEFolder.RULES + "/ce_lib.cga").toFile());
	}
}
