/*
 * Exports a rule package from an RPKExportSettings object in one scripted call. Missing rule or
 * target paths are asked for by dialogs and written back into the settings, and cancelling either
 * dialog returns without exporting. The rule file is then checked by its item type, the compiled
 * CGB and its dependent CGBs are collected, and for CGA or VCGA sources optionally the detected
 * assets, the source and its static imports. User-added files join through the asset search before
 * ItemTypeRPK writes the package; the temporary folder is deleted whatever the outcome, and
 * workspace copies of the output are refreshed.
 */
package com.talmetra.cga;

import com.esri.agol.common.IItemType;
import com.esri.cgac.CGAC;
import com.esri.lang.cga.ast.Import;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.FileFormats;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;

public class ScriptInterfaceRPK
{
	@ScriptMethod(
			name        = "exportRPK",
			description = "Creates a rule package according to settings.",
			isThreadSave = false)
	public static void exportRPK(
			@ScriptArgument(name = "settings", description = "The rule package settings.") RPKExportSettings settings) throws IOException, CoreException, URISyntaxException
	{
		if (settings.ruleFile == null || settings.ruleFile.length() == 0)
		{
			WorkspaceFileDialog dialog = new WorkspaceFileDialog(
					WorkbenchUtilities.getActiveShell(true),
					SWT.SINGLE,
					I18N.SELECT_RULE_FILE.value(),
					CEProjectFolders.getContainer(CEFolder.RULES, WorkbenchUtilities.getActiveEditor(), true),
					CEProjectFolders.getContainer(CEFolder.RULES, WorkbenchUtilities.getActiveEditor(), true),
					RuleFile.CGA_VCGA_CGB_EXT);

			dialog.open();

			if (dialog.getResult() == null)
			{
				return;
			}

			IResource resource = WorkspaceResources.getWorkspaceRoot().findMember(dialog.getResult());
			if (resource != null)
			{
				settings.ruleFile = TextUtilities.toString(resource.getFullPath());
			}
		}

		if (settings.file == null || settings.file.length() == 0)
		{
			File f = FileSaveDialogs.saveAs(WorkbenchUtilities.getActiveShell(true),
			  ScriptInterfaceRPK.class.getName(),
			  null,
			  TextUtilities.getFileNameWithoutExtension(settings.ruleFile) + ".rpk",
			  I18N.SELECT_RPK_FILE.value(),
			  new FileFormats(new String[] { "rpk" }));

			if (f != null)
			{
				settings.file = f.getAbsolutePath();
			}
			else
			{
				return;
			}
		}

		// The extension check runs on the chosen path before loading, so a non-rule path fails
		// with an IOException rather than reaching CERuleFile.
		if (!TextUtilities.hasFileExtension(settings.ruleFile, RuleFile.CGA_VCGA_CGB_EXT))
		{
			throw new IOException("Not a rule file: '" + settings.ruleFile + "'");
		}

		CERuleFile ruleFile = CERuleFile.getRuleFile(settings.ruleFile);
		if (ruleFile == null)
		{
			throw new IOException("Not a rule file: '" + settings.ruleFile + "'");
		}

		File tempFolder = IOUtilities.createTempDir("rulepkg", "ce");

		File rpkOutputFile = null;

		try
		{
			RPKResolveMap resolveMap = new RPKResolveMap(ruleFile.getXFile());

			Set<IResource> files = new HashSet<>();

			Set<IResource> assets = new HashSet<>();

			IItemType type = RPKExportSettings.getItemType(ruleFile);

			Map<String, Object> params = type.createProps(ruleFile.getIFile());

			if (settings.compatibility == RPKExportSettings.Compatibility.ARCGIS_PRO)
			{
				// Request ArcGIS Pro compatibility checks
				params.put("__checkProComp", Boolean.TRUE);
			}
			
			StringBuilder errorOutput = new StringBuilder();

			// Both output streams of verify write into one builder; trimming means output that is
			// only whitespace does not count as an error.
			type.verify(params, errorOutput, errorOutput);

			String errors = errorOutput.toString().trim();

			if (!errors.isEmpty())
			{
				throw new IOException(errors);
			}

			XFile cgbFile = ruleFile.getCGBFile();
			files.add(XFile.getIResource(cgbFile));

			for (XFile dependentFile : CGAC.listDependentCGBs(cgbFile))
			{
				files.add(XFile.getIResource(dependentFile));
			}

			// A CGB rule file gets neither detected assets nor sources, only the CGB set above
			// plus the user's files.
			if (ruleFile.isCGAFile() || ruleFile.isVCGAFile())
			{
				if (settings.addFilesAutomatically)
				{
					// Expects params to hold a String array of workspace paths under __addFiles,
					// each looked up in the workspace root.
					for (String s : (String[])params.get("__addFiles"))
					{
						IResource f = WorkspaceResources.getWorkspaceRoot().findMember(new Path(s));
						assets.add(f);
					}
				}

				if (settings.includeSrc)
				{
					CGAEnvironment environment = CGAGlobalBuildState.getDefault()
					  .getCGAEnvironment(ruleFile.isCGAFile() ? ruleFile.getCGAFile() : ruleFile.getVCGAFile());

					// Without a build environment for the source, no sources are added and the
					// export continues without them.
					if (environment != null)
					{
						files.add(ruleFile.getIFile());

						for (Import imp : environment.getStaticImports())
						{
							CollectionUtilities.addAll(files, new IResource[] { (IFile)XFile.getIResource(imp.getFile()) });
						}
					}
				}
			}
			assets.addAll(settings.getFiles());
			ItemTypeRPK.findAndAddAssets(null, assets.toArray(new IResource[0]), files);

			// Set only here, so the refresh in finally runs only when the export got as far as
			// writing the package.
			rpkOutputFile = new File(settings.file);

			ItemTypeRPK.createRPK(null, rpkOutputFile, tempFolder, resolveMap, files);
		}
		finally
		{
			IOUtilities.delete(tempFolder);

			if (rpkOutputFile != null)
			{
				try
				{
					// Refreshes every workspace file mapped to the output location so the
					// workspace sees the new package; a failing refresh is ignored so it cannot
					// replace an earlier exception or fail a finished export.
					for (IFile iFile : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(rpkOutputFile.toURI()))
					{
						iFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
					}
				}
				catch (CoreException e)
				{}
			}
		}
	}
}
