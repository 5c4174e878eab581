/* Stand-in for the host's scene layer: UUID, label, the objects it holds and an optional attribute function; adds itself to its model. */
package com.talmetra.cemodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class CELayer {
	/** Tree adapter of an object that shows sublayer items. */
	public interface ISublayerWorkbenchAdapter extends IWorkbenchAdapter {
	}

	private final CEModel model;
	private final UUID uuid = UUID.randomUUID();
	private final String label;
	private volatile IFunctionAttribute functionAttribute;
	private final List<ICELayerObject> objects = new CopyOnWriteArrayList<>();

	/** model null: a layer read from a journal, not (yet) in a model. */
	protected CELayer(CEModel model, String label) {
		this.model = model;
		this.label = label;
		if (model != null)
			model.getLayers().add(this);
	}

	public CEModel getModel() {
		return model;
	}

	public String getLabel() {
		return label;
	}

	public UUID getUUID() {
		return uuid;
	}

	/** No view hides a layer in this host. */
	public boolean isVisible() {
		return true;
	}

	/** In a model that is shown (not a transient one). */
	public boolean hasToBeDisplayed() {
		return model != null && !model.isTransient();
	}

	public IFunctionAttribute getFunctionAttribute() {
		return functionAttribute;
	}

	public void setFunctionAttribute(IFunctionAttribute f) {
		functionAttribute = f;
	}

	public Collection<? extends ICELayerObject> getLayerObjects() {
		return getLayerObjects(false);
	}

	public Collection<? extends ICELayerObject> getLayerObjects(boolean wellDefined) {
		return objects;
	}

	/** Adds the objects and reports them as ADDED to the model's change core (if the layer is in a model). */
	public void add(ICELayerObject... objs) {
		modifyNoUpdate(List.of(), Arrays.asList(objs), true);
		if (model != null)
			model.getChangeCore().change(ChangeCore.Change.ADDED, this, (Object[]) objs);
	}

	protected void modifyNoUpdate(Collection<? extends ICELayerObject> remove, Collection<? extends ICELayerObject> add, boolean wellDefined) {
		for (ICELayerObject o : remove)
			if (objects.remove(o) && o instanceof CEGeometry g)
				g.layer = null;
		for (ICELayerObject o : add) {
			objects.add(o);
			if (o instanceof CEGeometry g)
				g.layer = this;
		}
	}
}
