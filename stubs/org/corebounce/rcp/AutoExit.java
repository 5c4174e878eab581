/* Stand-in for the host's application-level settings: a JFace preference store kept in the instance scope of the
 * running platform (an in-memory store when no platform runs). */
package org.corebounce.rcp;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class AutoExit {
	private static final IPreferenceStore STORE = store(IDUtilities.id(AutoExit.class));

	public static IPreferenceStore getPreferenceStore() {
		return STORE;
	}

	public static IPreferenceStore store(String qualifier) {
		return Platform.isRunning() ? new ScopedPreferenceStore(InstanceScope.INSTANCE, qualifier) : new PreferenceStore();
	}
}
