/* Stand-in for the rule compiler's workspace build state: build states per file; compiles a .cga into its .cgb when the
 * .cgb is missing or older than the .cga or a file it imports (removing it when the .cga does not compile); parses
 * rule-file environments. */
package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.Import;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;

public class CGAGlobalBuildState {
	private static final CGAGlobalBuildState instance = new CGAGlobalBuildState();

	private final Map<XFile, CGABuildState> states = new ConcurrentHashMap<>();

	public static CGAGlobalBuildState getDefault() {
		return instance;
	}

	/** The compiled file of a .cga (built first if needed) or .vcga, or null if there is none. */
	public synchronized XFile getCGB(XFile cgaOrVcga) {
		final XFile cgb = CGABuildState.getCGBPath(cgaOrVcga);
		final File src = XFile.getFile(cgaOrVcga), out = XFile.getFile(cgb);
		try {
			if (TextUtilities.hasFileExtension(cgaOrVcga.getName(), "cga") && src.isFile()
					&& (!out.exists() || newest(cgaOrVcga, new HashSet<>()).compareTo(Files.getLastModifiedTime(out.toPath())) >= 0)) {
				try {
					final byte[] b = CGACompiler.compile(new CGAEnvironment(cgaOrVcga));
					out.getParentFile().mkdirs();
					Files.write(out.toPath(), b);
				} catch (IOException e) {
					Files.deleteIfExists(out.toPath());
				}
				// tell the workspace, waiting a little for it unless this thread holds a workspace rule or lock: the
				// refresh must wait for those, and a thread holding them may be waiting for our caller
				IResource r = XFile.getIResource(cgb);
				while (r != null && !r.getParent().exists())
					r = r.getParent();
				if (r != null) {
					final IResource f = r;
					final Job job = Job.create("Refresh " + f.getName(), (ICoreRunnable) m -> f.refreshLocal(IResource.DEPTH_INFINITE, m));
					job.schedule();
					if (Job.getJobManager().currentRule() == null && !f.getWorkspace().isTreeLocked())
						try {
							job.join(2000, null);
						} catch (InterruptedException | OperationCanceledException e) {
							// refreshed later
						}
				}
			}
		} catch (IOException e) {
			// the dates could not be read: keep what exists
		}
		return out.exists() ? cgb : null;
	}

	/** The newest modification time of a rule file and of the files it imports, directly or through others. */
	private static FileTime newest(XFile file, Set<XFile> seen) throws IOException {
		FileTime t = Files.getLastModifiedTime(XFile.getFile(file).toPath());
		if (seen.add(file))
			for (Import i : new CGAEnvironment(file).getStaticImports()) {
				final FileTime it = i.getFile() == null ? t : newest(i.getFile(), seen);
				t = it.compareTo(t) > 0 ? it : t;
			}
		return t;
	}

	public CGABuildState getBuildState(XFile file) {
		return states.computeIfAbsent(file, f -> new CGABuildState());
	}

	/** The file's environment, or null if the file does not exist. */
	public CGAEnvironment getCGAEnvironment(XFile file) throws IOException {
		return file == null || !file.exists() ? null : new CGAEnvironment(file);
	}
}
