/* Stand-in for the host's shape layer: a scene layer holding shapes. */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;

public class CEModelLayer extends CELayer {
	public CEModelLayer(CEModel model, String label) {
		super(model, label);
	}

	public CEModelLayer(CEJournal journal) {
		super(null, null);
	}
}
