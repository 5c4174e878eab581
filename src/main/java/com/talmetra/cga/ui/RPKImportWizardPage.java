/*
 * Lets the user pick a rule package (.rpk), check which of its entries to import, choose a
 * workspace folder and options, and then runs an Eclipse ImportOperation over the checked files.
 * Typing or browsing in the source field reaches handleEvent, which calls openSource to replace
 * the open Zip7LeveledStructureProvider and clear the check state. All tree callbacks, validation
 * and the import read that one provider and the `checked` set. Check clicks and buttons change the
 * set and then call updateSelection, which redraws the tree and revalidates the page. The provider
 * is released through closeProvider after a successful finish, on cancel, on dispose and before
 * another package is opened.
 */
package com.talmetra.cga.ui;

import com.talmetra.cga.I18N;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.zip7.Zip7InputStream;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.WizardDataTransferPage;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

/**
 * The page of the rule package import wizard: the .rpk to read, the entries to import, the target
 * folder and the options. It uses plain JFace and SWT controls only, so it needs no workbench window.
 */
public class RPKImportWizardPage extends WizardDataTransferPage {
	/**
	 * Dialog-settings keys: restoreWidgetValues reads them and saveWidgetValues writes them, so
	 * the source history and both options carry over to the next run of the wizard.
	 */
	private static final String STORE_SOURCE_NAMES = "RPKImportWizardPage.STORE_SOURCE_NAMES";
	private static final String STORE_OVERWRITE = "RPKImportWizardPage.STORE_OVERWRITE";
	private static final String STORE_CREATE_CONTAINERS = "RPKImportWizardPage.STORE_CREATE_CONTAINERS";

	private final IStructuredSelection selection;
	/**
	 * Null while no package is open, when the source path is not a file, when opening failed, and
	 * after closeProvider.
	 */
	private Zip7LeveledStructureProvider provider;
	/**
	 * Holds the elements the user checked, both folders and files, because setChecked adds a
	 * folder together with everything below it. Only files in this set are imported, since
	 * getCheckedFiles drops folders with retainAll.
	 */
	private final Set<Object> checked = new HashSet<>();
	private Combo sourceNameField;
	private CheckboxTreeViewer tree;
	private Text containerNameField;
	private Button overwriteCheckbox;
	private Button createContainersRadio;
	private Button createSelectedFoldersRadio;

	/**
	 * The selection is kept so createControl can prefill the target folder from it.
	 */
	public RPKImportWizardPage(IWorkbench workbench, IStructuredSelection selection) {
		super("rpkImportPage");
		this.selection = selection;
		setTitle(I18N.IMPORT_RULE_PACKAGE.value());
		setDescription(I18N.IMPORT_FILE_IN_A_RULE_PACKAGE_INTO_AN_EXISTING_PROJECT.value());
	}

	@Override
	public void createControl(Composite parent) {
		// Must run before convertHeightInCharsToPixels below, which needs the dialog font metrics.
		initializeDialogUnits(parent);
		final Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Composite source = new Composite(composite, SWT.NONE);
		source.setLayout(new GridLayout(3, false));
		source.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(source, SWT.NONE).setText(I18N.IMPORT_FROM_RPK_FILE.value());
		sourceNameField = new Combo(source, SWT.BORDER);
		sourceNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The page itself is the listener, so handleEvent reopens the package on every text
		// change, including each keystroke and the setText from the browse dialog.
		sourceNameField.addListener(SWT.Modify, this);
		final Button browse = new Button(source, SWT.PUSH);
		browse.setText(I18N.BROWSE_.value());
		// The dialog only sets the field's text; the Modify event that follows loads the package.
		browse.addListener(SWT.Selection, e -> {
			final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setText(I18N.SELECT_RPK_FILE.value());
			dialog.setFilterExtensions(new String[] { "*.rpk" });
			final String file = dialog.open();
			if (file != null)
				sourceNameField.setText(file);
		});

		tree = new CheckboxTreeViewer(composite, SWT.BORDER);
		final GridData treeData = new GridData(GridData.FILL_BOTH);
		// Makes the tree about 12 text rows high.
		treeData.heightHint = convertHeightInCharsToPixels(12);
		tree.getControl().setLayoutData(treeData);
		tree.setContentProvider(new ArchiveContent());
		tree.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Labels always come from the provider that is open at the moment.
				return provider.getLabel(element);
			}
		});
		tree.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				// A folder is drawn checked when it is in the set itself, or when only some of its
				// files are checked, in which case isGrayed also makes it gray.
				return checked.contains(element) || isPartlyChecked(element);
			}

			@Override
			public boolean isGrayed(Object element) {
				return isPartlyChecked(element);
			}
		});
		// A check click applies to the element and everything below it. The refresh then
		// recomputes the checked and gray states of its ancestors.
		tree.addCheckStateListener(e -> {
			setChecked(e.getElement(), e.getChecked());
			updateSelection();
		});

		final Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		button(buttons, I18N.FILE_TYPES_.value(), this::selectTypes);
		button(buttons, I18N.SELECT_ALL.value(), () -> {
			if (provider != null)
				setChecked(provider.getRoot(), true);
		});
		// Only empties the set; the button helper's updateSelection redraws the tree afterwards.
		button(buttons, I18N.DESELECT_ALL.value(), checked::clear);

		final Composite destination = new Composite(composite, SWT.NONE);
		destination.setLayout(new GridLayout(3, false));
		destination.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(destination, SWT.NONE).setText(IDEWorkbenchMessages.WizardImportPage_folder);
		containerNameField = new Text(destination, SWT.SINGLE | SWT.BORDER);
		containerNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerNameField.addListener(SWT.Modify, this);
		button(destination, I18N.BROWSE_.value(), this::browseContainer);
		// Prefills the target with the first selected resource, or its parent when that resource
		// is a file. makeRelative drops the leading slash, so "/proj/rules" becomes "proj/rules".
		if (selection != null && selection.getFirstElement() instanceof IResource) {
			final IResource resource = (IResource) selection.getFirstElement();
			final IContainer container = resource instanceof IContainer ? (IContainer) resource : resource.getParent();
			containerNameField.setText(container.getFullPath().makeRelative().toString());
		}

		// The inherited createOptionsGroup calls createOptionsGroupButtons, so the option buttons
		// exist only after this call. restoreWidgetValues must therefore come after it.
		createOptionsGroup(composite);
		restoreWidgetValues();
		updatePageCompletion();
		setControl(composite);
	}

	/**
	 * Every push button made here runs its action and then updateSelection, so the tree and the
	 * page state always follow the change.
	 */
	private void button(Composite parent, String text, Runnable action) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> {
			action.run();
			updateSelection();
		});
	}

	@Override
	protected void createOptionsGroupButtons(Group optionsGroup) {
		overwriteCheckbox = new Button(optionsGroup, SWT.CHECK);
		overwriteCheckbox.setText(I18N.OVERWRITE_EXISTING_RESOURCES_WITHOUT_WARNING.value());
		createContainersRadio = new Button(optionsGroup, SWT.RADIO);
		createContainersRadio.setText(I18N.CREATE_CONTAINERS.value());
		createSelectedFoldersRadio = new Button(optionsGroup, SWT.RADIO);
		createSelectedFoldersRadio.setText(I18N.CREATE_SELECTED_FOLDERS.value());
		// This is the default; restoreWidgetValues overrides it when settings exist.
		createSelectedFoldersRadio.setSelection(true);
	}

	@Override
	public void handleEvent(Event event) {
		// Both the source field and the target field send Modify events here, but only the source
		// field reopens the package. Both revalidate the page.
		if (event.widget == sourceNameField)
			openSource();
		updatePageCompletion();
	}

	/** Closes the package shown so far and opens the one named in the source field. */
	private void openSource() {
		// The old package is closed first, and its check state is dropped because those elements
		// belong to the old provider.
		closeProvider();
		checked.clear();
		// An empty, missing or directory path fails isFile and leaves provider null.
		final File file = new File(sourceNameField.getText().trim());
		if (file.isFile()) {
			try {
				provider = new Zip7LeveledStructureProvider(new Zip7InputStream(file));
			} catch (Throwable t) {
				provider = null;
			}
		}
		// A null input empties the tree.
		tree.setInput(provider == null ? null : provider.getRoot());
	}

	private void setChecked(Object element, boolean state) {
		if (state)
			checked.add(element);
		else
			checked.remove(element);
		// Recurses through every folder, so checking a folder adds all of its descendants and
		// unchecking it removes them.
		if (provider.isFolder(element))
			for (Object child : provider.getChildren(element))
				setChecked(child, state);
	}

	private void updateSelection() {
		tree.refresh();
		updatePageCompletion();
	}

	/**
	 * Depth-first collection of files only. Folders are descended into but never added, and the
	 * starting element itself is not added.
	 */
	private void collectFiles(Object element, List<Object> files) {
		for (Object child : provider.getChildren(element))
			if (provider.isFolder(child))
				collectFiles(child, files);
			else
				files.add(child);
	}

	/** Whether some but not all of the files below a folder are checked. */
	private boolean isPartlyChecked(Object element) {
		if (!provider.isFolder(element))
			return false;
		final List<Object> files = new ArrayList<>();
		collectFiles(element, files);
		final int all = files.size();
		// Keeps only the checked files. For a folder holding 3 files with 1 checked, 1 is
		// non-empty and below 3, so the result is true; with 0 or 3 checked it is false.
		files.retainAll(checked);
		return !files.isEmpty() && files.size() < all;
	}

	private List<Object> getCheckedFiles() {
		final List<Object> files = new ArrayList<>();
		if (provider != null)
			collectFiles(provider.getRoot(), files);
		files.retainAll(checked);
		return files;
	}

	private static String extension(String name) {
		// Takes the text after the last dot of the full path, so "models/house.tar.obj" gives
		// "obj", and a name with no dot gives "".
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Checks exactly the files whose extensions the user picks. */
	private void selectTypes() {
		if (provider == null)
			return;
		final List<Object> files = new ArrayList<>();
		collectFiles(provider.getRoot(), files);
		// The TreeSet sorts the extensions and removes duplicates, so each type is offered once.
		final Set<String> types = new TreeSet<>();
		for (Object file : files)
			types.add(extension(provider.getFullPath(file)));
		// The input is a collection, so ArchiveContent.getElements lists the extensions flat.
		final CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialog(getShell(), new LabelProvider(), new ArchiveContent());
		dialog.setTitle(I18N.FILE_TYPES_.value());
		dialog.setInput(types);
		if (dialog.open() != Window.OK)
			return;
		// The result comes from the distinct extension set, so Set.of receives no duplicates.
		final Set<Object> picked = Set.of(dialog.getResult());
		try {
			// Runs on the UI thread and cannot be cancelled. It replaces the whole selection, so
			// files of types that were not picked become unchecked.
			getContainer().run(false, false, monitor -> {
				monitor.beginTask(I18N.FILTERING_SELECTIONS_.value(), IProgressMonitor.UNKNOWN);
				checked.clear();
				for (Object file : files)
					if (picked.contains(extension(provider.getFullPath(file))))
						checked.add(file);
				monitor.done();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			displayErrorDialog(e);
		}
	}

	private void browseContainer() {
		// Shows only the workspace's projects and folders. Only a container result is written
		// back, as a workspace-relative path.
		final ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IResource) element).getName();
			}
		}, new FolderContent());
		dialog.setTitle(IDEWorkbenchMessages.WizardImportPage_selectFolderTitle);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		if (dialog.open() == Window.OK && dialog.getFirstResult() instanceof IContainer)
			containerNameField.setText(((IContainer) dialog.getFirstResult()).getFullPath().makeRelative().toString());
	}

	@Override
	protected boolean allowNewContainerName() {
		return true;
	}

	@Override
	protected boolean validateSourceGroup() {
		// Checks run in order and the first failing one sets the message: no package open, then an
		// empty package, then no checked file. A null message clears it.
		String error = null;
		if (provider == null)
			error = I18N.NO_RULE_PACKAGE_SELECTED.value();
		else if (provider.getChildren(provider.getRoot()).isEmpty())
			error = I18N.NOTHING_TO_IMPORT.value();
		else if (getCheckedFiles().isEmpty())
			error = I18N.THERE_ARE_NO_RESOURCES_CURRENTLY_SELECTED_FOR_IMPORT.value();
		setErrorMessage(error);
		return error == null;
	}

	@Override
	protected boolean validateDestinationGroup() {
		final IPath path = getPathFromText(containerNameField);
		String error = null;
		// Only the first segment is checked as an open project, so "proj/new/dir" passes when proj
		// is accessible even if its folders do not exist yet.
		if (path.segmentCount() == 0)
			error = IDEWorkbenchMessages.WizardImportPage_specifyFolder;
		else if (!ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0)).isAccessible())
			error = IDEWorkbenchMessages.WizardImportPage_specifyProject;
		setErrorMessage(error);
		return error == null;
	}

	@Override
	protected void restoreWidgetValues() {
		final IDialogSettings settings = getDialogSettings();
		// Without wizard settings the defaults set in createOptionsGroupButtons remain.
		if (settings == null)
			return;
		final String[] names = settings.getArray(STORE_SOURCE_NAMES);
		if (names != null)
			sourceNameField.setItems(names);
		// Keys that were never stored read as false, so on first use overwrite is off and creating
		// only the selected folders is on.
		overwriteCheckbox.setSelection(settings.getBoolean(STORE_OVERWRITE));
		final boolean createContainers = settings.getBoolean(STORE_CREATE_CONTAINERS);
		createContainersRadio.setSelection(createContainers);
		createSelectedFoldersRadio.setSelection(!createContainers);
	}

	@Override
	protected void saveWidgetValues() {
		final IDialogSettings settings = getDialogSettings();
		if (settings == null)
			return;
		final String[] names = settings.getArray(STORE_SOURCE_NAMES);
		// The current source text is added to the stored history, starting from an empty array
		// when none exists yet.
		settings.put(STORE_SOURCE_NAMES, addToHistory(names == null ? new String[0] : names, sourceNameField.getText()));
		settings.put(STORE_OVERWRITE, overwriteCheckbox.getSelection());
		settings.put(STORE_CREATE_CONTAINERS, createContainersRadio.getSelection());
	}

	/** Imports the checked files into the target folder; true when the wizard may close. */
	public boolean finish() {
		// Returning false keeps the wizard open.
		if (provider == null)
			return false;
		// Settings are saved before the import runs, so they persist even if the import fails.
		saveWidgetValues();
		final List<Object> files = getCheckedFiles();
		if (files.isEmpty()) {
			MessageDialog.openInformation(getShell(), I18N.INFORMATION.value(),
					I18N.THERE_ARE_NO_RESOURCES_CURRENTLY_SELECTED_FOR_IMPORT.value());
			return false;
		}
		// Paths are taken relative to the package root. The page itself answers overwrite
		// questions, and only the checked files are imported.
		final ImportOperation op = new ImportOperation(getPathFromText(containerNameField), provider.getRoot(), provider, this, files);
		op.setContext(getShell());
		op.setOverwriteResources(overwriteCheckbox.getSelection());
		op.setCreateContainerStructure(createContainersRadio.getSelection());
		try {
			// Runs forked and cancellable. Cancelling raises InterruptedException, and the wizard
			// then stays open with the package still loaded.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			displayErrorDialog(e.getTargetException());
			return false;
		}
		final IStatus status = op.getStatus();
		// On problems the package stays open, so the user can change the choices and finish again.
		if (!status.isOK()) {
			ErrorDialog.openError(getShell(), I18N.IMPORT_PROBLEMS.value(), null, status);
			return false;
		}
		// A failure to close is only reported; the import has already succeeded, so the wizard may
		// still close.
		if (!closeProvider())
			displayErrorDialog(I18N.COULD_NOT_CLOSE_sourceNameField_getText.value(sourceNameField.getText()));
		return true;
	}

	/** Removes the temporary extraction folder; the workspace is left as it is. */
	public boolean cancel() {
		// The result is ignored and true is always returned, so the wizard always closes.
		closeProvider();
		return true;
	}

	@Override
	public void dispose() {
		// Releases the package however the dialog ends. A second call does nothing because
		// closeProvider nulls the field.
		closeProvider();
		super.dispose();
	}

	private boolean closeProvider() {
		// A missing provider counts as closed. The field is nulled even when closing fails, so the
		// same provider is never closed twice.
		final boolean closed = provider == null || provider.closeArchive();
		provider = null;
		return closed;
	}

	/** The entries of the package as a tree; a collection given as input is shown as a flat list. */
	private final class ArchiveContent implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			// The collection case serves the file-types dialog, whose input is the extension set;
			// otherwise the input is the package root.
			return input instanceof Collection ? ((Collection<?>) input).toArray() : getChildren(input);
		}

		@Override
		public Object[] getChildren(Object element) {
			// Without an open package, or for a file, there are no children, so a tree left with a
			// stale input shows nothing below it.
			return provider != null && provider.isFolder(element) ? provider.getChildren(element).toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}

	/** The workspace's projects and folders. */
	private static final class FolderContent implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object element) {
			try {
				// Closed projects and other inaccessible containers show no children, and files
				// are filtered out so only folders and projects remain.
				return element instanceof IContainer && ((IContainer) element).isAccessible()
						? List.of(((IContainer) element).members()).stream().filter(r -> r instanceof IContainer).toArray()
						: new Object[0];
			} catch (CoreException e) {
				// A container whose members cannot be read appears empty instead of failing the
				// dialog.
				return new Object[0];
			}
		}

		@Override
		public Object getParent(Object element) {
			return ((IResource) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}
}
