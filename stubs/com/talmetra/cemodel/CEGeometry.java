/* Stand-in for the host's shape geometry: keeps vertex attributes ([0] = x,y,z positions), index lists, face data and materials; computes bounding box and sampling point from the positions. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class CEGeometry implements IDerivableSource, IC3DGeometryContainer, IWorkbenchAdapter, IPathResolver,
		IPromoteToDerivableSource, ICEModelProvider, ICELayerObject {
	public static class Material {
	}

	protected float[][] vertexAttr;
	protected int[][] indices;
	/** {vertex count per face, material index per face, ...} */
	protected int[][] faces;
	protected Material[] materials;
	private final CEModel model;
	private final String name;
	private final UUID uuid;
	volatile CELayer layer;
	private volatile boolean disposed;

	/** uuid null: a new one. */
	protected CEGeometry(CEModel model, String name, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials, UUID uuid) {
		this.model = model;
		this.name = name;
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
		this.uuid = uuid != null ? uuid : UUID.randomUUID();
	}

	/** Read from a journal: nothing is read here, so it is empty and has no model. */
	protected CEGeometry(CEJournal journal) {
		this(null, null, new float[1][0], new int[1][0], new int[2][0], getDefaultMaterials(), null);
	}

	/** 0 .. n-1 for the n vertices. */
	protected static int[] getDefaultIndices(float[] vertices) {
		final int[] r = new int[vertices.length / 3];
		Arrays.setAll(r, i -> i);
		return r;
	}

	/** One face over all vertices. */
	protected static int[] getDefaultCounts(float[] vertices) {
		return new int[] { vertices.length / 3 };
	}

	protected static int[] getDefaultMaterialIndices() {
		return new int[] { 0 };
	}

	protected static Material[] getDefaultMaterials() {
		return new Material[] { new Material() };
	}

	/** Marks it disposed and takes it out of its layer. */
	public void dispose() {
		disposed = true;
		if (layer != null)
			layer.modifyNoUpdate(List.of(this), List.of(), true);
	}

	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public CEModel getModel() {
		return model;
	}

	/** The owning layer or null. */
	public CELayer getLayer() {
		return layer;
	}

	public String getLabel() {
		return name;
	}

	@Override
	public String getLabel(Object o) {
		return name;
	}

	@Override
	public Object getParent(Object o) {
		return layer;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	public int getSubObjId() {
		return 0;
	}

	@Override
	public Object getContainer() {
		return layer;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return new C3DBoundingBox(vertexAttr[0]);
	}

	/** The centroid of the positions. */
	public Vector3Df getSamplingPoint() {
		final Vector3Df v = new Vector3Df();
		final float[] p = vertexAttr[0];
		final int n = p.length / 3;
		for (int i = 0; i < n * 3; i++)
			v.c[i % 3] += p[i] / n;
		return v;
	}

	/** Moves the positions by the offset. */
	@Override
	public void relocate(double dx, double dy, double dz) {
		final float[] p = vertexAttr[0];
		for (int i = 0; i + 2 < p.length; i += 3) {
			p[i] += dx;
			p[i + 1] += dy;
			p[i + 2] += dz;
		}
	}

	/** A project-relative (or workspace) path in the current project. */
	@Override
	public IFile resolve(String path) {
		return CEProjectFolders.resolveFile(null, CEFolder.getCurrentProject(), path, true);
	}
}
