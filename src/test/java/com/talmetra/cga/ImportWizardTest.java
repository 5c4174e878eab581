/*
 * Drives the rule package import wizard through its SWT widgets as a user would. Tests build 7z
 * packages in the temp folder, open the wizard without blocking and type a path into the package
 * field. They then toggle tree check boxes and press buttons by label, and check the page error,
 * the Finish button and the files written to the project. A press can open a modal dialog that
 * runs its own event loop, so the answer to that dialog is scheduled with onDialog before the
 * press. press also closes unanswered dialogs after a timeout, and every shell is disposed after
 * each test.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cga.ui.RPKImportWizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ImportWizardTest {
	/**
	 * Every helper schedules timers and looks up shells on this one display.
	 */
	private final Display display = Display.getDefault();

	/** A 7z package of the entries (path, content, ...); a null content makes a folder entry. */
	static File rpk(String... pathsAndContents) throws Exception {
		// Each call makes a new temp file, so packages from different calls never clash; arguments
		// are read in pairs, and an odd count fails with an index error on the last path.
		final File file = File.createTempFile("test", ".rpk");
		file.deleteOnExit();
		try (SevenZOutputFile out = new SevenZOutputFile(file)) {
			for (int i = 0; i < pathsAndContents.length; i += 2) {
				final SevenZArchiveEntry e = new SevenZArchiveEntry();
				e.setName(pathsAndContents[i]);
				// An entry is closed before the next one is put, whether or not bytes were written
				// for it.
				e.setDirectory(pathsAndContents[i + 1] == null);
				out.putArchiveEntry(e);
				if (pathsAndContents[i + 1] != null)
					out.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeArchiveEntry();
			}
		}
		return file;
	}

	/** Opens the wizard as File > Import does, without blocking; source is typed into the package field. */
	WizardDialog open(IProject project, String source) {
		final RPKImportWizard wizard = new RPKImportWizard();
		// The wizard gets no workbench, only a selection holding the project.
		wizard.init(null, new StructuredSelection(project));
		final WizardDialog dialog = new WizardDialog(null, wizard);
		// Without this, open would run the dialog's event loop and return only once the dialog
		// closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The first Combo in depth-first order is taken to be the package field.
		find(dialog.getShell(), Combo.class, c -> true).setText(source);
		return dialog;
	}

	/**
	 * Tests c before its children, then each child subtree in order, so the first match in that
	 * order wins; null when nothing of the type passes test.
	 */
	static <T extends Control> T find(Control c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				final T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static Button button(Control c, String label) {
		return find(c, Button.class, b -> b.getText().equals(label));
	}

	/** Presses b; a dialog it opens that nobody answers is closed after 10 s, so a test fails instead of hanging. */
	void press(Button b) {
		final Shell shell = b.getShell();
		// Closes every shell except the one holding b, so it reaches the dialog b opened and any
		// dialog opened after it.
		final Runnable closer = () -> Arrays.stream(display.getShells()).filter(s -> s != shell).forEach(Shell::close);
		display.timerExec(10000, closer);
		// Listeners run synchronously here: if they open a modal dialog, this call returns only
		// once that dialog closes, which is why the closer timer is armed first.
		b.notifyListeners(SWT.Selection, new Event());
		// A negative delay cancels the pending closer, so it cannot fire later and close a dialog
		// that a later step opens.
		display.timerExec(-1, closer);
	}

	@AfterEach
	void closeShells() {
		Arrays.stream(display.getShells()).forEach(Shell::dispose);
	}

	/** Clicks the check box of the tree item labelled label, as a user does. */
	static void check(Control c, String label) {
		final Tree tree = find(c, Tree.class, t -> true);
		final TreeItem item = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(label)).findFirst().get();
		// setChecked sends no event, so the Selection event with detail CHECK is sent by hand and
		// the page reacts as it would to a click; only root items of the first Tree are searched.
		item.setChecked(!item.getChecked());
		final Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
	}

	/** Lets answer act on the next dialog that opens over the wizard within 5 s. */
	void onDialog(WizardDialog wizard, Consumer<Shell> answer) {
		final Shell parent = wizard.getShell();
		final long end = System.currentTimeMillis() + 5000;
		// The answer is scheduled before the press that opens the dialog; this timer then fires
		// inside that dialog's own event loop, polling every 20 ms.
		display.timerExec(20, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s.getParent() == parent && s.isVisible()) {
						answer.accept(s);
						return;
					}
				// Re-arms itself with the same Runnable until the 5 s deadline passes.
				if (System.currentTimeMillis() < end)
					display.timerExec(20, this);
			}
		});
	}

	static String error(WizardDialog dialog) {
		return ((WizardPage) dialog.getCurrentPage()).getErrorMessage();
	}

	static Set<String> tempFolders() {
		// Names in the system temp folder that start with unpack7zip, sorted, in a new set that
		// callers may change.
		return new TreeSet<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("unpack7zip"))));
	}

	/** The one temporary extraction folder made since before (the page makes one when it opens a package). */
	static File madeFolder(Set<String> before) {
		final Set<String> made = tempFolders();
		made.removeAll(before);
		assertEquals(1, made.size());
		return new File(System.getProperty("java.io.tmpdir"), made.iterator().next());
	}

	@Test
	void importsCheckedFiles() throws Exception {
		final IProject project = TestHost.project("importWizard", "rules/old.cga", "old");
		final File rpk = rpk("rules/a.cga", "A", "rules/sub/b.cga", "B", "rules/notes.txt", "N", "assets", null, "assets/x.obj", "v 0 0 0", "docs/readme.txt", "R");
		final WizardDialog dialog = open(project, rpk.getPath());
		final Shell shell = dialog.getShell();
		// Nothing is checked when a package opens, so the page starts with this error.
		assertEquals(I18N.THERE_ARE_NO_RESOURCES_CURRENTLY_SELECTED_FOR_IMPORT.value(), error(dialog));
		// File Types...: pick the cga files; then check the folder "assets" in the tree
		onDialog(dialog, s -> {
			check(s, "cga");
			press(button(s, IDialogConstants.OK_LABEL));
		});
		press(button(shell, I18N.FILE_TYPES_.value()));
		check(shell, "assets");
		// a folder with some of its files checked shows checked and grayed
		final Tree tree = find(shell, Tree.class, t -> true);
		// rules is checked and grayed because only its cga files are picked, not notes.txt; assets
		// is checked fully, obj included; nothing in docs is checked.
		assertEquals("[rules true true, assets true false, docs false false]", Arrays.toString(Arrays.stream(tree.getItems())
				.map(i -> i.getText() + " " + i.getChecked() + " " + i.getGrayed()).toArray()));
		// The page's only Text is the destination, given as project/folder.
		find(dialog.getCurrentPage().getControl(), Text.class, t -> true).setText("importWizard/imported");
		assertNull(error(dialog));
		assertTrue(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
		press(button(shell, IDialogConstants.FINISH_LABEL));
		assertTrue(shell.isDisposed());
		assertEquals("A", TestHost.text(project, "imported/rules/a.cga"));
		assertEquals("B", TestHost.text(project, "imported/rules/sub/b.cga"));
		// The unchecked text file and the docs folder are left out, and the file already in the
		// project keeps its content.
		assertFalse(project.getFile("imported/rules/notes.txt").exists());
		assertEquals("v 0 0 0", TestHost.text(project, "imported/assets/x.obj"));
		assertFalse(project.getFolder("imported/docs").exists());
		assertEquals("old", TestHost.text(project, "rules/old.cga"));
	}

	@Test
	void errorStates() throws Exception {
		final IProject project = TestHost.project("importWizardErrors");
		final File notPackage = File.createTempFile("junk", ".rpk");
		notPackage.deleteOnExit();
		Files.writeString(notPackage.toPath(), "not a package");
		// An empty path and a file that is not a 7z archive both count as no package; an archive
		// with no entries has nothing to import; a real package with nothing checked has no
		// selection.
		final String[][] cases = { { "", I18N.NO_RULE_PACKAGE_SELECTED.value() },
				{ notPackage.getPath(), I18N.NO_RULE_PACKAGE_SELECTED.value() }, { rpk().getPath(), I18N.NOTHING_TO_IMPORT.value() },
				{ rpk("a.cga", "A").getPath(), I18N.THERE_ARE_NO_RESOURCES_CURRENTLY_SELECTED_FOR_IMPORT.value() } };
		for (String[] c : cases) {
			final WizardDialog dialog = open(project, c[0]);
			final Shell shell = dialog.getShell();
			press(button(shell, I18N.SELECT_ALL.value()));
			press(button(shell, I18N.DESELECT_ALL.value()));
			// The path is the assertion message, so a failure names its case.
			assertEquals(c[1], error(dialog), c[0]);
			assertFalse(button(shell, IDialogConstants.FINISH_LABEL).isEnabled(), c[0]);
			press(button(shell, IDialogConstants.CANCEL_LABEL));
			assertTrue(shell.isDisposed());
		}

		// a package whose data is damaged: Finish says why its files could not be read
		final File damaged = rpk("a.cga", "A".repeat(200), "b.cga", "B".repeat(200));
		final byte[] bytes = Files.readAllBytes(damaged.toPath());
		// XOR with 0x55 alters each of the 16 bytes from offset 32 to 47; bytes 0 to 31 stay as
		// written.
		for (int i = 32; i < 48; i++)
			bytes[i] ^= 0x55;
		Files.write(damaged.toPath(), bytes);
		final WizardDialog dialog = open(project, damaged.getPath());
		final Shell shell = dialog.getShell();
		press(button(shell, I18N.SELECT_ALL.value()));
		find(dialog.getCurrentPage().getControl(), Text.class, t -> true).setText("importWizardErrors");
		final StringBuilder shown = new StringBuilder();
		onDialog(dialog, s -> {
			// append never returns null, so the predicate is false for every label and find keeps
			// walking the dialog, collecting each label's text with a bar after it.
			find(s, Label.class, l -> shown.append(l.getText()).append('|') == null); // visits every label
			s.close();
		});
		// The error dialog opened by Finish is read and closed by the answer above; the failed
		// import leaves the wizard open.
		press(button(shell, IDialogConstants.FINISH_LABEL));
		assertTrue(shown.toString().contains("Compressed data is corrupt"), shown.toString());
		assertFalse(shell.isDisposed());
	}

	@Test
	void overwriteRefusedAndCancel() throws Exception {
		final IProject project = TestHost.project("importWizardOverwrite", "rules/a.cga", "mine");
		final File rpk = rpk("rules/a.cga", "theirs", "rules/c.cga", "C");
		// A snapshot taken before any wizard opens; it is reused for the second open.
		final Set<String> before = tempFolders();
		WizardDialog dialog = open(project, rpk.getPath());
		Shell shell = dialog.getShell();
		// Opening the package already extracts it into a new temp folder.
		File extracted = madeFolder(before);
		press(button(shell, I18N.SELECT_ALL.value()));
		// With the overwrite option off, Finish asks about the file that already exists in the
		// project.
		find(shell, Button.class, b -> b.getText().equals(I18N.OVERWRITE_EXISTING_RESOURCES_WITHOUT_WARNING.value())).setSelection(false);
		final String[] asked = new String[1];
		onDialog(dialog, s -> {
			asked[0] = s.getText();
			press(button(s, IDialogConstants.NO_LABEL));
		});
		press(button(shell, IDialogConstants.FINISH_LABEL));
		// The question was shown, and No skips only a.cga: c.cga, new to the project, is still
		// imported, and the extraction folder is removed once Finish is done.
		assertNotNull(asked[0]);
		assertEquals("mine", TestHost.text(project, "rules/a.cga"));
		assertEquals("C", TestHost.text(project, "rules/c.cga"));
		assertFalse(extracted.exists());

		// Cancel: nothing written, the temporary extraction folder is gone
		project.getFile("rules/c.cga").delete(true, null);
		dialog = open(project, rpk.getPath());
		shell = dialog.getShell();
		press(button(shell, I18N.SELECT_ALL.value()));
		// The first extraction folder is already gone, so exactly one new folder exists again
		// compared with the same snapshot.
		extracted = madeFolder(before);
		press(button(shell, IDialogConstants.CANCEL_LABEL));
		assertTrue(shell.isDisposed());
		// Cancel removes the extraction folder as well and writes nothing.
		assertFalse(extracted.exists());
		assertFalse(project.getFile("rules/c.cga").exists());
		assertEquals("mine", TestHost.text(project, "rules/a.cga"));
	}
}
