/*
 * Reads a rule file's declared styles and builds a read-only inspector list of its local attribute
 * rows, grouped by path and flattened, with hidden-annotated rows kept apart. For each style it
 * also records the qualified attribute names reachable through the parent-style chain, and
 * isVisible uses that map to filter rows by the styles of the selected objects. Nested lists take
 * their rule file from their parent and their compilation unit from the topmost list.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.inspectors.IInspectorInputFilter;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.IHasOwnUndo;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Holds the attribute declaration rows of a rule file, grouped and flattened, plus the hidden ones.
 */
public class CGAAttributeList extends ListAdapter<CGAAttributeRow> implements IInspectorInputFilter<IAttributeSourceProvider>, IHasOwnUndo {

	public static final int					OBJ_LIMIT	= 5000;

	static final CGAAttributeList[]			EMPTY_A		= new CGAAttributeList[] {};

	private final CERuleFile				ruleFile;
	private final AbstractRuleFileInfo		info;
	private final String					fullPrefix;
	private final String					label;

	private final List<CGAAttributeRow>		rows		= new ArrayList<>(32);
	private final List<CGAAttributeRow>		hidden		= new ArrayList<>(4);
	/**
	 * Maps each declared style to names of the form style + STYLE_SEP + name; updateRows fills it.
	 */
	final Map<String, Set<String>>          style2attrs = new HashMap<>();
	private final CGAAttributeList			parent;

	public CGAAttributeList(CERuleFile file, String label, String fullPrefix) {
		this(null, file, null, label, fullPrefix);
	}

	public CGAAttributeList(CGAAttributeList parent, AbstractRuleFileInfo info, String label, String fullPrefix) {
		this(parent, null, info, label, fullPrefix);
	}

	/**
	 * All fields are set before updateRows runs because it reads parent, ruleFile and info. The
	 * assert requires that a parent have a compilation unit.
	 */
	private CGAAttributeList(CGAAttributeList parent, CERuleFile file, AbstractRuleFileInfo info, String label, String fullPrefix) {

		assert (parent == null || parent.getCompilationUnit() != null);

		this.parent = parent;
		this.ruleFile = file != null ? file : (parent != null ? parent.getRuleFile() : null);
		this.info = info;
		this.label = label;
		this.fullPrefix = fullPrefix;

		// Note: ruleFile or info may be null !
		updateRows();
	}

	/**
	 * Rebuilds everything from scratch on each call. Entries not local to a style are skipped,
	 * HIDDEN-annotated ones go to hidden, and the rest go into the group tree, which is flattened
	 * into rows at the end. Always returns true.
	 */
	public boolean updateRows() {
		hidden.clear();
		CGAAttributeGroup root = new CGAAttributeGroup("root", ClassUtilities.EMPTY_StringA);
		try {
			rows.clear();
			style2attrs.clear();
			AbstractRuleFileInfo info = getInfo();
			if (info != null) {
				for (String style : info.getDeclaredStyles()) {
					for (AbstractRuleFileInfo.CGAEntry a : info.getAttributes(style)) {

						if (!a.isLocal()) {
							continue; // only show local, not "inherited"
						}

						// Rows of a nested list are attached to the topmost list's rule file.
						CERuleFile rf = parent == null ? ruleFile : parent.getCompilationUnit();
						CGAAttributeRow row = new CGAAttributeRow(a.getName(), rf, a);
						if (Annotation.has(a, Annotation.Enum.HIDDEN.label)) {
							hidden.add(row);
						} else {
							root.add(row);
						}
					}
					style2attrs.put(style, getAttributes(style, new HashSet<>(), new HashSet<>()));
				}
			}
		} catch (Throwable t) {
			// ignored, keep the rows collected so far
		}
		root.flattenTo(rows);
		set(rows);
		return true;
	}

	/**
	 * The list is read-only because rows come only from the rule info, so creating rows throws and
	 * addRow returns null.
	 */
	@Override
	protected CGAAttributeRow createRow(CGAAttributeRow input) {
		throw new UnsupportedOperationException(); //readonly
	}

	@Override
	public List<CGAAttributeRow> getFromModel() {
		return rows;
	}

	public Object[] getElements(Object inputElement) {
		return rows.toArray();
	}

	public List<CGAAttributeRow> getHiddenAttributes() {
		return hidden;
	}

	@Override
	public String toString() {
		return label;
	}

	public CERuleFile getRuleFile() {
		return ruleFile;
	}

	public AbstractRuleFileInfo getInfo() {
		// Falls back to the rule file's info when none was given, which needs a rule file to be
		// present.
		return info == null ? getRuleFile().getInfo() : info;
	}

	/**
	 * Returns the rule file of the topmost list, or null if it cannot be resolved.
	 */
	public CERuleFile getCompilationUnit() {
		try {
			return parent != null ?  //
					parent.getCompilationUnit() //
					: getRuleFile();
		} catch (Throwable t) {
			return null;
		}
	}

	public String getFullPrefix() {
		return fullPrefix;
	}

	// Model API
	@Override
	public CGAAttributeRow addRow(CGAAttributeRow input, int index) {
		return null; // not supported
	}

	// IInputFilter
	/**
	 * Keeps the inputs whose rule base is a suffix of the compilation unit's path.
	 */
	@Override
	public IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] input) {
		List<IAttributeSourceProvider> filtered = new ArrayList<>(input.length);
		String compUnitPath = TextUtilities.toString(getCompilationUnit().getFullPath());
		for (IAttributeSourceProvider provider : input) {
			IDerivable der = (IDerivable) provider;
			String rb = der.getRuleBase();
			// If the unit path ends in rules/a.cga, a rule base of rules/a.cga or a.cga is kept;
			// an empty rule base matches any path.
			if (compUnitPath.endsWith(rb)) {
				filtered.add(provider);
			}
		}
		return filtered.toArray(new IAttributeSourceProvider[filtered.size()]);
	}

	public static String getStyle(IAttributeSourceProvider p, AbstractRuleFileInfo info) {
		return CGAUtilities.getStyle(p, CEObjectAttributeMap.getStyleKey(info));
	}

	/**
	 * Adds the names declared in style, then recurses into each parent style until the parent is
	 * null. seenNames keeps only the first, nearest declaration of each name. If Child declares x
	 * and its parent Default declares x and y, the result holds Child+SEP+x and Default+SEP+y.
	 */
	private Set<String> getAttributes(String style, HashSet<String> namesWithStyle, HashSet<String> seenNames) {
		if (style == null) {
			return namesWithStyle;
		}
		
		AbstractRuleFileInfo info = getInfo();
		for (AbstractRuleFileInfo.CGAEntry entry : info.getAttributes(style)) {
			String key = entry.getName();
			if (seenNames.add(key)) {
				namesWithStyle.add(style + CGACommon.STYLE_SEP + entry.getName());
			}
		}
		final String parentStyle = info.getParentStyle(style);
		getAttributes(parentStyle, namesWithStyle, seenNames);
		return namesWithStyle;
	}

	/**
	 * A row is shown only when its own style-qualified name is in the chosen style's set, so a row
	 * overridden in a nearer style stays hidden.
	 */
	public boolean isVisible(IAttributeSourceProvider[] objs, CGAAttributeRow row) {
		if (row instanceof CGAAttributeGroup) {
			return true; // visible (but itself can't be edited)
		}
		if (objs.length == 0) {
			return true; // no selection ?
		}
		// find best style
		String bestStyle = null;
		// Uses the first object's style, but switches to Default as soon as any object has it:
		// styles Night, Day, Default give Default.
		AbstractRuleFileInfo info = getInfo();
		for (IAttributeSourceProvider p : objs) {
			String css = getStyle(p, info);
			if (bestStyle == null) {
				bestStyle = css;
			} else if ("Default".equals(css)) {
				bestStyle = css;
				break;
			}
		}
		Set<String> namesWithStyle = style2attrs.get(bestStyle);
		// A style with no entry in the map hides the row.
		if(namesWithStyle==null) {
			
			return false;
		}
		return namesWithStyle.contains(row.getAttribute().getStyle() + CGACommon.STYLE_SEP + row.getName());
	}

	public ViewerFilter newFilter(@SuppressWarnings("hiding") final InspectorInput<IAttributeSourceProvider> input) {
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Each element is checked against the objects that the inspector input supplies
				// for that element.
				IAttributeSourceProvider[] objs = input.getObjects(element);
				return isVisible(objs, (CGAAttributeRow) element);
			}
		};
	}
	
	public boolean hasAttrs(String style) {
		return style2attrs.containsKey(style);
	}
	
	public Set<String> getAttrsForStyle(String style) {
		return style2attrs.get(style);
	}
	
	public Set<String> getStyles() {
		return style2attrs.keySet();
	}

	// Object API
	@Override
	public boolean equals(Object object) {
		if (object instanceof CGAAttributeList == false) {
			return false;
		}
		CGAAttributeList that = (CGAAttributeList) object;
		if (that == object) {
			// Compares the same fields that hashCode hashes, so equal lists share a hash.
			if (Objects.equals(label, that.label) && Objects.equals(fullPrefix, that.fullPrefix) && Objects.equals(rows, that.rows) && Objects.equals(hidden, that.hidden) && Objects.equals(style2attrs, that.style2attrs)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, fullPrefix, rows, hidden, style2attrs);
	}


}
