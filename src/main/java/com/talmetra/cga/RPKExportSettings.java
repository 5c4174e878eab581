/*
 * Holds the settings for one rule package export: the target file, the rule file, whether sources
 * are included, automatic asset detection, the compatibility mode and a set of extra workspace
 * resources. Scripts fill it through the annotated methods and then pass it to the export, which
 * reads the public fields directly and the extra resources through getFiles. addFile either shows
 * a workspace dialog or resolves a path against the current project, and both routes end in the
 * package-private overload that drops null resources.
 */
package com.talmetra.cga;

import com.esri.agol.common.IItemType;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.HashSet;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;

/**  Stores all settings attributes that control the behavior for rule package export. */
public class RPKExportSettings extends AdaptableHelper
{
	/**
	 * Extra resources chosen by addFile; being a HashSet, adding the same resource twice keeps one
	 * entry and iteration order is unspecified.
	 */
	private Set<IResource> files = new HashSet<>();

	@AdaptableField(name = "file", tooltip = "Target RPK file")
	public String file;
	
	@AdaptableField(name = "ruleFile", tooltip = "CGA, VCGA or CGB source file")
	public String ruleFile;
	
	public boolean includeSrc = false;

	public boolean addFilesAutomatically = false;

	public Compatibility compatibility = Compatibility.DEFAULT;

	@ScriptMethod(
	  name = "addFile",
	  description = "Adds a workspace file or folder to the RPK.",
	  isThreadSave = false)
	public void addFile(
	    @ScriptArgument(
	      name = "workspacePath",
	      description = "The workspace file or folder to add or null to show a file dialog.") String workspacePath)
	{
		// A null path means interactive use: the dialog opens on the workspace root with the
		// active editor's resource preselected and accepts one entry of any extension, and
		// cancelling returns without changes.
		if (workspacePath == null)
		{
			WorkspaceFileDialog dialog = new WorkspaceFileDialog(WorkbenchUtilities.getActiveShell(true),
			  SWT.SINGLE, I18N.OPEN_WORKSPACE_FILE.value(), WorkspaceResources.getWorkspaceRoot(),
			  EditorUtilities.getResource(WorkbenchUtilities.getActiveEditor()), new String[] { "*.*" });

			dialog.open();

			if (dialog.getResult() == null)
			{
				return;
			}

			addFile(WorkspaceResources.getWorkspaceRoot().findMember(dialog.getResult()));
		}
		else
		{
			// The path is tried both as a file and as a container, so one call serves either kind;
			// whichever resolution yields null is ignored by addFile(IResource).
			addFile(CEProjectFolders.resolveFile(null,
			  ScriptTypesRegistry.getCurrentProject(), workspacePath, true)); //-- add the path as a file
			addFile(CEProjectFolders.resolveContainer(null,
			  ScriptTypesRegistry.getCurrentProject(), workspacePath, true)); //-- add the path as a folder
		}
	}

	@ScriptMethod(
	  name = "setAddFilesAutomatically",
	  description = "Adds files automatically from parsing the source CGA or CGB.",
	  isThreadSave = false)
	public void setAddFilesAutomatically(@ScriptArgument(name = "addFiles", description = "True to include files automatically, False to exclude them.", defaultValue = ScriptArgument.Value.TRUE) boolean addFilesAutomatically)
	{
		this.addFilesAutomatically = addFilesAutomatically;
	}

	@ScriptMethod(
	  name = "getAddFilesAutomatically",
	  description = "If set to true files will be added automatically from parsing the source CGA or CGB.",
	  isThreadSave = false,
	  returnDescription = "True if files are included automatically")
	public boolean getAddFilesAutomatically()
	{
		return addFilesAutomatically;
	}

	@ScriptMethod(
	  name = "listFiles",
	  description = "Lists the files that will be added to the RPK",
	  isThreadSave = false)
	public String[] listFiles()
	{
		// The array is sized from the set, and its order follows HashSet iteration, so callers
		// should not rely on it.
		String[] names = new String[files.size()];
		int i = 0;
		for (IResource file : files)
		{
			names[i++] = TextUtilities.toString(file.getFullPath());
		}
		return names;
	}

	void addFile(IResource file)
	{
		if (file != null)
			files.add(file);
	}

	/**
	 * Returns the live set, not a copy, so anything added through it also ends up in the export.
	 */
	Set<IResource> getFiles()
	{
		return files;
	}

	@ScriptMethod(
	  name = "setIncludeSourceFiles",
	  description = "Controls the inclusion of CGA and VCGA files in the RPK.",
	  isThreadSave = false)
	public void setIncludeSourceFiles(
	    @ScriptArgument(
	      name = "includeSrc",
	      description = "True to include CGA and VCGA files, False to exclude them.") boolean includeSrc)
	{
		this.includeSrc = includeSrc;
	}

	@ScriptMethod(
	  name = "getIncludeSourceFiles",
	  description = "Controls the inclusion of CGA and VCGA files in the RPK.",
	  isThreadSave = false,
	  returnDescription = "True if CGA and VCGA files are included, False if they are excluded.")
	public boolean getIncludeSourceFiles()
	{
		return includeSrc;
	}

	@ScriptMethod(
	  name = "setCompatibility",
	  description = "Sets the compatiblity of the generated RPK.",
	  isThreadSave = false)
	public void setCompatibility(@ScriptArgument(
	  name = "compatibility",
	  description = "String which defines the RPK compatiblity. Default is DEFAULT.") Compatibility compatibility)
	{
		this.compatibility = compatibility;
	}

	@ScriptMethod(
	  name = "getCompatibility",
	  description = "Gets the compatiblity of the generated RPK.",
	  isThreadSave = false)
	public Compatibility getCompatibility()
	{
		return compatibility;
	}

	/**
	 * Walks the item type registry and stops at the first type whose source extensions match the
	 * rule file name; returns null when no registered type matches.
	 */
	public static IItemType getItemType(CERuleFile ruleFile)
	{
		IItemType itemType = null;
		for (IItemType t : IItemType.itemTypes.getRegistry().values())
		{
			if (TextUtilities.hasFileExtension(ruleFile.getName(), t.getSourceExts()))
			{
				itemType = t;
				break;
			}
		}
		return itemType;
	}

	public static enum Compatibility
	{
		/**
		 * DEFAULT is the initial value of compatibility; ARCGIS_PRO makes exportRPK request extra
		 * compatibility checks.
		 */
		DEFAULT, ARCGIS_PRO;
	}
}
