/* Stand-in for the rule compiler application's packaging helpers; plain in this phase (the resolve map is not written yet). */
package com.esri.cgac;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.core.runtime.CoreException;

public class Application {
	/** Stores the map from source locations to package paths in the package folder. */
	public static void writeResolveMap(XFile folder, Map<String, String> map) throws IOException, CoreException, URISyntaxException {
	}
}
