/*
 * Stand-in for the portal client's progress dialog: a JFace dialog with a message, a progress bar and a Cancel button
 * that is also the progress monitor of the work it shows. Monitor calls may come from any thread; the widgets are
 * updated on the SWT thread.
 */
package com.esri.agol.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog extends Dialog implements IProgressMonitor {
	private final String title;
	private volatile boolean open, canceled, txReporting = true;
	private volatile String message = "", task = "";
	private volatile double total, worked;
	private Label label;
	private ProgressBar bar;

	public ProgressDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	/** Runs r on the SWT thread and waits for it. */
	private static void ui(Runnable r) {
		Display d = Display.getDefault();
		if (d.getThread() == Thread.currentThread())
			r.run();
		else
			d.syncExec(r);
	}

	@Override
	public int open() {
		int[] r = new int[1];
		ui(() -> {
			open = true;
			r[0] = super.open();
		});
		return r[0];
	}

	@Override
	public boolean close() {
		boolean[] r = new boolean[1];
		ui(() -> r[0] = super.close());
		open = false;
		return r[0];
	}

	public boolean isOpen() {
		return open;
	}

	/** While on, the amount of work is shown as transferred bytes; returns the previous setting. */
	public boolean setTXReporting(boolean on) {
		boolean r = txReporting;
		txReporting = on;
		refreshLater();
		return r;
	}

	public void setMessage(String message) {
		this.message = message;
		refreshLater();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		label = new Label(c, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 400;
		label.setLayoutData(gd);
		bar = new ProgressBar(c, SWT.HORIZONTAL);
		bar.setMaximum(1000);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		refresh();
		return c;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void cancelPressed() {
		setCanceled(true);
	}

	@Override
	protected void handleShellCloseEvent() {
		setCanceled(true);
		super.handleShellCloseEvent();
	}

	private void refreshLater() {
		Shell s = getShell();
		if (s != null && !s.isDisposed())
			s.getDisplay().asyncExec(this::refresh);
	}

	private void refresh() {
		if (label == null || label.isDisposed())
			return;
		String t = task.isEmpty() ? message : message + '\n' + task;
		if (txReporting && total > 0)
			t += " (" + AGOLUtilities.formatSize((long) worked) + " / " + AGOLUtilities.formatSize((long) total) + ")";
		label.setText(t);
		bar.setSelection(total > 0 ? (int) Math.min(1000, 1000 * worked / total) : 0);
		label.getParent().layout();
	}

	@Override
	public void beginTask(String name, int totalWork) {
		task = name;
		total = totalWork;
		worked = 0;
		refreshLater();
	}

	@Override
	public void done() {
		worked = total;
		refreshLater();
	}

	@Override
	public void internalWorked(double work) {
		worked += work;
		refreshLater();
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean value) {
		canceled = value;
	}

	@Override
	public void setTaskName(String name) {
		task = name;
		refreshLater();
	}

	@Override
	public void subTask(String name) {
		setTaskName(name);
	}

	@Override
	public void worked(int work) {
		internalWorked(work);
	}
}
