/* Stand-in for the host's workspace file dialog: a JFace tree selection dialog over the resources below a root
 * container (folders, and files with one of the filter extensions), opened on the SWT thread; it needs no
 * workbench window. */
package org.corebounce.ui;

import java.util.Arrays;

import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class WorkspaceFileDialog {
	private final ElementTreeSelectionDialog dialog;
	private int code;

	/** style: SWT.SINGLE or SWT.MULTI; filterExtensions as "cga" or "*.cga", "*" or "*.*" for all files. */
	public WorkspaceFileDialog(Shell parent, int style, String title, IContainer root, IResource initialSelection,
			String[] filterExtensions) {
		final boolean all = Arrays.stream(filterExtensions).anyMatch(e -> e.endsWith("*"));
		final ITreeContentProvider content = new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object o) {
				try {
					return o instanceof IContainer ? Arrays.stream(((IContainer) o).members())
							.filter(r -> r instanceof IContainer || all || TextUtilities.hasFileExtension(r, filterExtensions))
							.toArray() : new Object[0];
				} catch (CoreException e) {
					return new Object[0];
				}
			}

			public Object getParent(Object o) {
				return ((IResource) o).getParent();
			}

			public boolean hasChildren(Object o) {
				return getChildren(o).length > 0;
			}
		};
		dialog = new ElementTreeSelectionDialog(parent, new LabelProvider() {
			public String getText(Object o) {
				return ((IResource) o).getName();
			}
		}, content);
		dialog.setTitle(title);
		dialog.setInput(root);
		dialog.setAllowMultiple((style & SWT.MULTI) != 0);
		dialog.setComparator(new ViewerComparator());
		if (initialSelection != null)
			dialog.setInitialSelection(initialSelection);
	}

	public int open() {
		new EXE.SYNC(ExecDomain.SWT) {
			public void run() {
				code = dialog.open();
			}
		};
		return code;
	}

	/** The selected resource, null when cancelled or nothing was selected. */
	public Object getSingleResult() {
		final Object[] r = dialog.getResult();
		return r == null || r.length == 0 ? null : r[0];
	}

	/** Workspace path of the selected resource, null when cancelled. */
	public IPath getResult() {
		final Object r = getSingleResult();
		return r == null ? null : ((IResource) r).getFullPath();
	}
}
