/* Stand-in for the host's undoable attribute operations: writes attribute snapshots back, changes style attributes through the undo manager. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import java.util.UUID;

import org.corebounce.operations.OperationManager;

public final class AttributeOperations {
	private AttributeOperations() {
	}

	/** Replaces the values of the snapshot's objects in the model by the snapshot's. */
	public static void applyAttributes(CEModel model, CEObjectAttributeMap attrs) {
		model.getAttributeMap().apply(attrs);
	}

	/** Sets the style attribute of objs to newStyle with the given source; UNDO puts oldStyles[i] back. */
	public static void changeStyle(OperationManager.OP op, CEModel model, IAttributeSourceProvider[] objs, String attributeName, String[] oldStyles, String newStyle, UUID source) {
		if (op == OperationManager.OP.COMMIT) {
			OperationManager.execute(null, model, objs, attributeName, oldStyles, newStyle, source);
			return;
		}
		final CEObjectAttributeMap am = model.getAttributeMap();
		// an object-sourced value is stored under the bare name ("." for "/ce/style/.")
		final String name = CEObjectAttributeMap.isObject(source) ? attributeName.substring("/ce/style/".length()) : attributeName;
		for (int i = 0; i < objs.length; i++) {
			CEModelUtilities.setAttributeSourceNoUpdate(objs[i], attributeName, source, am);
			am.put(objs[i], name, op == OperationManager.OP.UNDO ? oldStyles[i] : newStyle);
		}
	}
}
