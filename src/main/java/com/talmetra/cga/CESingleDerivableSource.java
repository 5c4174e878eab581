/*
 * A shape defined directly by vertex, index, face-count and material arrays, passed on to the
 * superclass, or restored from a journal. The shorter constructors fill in superclass default
 * indices, face counts and materials. The rest reports its type label and images, adds its
 * derivation context for isolation, and never treats its faces as convex.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;

import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DTexturedBufferObject;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public class CESingleDerivableSource extends CEAbstractSingleDerivableSource implements IUIDerivable, IC3DTexturedBufferObject, IC3DUIVertexProvider, IC3DIsolationExpandable {
	public CESingleDerivableSource(CEModel model, String name, float[] vertices) {
		// Defaults give indices and face counts derived from the vertices and a null UUID.
		this(model, name, vertices, getDefaultIndices(vertices), getDefaultCounts(vertices), null);
	}

	public CESingleDerivableSource(CEModel model, String name, float[] vertices, float[] textCoords, CEGeometry.Material material) {
		// Vertices and texture coordinates are two attribute arrays indexed alike; the second face
		// array holds default material indices for the single material.
		super(model, name, new float[][]{ vertices, textCoords }, new int[][]{ getDefaultIndices(vertices), getDefaultIndices(vertices) }, new int[][]{ getDefaultCounts(vertices), getDefaultMaterialIndices() }, new CEGeometry.Material[]{ material }, null);
	}

	public CESingleDerivableSource(CEModel model, String name, float[] vertices, int[] indices, int[] faceCounts) {
		super(model, name, new float[][]{ vertices }, new int[][]{ indices }, new int[][]{ faceCounts, getDefaultMaterialIndices() }, getDefaultMaterials(), null);
	}

	public CESingleDerivableSource(CEModel model, String name, float[] vertices, int[] indices, int[] faceCounts, int[] materialIndices) {
		super(model, name, new float[][]{ vertices }, new int[][]{ indices }, new int[][]{ faceCounts, materialIndices }, getDefaultMaterials(), null);
	}

	public CESingleDerivableSource(CEModel model, String name, float[][] vertices, int[][] indices, int[][] faceCounts, CEGeometry.Material[] materials) {
		super(model, name, vertices, indices, faceCounts, materials, null);
	}

	public CESingleDerivableSource(CEModel model, String name, C3DGeometryData<CEGeometry.Material> geoData) {
		this(model, name, geoData, null);
	}

	public CESingleDerivableSource(CEModel model, String name, C3DGeometryData<CEGeometry.Material> geoData, UUID uuid) {
		// Only this constructor passes a UUID through; the other array constructors pass null.
		super(model, name, geoData.getVertexAttr(), geoData.getIndices(), geoData.getFaces(), geoData.getMaterials(), uuid);
	}

	public CESingleDerivableSource(CEJournal journal) {
		super(journal);
	}

	@Override
	public boolean allFacesAreConvex() {
		return false;
	}

	@Override
	public String getTypeLabel() {
		return I18N.SHAPE.value();
	}

	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
		// The small icon is used only for the 16x16 size, and the wide icon for all others.
		return ImageRegistry.getPluginImage(Activator.ID, imageSize == ITypeLabelProvider.ImageSize.SMALL_16x16
				? IImageKeys.SM_SHAPE : IImageKeys.WD_SHAPE);
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object element) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.SM_SHAPE); 
	}
	
	@Override
	public float getTypeSortKey() {
		return 1000;
	}
	
	@Override
	public void isolationExpand(Set<IC3DObject> objects) {
		// The derivation context joins the isolated set only when it is itself a 3D object.
		if(getDerivationContext() instanceof IC3DObject)
			objects.add(getDerivationContext());
	}

	@Override
	public Object tryPromoteToDerivableSource() {
		return this;
	}
}
