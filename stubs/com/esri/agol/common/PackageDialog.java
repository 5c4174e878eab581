/*
 * Stand-in for the portal client's share dialog: a plain shell that drives the item type registered for the source file
 * in the program's order: createProps and verify on open (the additional files start as the item's "__addFiles"),
 * addContent on its page (whose putData values go into the item properties and are verified again), then packageItem or
 * uploadItem on a worker thread under a progress dialog. Check boxes are set through check(label, on) as a user would
 * click them. Call it on the SWT thread.
 */
package com.esri.agol.common;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PackageDialog implements IPackageDialog, IPackageDialogPage {
	private final IFile src;
	private final IItemType type;
	private final IPortalData portal;
	private final Object existingItem;
	private Map<String, Object> props;
	private String problems = "", warnings = "";
	private File packageFile;
	private boolean updateFile;
	private IResource[] additionalFiles = new IResource[0];
	private Shell shell;

	/** portal and existingItem (the item to update, null for a new one) are used for uploads only. */
	public PackageDialog(IFile src, IPortalData portal, Object existingItem) {
		this.src = src;
		this.portal = portal;
		this.existingItem = existingItem;
		type = IItemType.itemTypes.getRegistry().values().stream().filter(t -> TextUtilities.hasFileExtension(src.getName(), t.getSourceExts()))
				.findFirst().orElseThrow();
	}

	/** Reads and verifies the item's properties and shows the page; returns the problems found ("" if none). */
	public String open() {
		props = type.createProps(src);
		if (props.get("__addFiles") instanceof String[] a) // the additional files page starts with the files the item names
			additionalFiles = Arrays.stream(a).map(ResourcesPlugin.getWorkspace().getRoot()::findMember).filter(Objects::nonNull).toArray(IResource[]::new);
		verify();
		shell = new Shell(Display.getDefault());
		shell.setText(String.valueOf(props.get("title")));
		shell.setLayout(new GridLayout(2, false));
		if (type.hasAdditionalFilesPage())
			type.addContent(shell, this);
		shell.pack();
		shell.open();
		return problems;
	}

	private void verify() {
		final StringBuilder p = new StringBuilder(), w = new StringBuilder();
		type.verify(props, p, w);
		problems = p.toString().trim();
		warnings = w.toString().trim();
	}

	/** The item properties as the page shows them for editing. */
	public Map<String, Object> getItemProps() {
		return props;
	}

	public String getWarnings() {
		return warnings;
	}

	/** Clicks the check box with the given label into the given state; false if the page has no such box. */
	public boolean check(String label, boolean on) {
		for (Control c : shell.getChildren())
			if (c instanceof Button b && (b.getStyle() & SWT.CHECK) != 0 && b.getText().equals(label)) {
				b.setSelection(on);
				b.notifyListeners(SWT.Selection, null);
				return true;
			}
		return false;
	}

	@Override
	public void putData(String key, Object value) {
		props.put(key, value);
		verify();
	}

	/**
	 * Finish: packages the item into the package file (upload false) or uploads it to the portal, running the item type on
	 * a worker thread while a progress dialog is open; fails with the problems if verification finds any.
	 */
	public void finish(boolean upload) throws Exception {
		try {
			verify();
			if (!problems.isEmpty())
				throw new IllegalStateException(problems);
			final ProgressDialog mon = new ProgressDialog(shell, type.toString());
			mon.setBlockOnOpen(false);
			mon.open();
			final AtomicReference<Exception> error = new AtomicReference<>();
			final Thread t = new Thread(() -> {
				try {
					if (upload)
						type.uploadItem(mon, src, this, props, true);
					else
						type.packageItem(mon, src, this, props);
				} catch (Exception e) {
					error.set(e);
				}
			}, "share");
			t.start();
			while (t.isAlive())
				if (!shell.getDisplay().readAndDispatch())
					t.join(10);
			mon.close();
			if (error.get() != null)
				throw error.get();
		} finally {
			close();
		}
	}

	public void close() {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}

	@Override
	public File getPackageFile() {
		return packageFile;
	}

	@Override
	public void setPackageFile(File file) {
		packageFile = file;
	}

	/** The "update the source file" option: item properties are written back into the source. */
	public void setUpdateFile(boolean on) {
		updateFile = on;
	}

	@Override
	public boolean isUpdateFile() {
		return updateFile;
	}

	@Override
	public IResource[] getAdditionalFiles() {
		return additionalFiles;
	}

	@Override
	public IPortalData getPortal() {
		return portal;
	}

	@Override
	public Object getExistingItem() {
		return existingItem;
	}
}
