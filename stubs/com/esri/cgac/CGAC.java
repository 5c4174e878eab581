/* Stand-in for the rule compiler's command-line front end; plain in this phase (no compiled rule file lists dependencies yet). */
package com.esri.cgac;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.XFile;
import org.eclipse.core.runtime.CoreException;

public class CGAC {
	/** The compiled files the given compiled rule file imports, directly or indirectly. */
	public static List<XFile> listDependentCGBs(XFile cgb) throws IOException, CoreException, URISyntaxException {
		return new ArrayList<>();
	}
}
