/* Stand-in for the procedural engine's information about a rule file imported under a (dotted) prefix, with the styles it
 * imports; its data is held as in AbstractRuleFileInfo. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

import java.net.URI;
import java.util.List;

public class ImportedRuleFile extends AbstractRuleFileInfo {
	private final String fullPrefix;
	private final List<String> importedStyles;

	public ImportedRuleFile(RuleFileInfo main, AbstractRuleFileInfo parent, URI uri, String fullPrefix, String[] styles) {
		super(uri);
		this.fullPrefix = fullPrefix;
		importedStyles = List.of(styles);
	}

	/** Dotted, e.g. "a.b". */
	public String getFullPrefix() {
		return fullPrefix;
	}

	public List<String> getImportedStyles() {
		return importedStyles;
	}
}
