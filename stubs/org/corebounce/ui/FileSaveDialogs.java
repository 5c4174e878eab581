/* Stand-in for the host's save dialogs: an SWT save dialog on the SWT thread that starts in the folder last chosen
 * under the settings key (kept in the AutoExit preference store). */
package org.corebounce.ui;

import java.io.File;

import org.corebounce.io.FileFormats;
import org.corebounce.rcp.AutoExit;
import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class FileSaveDialogs {
	/** The chosen file, or null when cancelled. */
	public static File saveAs(Shell shell, String settingsKey, String filterPath, String fileName, String title,
			FileFormats formats) {
		final IPreferenceStore store = AutoExit.getPreferenceStore();
		final String[] path = new String[1];
		new EXE.SYNC(ExecDomain.SWT) {
			public void run() {
				final Shell parent = shell != null ? shell : new Shell(Display.getDefault());
				try {
					final FileDialog d = new FileDialog(parent, SWT.SAVE);
					d.setText(title);
					d.setFileName(fileName);
					d.setFilterPath(filterPath != null ? filterPath : store.getString(settingsKey));
					d.setFilterExtensions(formats.getFilterExtensions());
					d.setOverwrite(true);
					path[0] = d.open();
				} finally {
					if (parent != shell)
						parent.dispose();
				}
			}
		};
		if (path[0] == null)
			return null;
		final File f = new File(path[0]);
		store.setValue(settingsKey, f.getParent());
		return f;
	}
}
