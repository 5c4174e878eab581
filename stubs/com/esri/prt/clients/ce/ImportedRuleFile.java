/* Stand-in for the procedural engine's information about a rule file imported under a (dotted) prefix, with the styles it
 * imports; its data (entries named "prefix.name") comes from the main rule file's compiled information. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

import java.net.URI;
import java.util.List;

public class ImportedRuleFile extends AbstractRuleFileInfo {
	private final String fullPrefix;
	private final List<String> importedStyles;

	/** uri: the imported source file (null if it did not resolve). */
	public ImportedRuleFile(RuleFileInfo main, AbstractRuleFileInfo parent, URI uri, String fullPrefix, String[] styles) {
		super(uri);
		this.fullPrefix = fullPrefix;
		importedStyles = List.of(styles);
		final AbstractRuleFileInfo data = main.parts.get(fullPrefix);
		if (data != null)
			copy(data);
	}

	/** Dotted, e.g. "a.b". */
	public String getFullPrefix() {
		return fullPrefix;
	}

	public List<String> getImportedStyles() {
		return importedStyles;
	}
}
