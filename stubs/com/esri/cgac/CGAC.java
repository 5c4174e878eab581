/* Stand-in for the rule compiler's command-line front end: lists the compiled rule files a compiled rule file depends on,
 * from the imports recorded in each compiled file (resolved against its source file in the workspace). */
package com.esri.cgac;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.WSCGAFileResolver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class CGAC {
	/** The compiled files the given compiled rule file imports, directly or indirectly, each once. */
	public static List<XFile> listDependentCGBs(XFile cgb) {
		final Set<XFile> r = new LinkedHashSet<>();
		collect(cgb, r);
		r.remove(cgb);
		return new ArrayList<>(r);
	}

	/** Follows the top-level imports (prefixes without '.'); nested ones are the imports of the imported files. */
	private static void collect(XFile cgb, Set<XFile> r) {
		final RuleFileInfo info = CEClient.getRuleFileInfo(cgb.toURI());
		final XFile src = info == null ? null : source(cgb);
		final Annotation a = src == null ? null : info.getAnnotation("_$IMPORTS");
		if (a != null)
			for (int i = 0; i + 1 < a.getParamCount(); i += 3)
				if (a.getParam(i).evalStr().indexOf('.') < 0) {
					final XFile f = new WSCGAFileResolver(src.getProject()).resolveImportPath(src, a.getParam(i + 1).evalStr());
					final XFile c = f == null ? null : CGAGlobalBuildState.getDefault().getCGB(f);
					if (c != null && r.add(c))
						collect(c, r);
				}
	}

	/** The source of a compiled file in a project's bin folder (bin/rules/a.cgb: rules/a.cga or .vcga), else null. */
	private static XFile source(XFile cgb) {
		final IResource r = XFile.getIResource(cgb);
		if (r == null || !"bin".equals(r.getProjectRelativePath().segment(0)))
			return null;
		final IPath p = r.getProjectRelativePath().removeFirstSegments(1).removeFileExtension();
		for (String ext : new String[] { "cga", "vcga" }) {
			final IFile f = r.getProject().getFile(p.addFileExtension(ext));
			if (f.exists())
				return XFile.get(f);
		}
		return null;
	}
}
