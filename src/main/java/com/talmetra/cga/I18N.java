/*
 * Message keys for the UI, where each constant's name is looked up in a resource bundle loaded
 * once from OSGI-INF/l10n for the default locale. value() returns the bundle text and value(args)
 * formats it with MessageFormat. Both fall back to I18Ncaf.flagText of the key name when the
 * bundle failed to load or lacks the key.
 */
package com.talmetra.cga;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	PROCESSING__srcFile_getName,
	UPDATE_PROPERTIES,
	COMPRESSING_PACKAGE,
	RESOLVING_ASSET_REFERENCES,
	COMPILING_cgaFile_getName,
	PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_len_0,
	PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_rulePkg_length,
	NO_START_RULE,
	MULTIPLE_START_RULES,
	startRules_isEmpty_I18N_NO_START_RULE_value_I18N_MULTIPLE_START_RULES_value_FOUND_ANNOTATE_A_SINGLE_RULE_WITH_Annotation_START_RULE_IN_src_getName,
	INCLUDE_CGA_SOURCE_CODE,
	SELECT_RULE_FILE,
	OPEN_WORKSPACE_FILE,
	SELECT_RPK_FILE,
	SHAPE,
	IMPORT_FROM_RPK_FILE,
	NO_START_RULE_derivable_getStartRuleFQ_info_IN_RULE_FILE_info_getURI_getPath,
	DELETE_STYLE_style,
	CREATE_STYLE_newStyleName,
	U2662_RULE_DEFAULT,
	STATIC_MODEL,
	OVERWRITE_EXISTING_RESOURCES_WITHOUT_WARNING,
	IMPORT_FILE_IN_A_RULE_PACKAGE_INTO_AN_EXISTING_PROJECT,
	COULD_NOT_CLOSE_sourceNameField_getText,
	IMPORT_RULE_PACKAGE,
	NO_RULE_PACKAGE_SELECTED,
	NOTHING_TO_IMPORT,
	FILE_TYPES_,
	SELECT_ALL,
	DESELECT_ALL,
	CREATE_CONTAINERS,
	CREATE_SELECTED_FOLDERS,
	IMPORT_PROBLEMS,
	INFORMATION,
	THERE_ARE_NO_RESOURCES_CURRENTLY_SELECTED_FOR_IMPORT,
	FILTERING_SELECTIONS_,
	IMPORT_RULE_PACKAGE_INTO_FOLDER,
	BROWSE_,
	ANNOTATION_MISSPELLED,
	CHECK_PRO_COMPATIBILITY,
	PRO_REQUIRED_ANNOTATION,
	RULE_FILE_CONTAINS_ERRORS,
	INCLUDE_VCGA_SOURCE_CODE,;
	
	/**
	 * Set once during enum initialization and null if loading threw, which both value methods
	 * check before use.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    /**
     * Catching Throwable keeps a missing bundle, such as a MissingResourceException, from breaking
     * enum initialization; the trace is printed and null returned.
     */
    static ResourceBundle getBundle() {
    	try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					final String bundleName = super.toBundleName(baseName, locale);
					// Loads from that folder. For example, base "I18N" with a German default
					// locale becomes "OSGI-INF/l10n/I18N_de".
					return "OSGI-INF/l10n/" + bundleName;
				}
			});
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
    }

    /**
     * The key is the constant's name from toString, e.g. SELECT_ALL.
     */
    public String value() {
        if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString())) {
            return RESOURCE_BUNDLE.getString(toString());
        }

        return I18Ncaf.flagText(toString());
    }

    /**
     * Placeholders such as {0} in the bundle text are filled from args in order; the fallback path
     * ignores args.
     */
    public String value(Object... args) {
        if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString())) {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
        }
        
        return I18Ncaf.flagText(toString());
    }
}
