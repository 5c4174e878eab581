/* Stand-in for the host's editor helpers: the workspace resource an editor shows. Without a workbench there is no editor, so null. */
package org.corebounce.editors;

import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.ResourceUtil;

public final class EditorUtilities {
	public static IResource getResource(IEditorPart editor) {
		return editor == null ? null : ResourceUtil.getResource(editor.getEditorInput());
	}
}
