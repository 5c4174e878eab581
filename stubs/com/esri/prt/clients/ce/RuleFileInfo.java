/* Stand-in for the procedural engine's information about one compiled rule file (data as in AbstractRuleFileInfo) plus its
 * source file location and its imports. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RuleFileInfo extends AbstractRuleFileInfo {
	protected final List<ImportedRuleFile> imports = new ArrayList<>();

	public RuleFileInfo(URI cgbURI) {
		super(cgbURI);
	}

	public void setCGAorVCGAURI(URI sourceURI) {
		locationURI = sourceURI;
	}

	public void setImports(Collection<ImportedRuleFile> imports) {
		this.imports.clear();
		this.imports.addAll(imports);
	}
}
