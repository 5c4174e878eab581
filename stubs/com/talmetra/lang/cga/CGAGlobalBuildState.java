/* Stand-in for the rule compiler's workspace build state: build states per file, compiled files where they exist, rule-file environments. */
package com.talmetra.lang.cga;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.io.XFile;

public class CGAGlobalBuildState {
	private static final CGAGlobalBuildState instance = new CGAGlobalBuildState();

	private final Map<XFile, CGABuildState> states = new ConcurrentHashMap<>();

	public static CGAGlobalBuildState getDefault() {
		return instance;
	}

	/** The compiled file of a .cga/.vcga, or null while it has not been built. */
	public XFile getCGB(XFile cgaOrVcga) {
		final XFile cgb = CGABuildState.getCGBPath(cgaOrVcga);
		return cgb.exists() ? cgb : null;
	}

	public CGABuildState getBuildState(XFile file) {
		return states.computeIfAbsent(file, f -> new CGABuildState());
	}

	/** The file's environment, or null if the file does not exist. */
	public CGAEnvironment getCGAEnvironment(XFile file) throws IOException {
		return file == null || !file.exists() ? null : new CGAEnvironment(file);
	}
}
