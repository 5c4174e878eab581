/* Stand-in for the host's scene model: layers, per-object attribute map, change core, selection, 3D object set, origin and coordinate system. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.ICGAControl;
import com.esri.prt.clients.ce.NativeRender;
import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.coords.CoordSys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.eclipse.core.runtime.Platform;

public class CEModel implements IC3DOriginProvider {
	static volatile ICGAControl<CEModel> control;

	static {
		Platform.getAdapterManager().registerAdapters(new CEModelTreeAdapter(), CEModel.class);
	}

	private final String name;
	private final CoordSys sceneCS;
	private final List<CELayer> layers = new CopyOnWriteArrayList<>();
	private final CEObjectAttributeMap attrs = new CEObjectAttributeMap(this);
	private final ChangeCore<CEModel> changeCore = new ChangeCore<>(this);
	private final CESelectionProvider selection = new CESelectionProvider();
	private final C3DObjectSet objectSet = new C3DObjectSet();
	private final C3DOrigin<CEModel> origin = new C3DOrigin<>(0, 0, 0);
	/** A scene without attached 3D views. */
	private final ICEModelUI ui = new ICEModelUI() {
		private final C3DScene scene = new C3DScene();
		private final NativeRender render = new NativeRender();

		public C3DScene getScene() {
			return scene;
		}

		public NativeRender getNativeRender() {
			return render;
		}

		public boolean isInteractiveUpdateInProgress() {
			return false;
		}
	};
	private volatile boolean isTransient;

	/** sceneCS may be null (no coordinate system). */
	public CEModel(String name, CoordSys sceneCS) {
		this.name = name;
		this.sceneCS = sceneCS;
	}

	/** Hands the current model (now and on every change of it) to the control. */
	public static void setCGAControl(ICGAControl<CEModel> c) {
		control = c;
		final CEModel m = CEModelProvider.getDefault().getCurrentModel();
		if (m != null)
			c.setModel(m);
	}

	public String getName() {
		return name;
	}

	public ICEModelUI getUI() {
		return ui;
	}

	public CEObjectAttributeMap getAttributeMap() {
		return attrs;
	}

	public CESelectionProvider getSelectionProvider() {
		return selection;
	}

	public ChangeCore<CEModel> getChangeCore() {
		return changeCore;
	}

	/** The live list of layers (a layer adds itself on creation). */
	public List<CELayer> getLayers() {
		return layers;
	}

	public CELayer findLayer(UUID uuid) {
		for (CELayer l : layers)
			if (l.getUUID().equals(uuid))
				return l;
		return null;
	}

	/** Layers whose attribute function offers the attribute. */
	public List<CELayer> findAttributeLayers(CGABackendInfo.Type type, String name) {
		final List<CELayer> r = new ArrayList<>();
		for (CELayer l : layers)
			if (l.getFunctionAttribute() != null && Arrays.asList(l.getFunctionAttribute().getAttributeNames(type)).contains(name))
				r.add(l);
		return r;
	}

	public boolean hasSceneCS() {
		return sceneCS != null;
	}

	public CoordSys getSceneCS() {
		return sceneCS;
	}

	public C3DObjectSet getC3DObjectSet() {
		return objectSet;
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return origin;
	}

	public void preventRelocate() {
		origin.preventRelocate();
	}

	public void allowRelocate(boolean relocateNow) {
		origin.allowRelocate();
	}

	/** Marks a temporary model (not shown). */
	public void setTransient() {
		isTransient = true;
	}

	public boolean isTransient() {
		return isTransient;
	}

	/** Drops layers and attribute values. */
	public void dispose() {
		layers.clear();
		attrs.values.clear();
	}
}
