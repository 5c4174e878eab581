/* Stand-in for the host's global preference page: only its preference store (see AutoExit). */
package org.corebounce.rcp.preferences;

import org.corebounce.rcp.AutoExit;
import org.corebounce.rcp.IDUtilities;
import org.eclipse.jface.preference.IPreferenceStore;

public class GlobalPreferencePage {
	private static final IPreferenceStore STORE = AutoExit.store(IDUtilities.id(GlobalPreferencePage.class));

	public static IPreferenceStore getPrefsStore() {
		return STORE;
	}
}
