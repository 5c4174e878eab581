/* Stand-in for the host's workbench helpers: the active window's shell, page and editor when a workbench runs;
 * without one, a shell of the current thread's Display (or null) and no page or editor. */
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WorkbenchUtilities {
	public static Shell getActiveShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			final IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (w != null)
				return w.getShell();
		}
		final Display d = Display.getCurrent();
		if (d == null)
			return null;
		final Shell s = d.getActiveShell();
		return s != null || d.getShells().length == 0 ? s : d.getShells()[0];
	}

	/** The flag (create the shell when missing) is not needed: JFace and SWT dialogs accept a null parent. */
	public static Shell getActiveShell(boolean create) {
		return getActiveShell();
	}

	public static IWorkbenchPage getActivePage() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		final IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return w == null ? null : w.getActivePage();
	}

	public static IEditorPart getActiveEditor() {
		final IWorkbenchPage p = getActivePage();
		return p == null ? null : p.getActiveEditor();
	}
}
