/* Stand-in for the host's scene-model registry: the current scene model and the scene file of each model; set by the host start-up. */
package com.talmetra.cemodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;

public class CEModelProvider {
	private static final CEModelProvider instance = new CEModelProvider();

	private final Map<CEModel, IFile> files = new ConcurrentHashMap<>();
	private volatile CEModel current;

	public static CEModelProvider getDefault() {
		return instance;
	}

	public CEModel getCurrentModel() {
		return current;
	}

	/** The model's scene file, or null. */
	public IFile getFile(CEModel model) {
		return model == null ? null : files.get(model);
	}

	/** A new model without coordinate system or scene file (e.g. a temporary one). */
	public static CEModel newCEModel(String name) {
		return new CEModel(name, null);
	}

	/** Makes model (with its scene file, may be null) the current one and hands it to the rule-engine control. */
	public void setCurrentModel(CEModel model, IFile file) {
		if (model != null && file != null)
			files.put(model, file);
		current = model;
		if (CEModel.control != null)
			CEModel.control.setModel(model);
	}
}
