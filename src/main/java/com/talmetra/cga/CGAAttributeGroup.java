/*
 * Builds a tree of attribute rows from each row's group path and flattens it into display order.
 * add walks the path from this node, reusing or creating one group per section, and lowers each
 * visited group's order to the row's group order, so a group sorts by its earliest member.
 * flattenTo sorts each level and lists every group directly before its contents.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.corebounce.util.ArrayUtilities;

@SuppressWarnings("unlikely-arg-type")
public final class CGAAttributeGroup extends CGAAttributeRow {

	private List<CGAAttributeRow> children = new ArrayList<>();

	/**
	 * Cuts the path at the first element that is the same object as label, keeping only the
	 * sections before it: with path {A,B,C} and label being that B, the result is {A}.
	 * getGroupNode passes a section taken from the same array, so this identity match finds it.
	 */
	public CGAAttributeGroup(String label, String[] path) {
		super(label, null, null);
		this.groupPath = path;
		for (int i = 0; i < path.length; i++) {
			if (path[i] == label) {
				this.groupPath = ArrayUtilities.dropLast(path.length - i, path);
				break;
			}

		}
		uiName = label;
	}

	@Override
	public Object getDefaultValue(IAttributeSourceProvider p) {
		return "Default";
	}

	@Override
	public String getDefaultSource() {
		return "";
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	public void add(CGAAttributeRow row) {
		getGroupNode(row.groupPath, row.groupOrder).children.add(row);
	}

	private CGAAttributeGroup getGroupNode(String[] groupPath, double sortingValue) {
		CGAAttributeGroup gPrev = this;
		for (String section : groupPath) {
			boolean next = false;
			for (CGAAttributeRow r : gPrev.children) {
				if (r instanceof CGAAttributeGroup && r.getName().equals(section)) {
					gPrev = (CGAAttributeGroup) r;
					gPrev.order = Math.min(gPrev.order, sortingValue);
					next = true;
					break;
				}
			}
			if (!next) {
				CGAAttributeGroup g = new CGAAttributeGroup(section, groupPath);
				gPrev.order = Math.min(gPrev.order, sortingValue);
				gPrev.children.add(g);

				g.order = Math.min(g.order, sortingValue);
				gPrev = g;
			}
		}
		return gPrev;
	}

	public void flattenTo(List<CGAAttributeRow> flattened) {
		Collections.sort(children);
		for (CGAAttributeRow r : children) {
			flattened.add(r);
			if (r instanceof CGAAttributeGroup) {
				((CGAAttributeGroup) r).flattenTo(flattened);
			}
		}
	}

	public List<CGAAttributeRow> getChildren() {
		return children;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Arrays.equals(groupPath, ((CGAAttributeGroup) obj).groupPath);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Arrays.hashCode(groupPath);
	}
}
