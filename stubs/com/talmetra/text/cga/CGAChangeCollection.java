/* Stand-in for the rule editor's change collection: collects text edits of rule files (by syntax-node region or offset) and applies them to the files, from the end backwards, then rebuilds and refreshes them. */
package com.talmetra.text.cga;

import com.esri.lang.cga.ast.CGANode;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;

public class CGAChangeCollection {
	/** Replaces [offset, offset + length) of file by text. */
	private record Edit(XFile file, int offset, int length, Context before, String text, Context after) {
	}

	private final List<Edit> edits = new ArrayList<>();

	public CGAChangeCollection(String label, boolean undoable) {
	}

	/** Deletes the node's text (and its line break if that leaves the line empty). */
	public void deleteFull(CGANode node) {
		replaceFull(node.file, node, null, "", null);
	}

	public void replaceFull(CGANode node, Context before, String text, Context after) {
		replaceFull(node.file, node, before, text, after);
	}

	public void replaceFull(XFile file, CGANode node, Context before, String text, Context after) {
		final IRegion r = node.getFullRegion();
		edits.add(new Edit(file, r.getOffset(), r.getLength(), before, text, after));
	}

	public void add(CGAEnvironment env, int offset, Context before, String text, Context after) {
		add(env.getFile(), offset, before, text, after);
	}

	public void add(XFile file, int offset, Context before, String text, Context after) {
		edits.add(new Edit(file, offset, 0, before, text, after));
	}

	/**
	 * Applies the edits file by file from the end backwards (an edit inside another one's region is dropped; inserts at
	 * one offset keep their order), writes the files, rebuilds their compiled files and refreshes them in the workspace.
	 */
	public void apply(IProgressMonitor monitor, boolean b) {
		final Map<XFile, List<Edit>> byFile = new LinkedHashMap<>();
		for (Edit e : edits)
			byFile.computeIfAbsent(e.file, f -> new ArrayList<>()).add(e);
		edits.clear();
		try {
			for (Map.Entry<XFile, List<Edit>> en : byFile.entrySet()) {
				final File file = XFile.getFile(en.getKey());
				final StringBuilder s = new StringBuilder(Files.readString(file.toPath()));
				final List<Edit> l = en.getValue();
				Collections.reverse(l);
				l.sort(Comparator.comparingInt(Edit::offset).reversed());
				for (int i = 0; i < l.size(); i++) {
					final Edit e = l.get(i);
					boolean inside = false;
					for (int j = 0; j < l.size() && !inside; j++) {
						final Edit o = l.get(j);
						inside = j != i && o.length > 0 && o.offset <= e.offset && e.offset + e.length <= o.offset + o.length
								&& (e.length == 0 ? o.offset < e.offset && e.offset < o.offset + o.length : o.length > e.length || j < i);
					}
					if (!inside)
						apply(s, e);
				}
				Files.writeString(file.toPath(), s);
				CGAGlobalBuildState.getDefault().getCGB(en.getKey());
				final IResource r = XFile.getIResource(en.getKey());
				if (r != null)
					r.refreshLocal(IResource.DEPTH_ZERO, monitor);
			}
		} catch (IOException | CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void apply(StringBuilder s, Edit e) {
		String t = e.text;
		final int start = e.offset;
		int end = start + e.length;
		if (t.isEmpty()) {
			if (end < s.length() && s.charAt(end) == '\n' && (start == 0 || s.charAt(start - 1) == '\n'))
				end++;
		} else {
			if (e.before != null && start > 0 && !separated(e.before, s.charAt(start - 1)))
				t = (e.before == Context.NEWLINE ? "\n" : " ") + t;
			if (e.after != null && end < s.length() && !separated(e.after, s.charAt(end)))
				t += e.after == Context.NEWLINE ? "\n" : " ";
		}
		s.replace(start, end, t);
	}

	private static boolean separated(Context c, char ch) {
		return c == Context.NEWLINE ? ch == '\n' : Character.isWhitespace(ch);
	}
}
