/*
 * An import wizard with a single page for bringing a rule package into a folder. The constructor
 * binds a dialog-settings section named after the class. init stores the workbench and selection,
 * which addPages then hands to the page, so init must run before addPages. Finish and cancel are
 * both delegated to that page.
 */
package com.talmetra.cga.ui;

import com.talmetra.cga.Activator;
import com.talmetra.cga.IImageKeys;
import com.talmetra.cga.I18N;

import java.util.List;

import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

public class RPKImportWizard extends Wizard implements IImportWizard {

	final static String TITLE = I18N.IMPORT_RULE_PACKAGE_INTO_FOLDER.value();
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private RPKImportWizardPage mainPage;

	public RPKImportWizard() {
		IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		// Reuses the section saved from earlier runs and creates it only on first use, so page
		// settings persist between openings.
		IDialogSettings section = workbenchSettings.getSection(TextUtilities.getShortClassName(this));

		if (section == null) {
			section = workbenchSettings.addNewSection(TextUtilities.getShortClassName(this));
		}

		setDialogSettings(section);

	}

	@Override
	public void addPages() {
		super.addPages();
		mainPage = new RPKImportWizardPage(workbench, selection);
		addPage(mainPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.workbench = workbench;
		this.selection = currentSelection;
		// When the selection resolves to workspace resources, those replace the raw selection;
		// otherwise the original selection is kept unchanged.
		List<?> selectedResources = IDE.computeSelectedResources(currentSelection);
		if (!selectedResources.isEmpty()) {
			this.selection = new StructuredSelection(selectedResources);
		}

		setWindowTitle(TITLE);
		final ImageDescriptor descriptor = ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.RPK_64x64);
		setDefaultPageImageDescriptor(descriptor);
		// Lets the page run its import with progress reporting.
		setNeedsProgressMonitor(true);
	}

	@Override
	public boolean performCancel() {
		// Depends on addPages having created mainPage.
		return mainPage.cancel();
	}

	@Override
	public boolean performFinish() {
		return mainPage.finish();
	}
}
