/* Stand-in for the rule compiler's import resolver: maps an import path of a rule file to the imported file. */
package com.esri.lang.cga;

import org.corebounce.io.XFile;

public interface CGAFileResolver {
	/** Returns null when the path does not resolve. */
	XFile resolveImportPath(XFile importingFile, String importPath) throws Exception;
}
