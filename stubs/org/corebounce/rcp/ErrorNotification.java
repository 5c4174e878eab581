/* Stand-in for the host's user notifications: logs the warning and, when a Display exists, shows it in a
 * non-blocking warning dialog on the SWT thread. */
package org.corebounce.rcp;

import org.corebounce.threads.EXE;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class ErrorNotification {
	public static void showWarningDialog(String message) {
		Log.get(ErrorNotification.class).warning(message);
		if (EXE.getDisplay() != null)
			EXE.getDisplay().asyncExec(() -> {
				final MessageDialog d = new MessageDialog(null, "Warning", null, message, MessageDialog.WARNING, 0,
						IDialogConstants.OK_LABEL);
				d.setBlockOnOpen(false);
				d.open();
			});
	}
}
