/*
 * Represents a static model asset as a derivable source whose face layout is a box of six quads
 * over eight vertices. The asset path and display options are stored as per-object rule attributes
 * that a fixed static-model rule reads. Construction writes those attributes and points each one's
 * source at the object, then sets the rule base and start rule and turns on automatic derivation.
 * The stored asset path is made relative to the current project's data folder by
 * toString(IResource) and is resolved again by getStaticModel. Terrain alignment lifts the box so
 * that its center sits at the sampled terrain height.
 */
package com.talmetra.cga;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.CEClient;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IHeightmapAlignable;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public class CEStaticModel extends CEAbstractSingleDerivableSource {

	/**
	 * Sorted, duplicate-free set of the file extensions accepted as static model assets. The
	 * static block below fills it.
	 */
	private static final SortedSet<String>	STATIC_MODEL_FILE_EXTENSIONS	= new TreeSet<>();
	static {
		STATIC_MODEL_FILE_EXTENSIONS.addAll(Arrays.asList(CEClient.ASSET_GEOMETRY));
		STATIC_MODEL_FILE_EXTENSIONS.add("kml");
		STATIC_MODEL_FILE_EXTENSIONS.remove("shapebuffer");
	}

	/**
	 * Static initializers run in textual order, so this array is built from the filled set: the
	 * file annotation label comes first, then the extensions in sorted order.
	 */
	public static final String[]			STATIC_MODEL_FILE_STRING_TYPE	= ArrayUtilities.prepend(Annotation.Enum.FILE.label, STATIC_MODEL_FILE_EXTENSIONS.toArray(new String[STATIC_MODEL_FILE_EXTENSIONS.size()]));

	/**
	 * Value lists for the range attributes. setObjectAtributesAndSources picks defaults by index
	 * (index 2 for transparency, index 0 for normals and mesh), so reordering an array changes
	 * those defaults.
	 */
	public static final String[]			STATIC_MODEL_TRANSPARENCY_RANGE	= new String[] { "keep original", "semitransparent", "opaque" };

	public static final String[]			STATIC_MODEL_NORMALS_RANGE		= new String[] { "keep original", "soft", "hard", "auto" };

	public static final String[]			STATIC_MODEL_MESH_RANGE			= new String[] { "keep original", "cleanup", "reduce 50%", "reduce 90%" };

	/**
	 * Attribute names shared with the static-model rule; setObjectAtributesAndSources also uses
	 * each one in the source key "/ce/rule/<name>".
	 */
	public static final String				AS_ASSET_FILE					= "Asset_File";
	public static final String				AB_POS_CENTER					= "Pos_Center";
	public static final String				AB_POS_BOTTOM_ALIGN				= "Pos_Bottom_Align";
	public static final String				AB_POS_Z_UP						= "Pos_zUp";
	public static final String				AS_MATERIAL_COLORIZE			= "Material_Colorize";						// RGB
	public static final String				AS_MATERIAL_TRANSPARENCY		= "Material_Transparency";					// range
	public static final String				AS_NORMALS						= "Normals";								// range
	public static final String				AS_MESH							= "Mesh";									// range

	public static final CEFolder			FOLDER							= CEFolder.DATA;

	////////////////////////////////////////////////////////////////////

	private static final int[][]			INDICES							= new int[][] { //
			new int[] {//
					//
					0, 1, 2, 3, //
					7, 6, 5, 4, //
					3, 2, 6, 7, //
					2, 1, 5, 6, //
					1, 0, 4, 5, //
					0, 3, 7, 4, //
			} };//
	private static final int[][]			FACES							= new int[][] { //
			new int[] { 4, 4, 4, 4, 4, 4 }, //
			new int[] { 0 } //
			};
	/** single default material */
	private static final CEGeometry.Material[]	MATERIALS						= new CEGeometry.Material[] { //
			new CEGeometry.Material()//
			};
	private static final float[]			UNIT_SCALE						= { 1, 1, 1 };

	public CEStaticModel(CEJournal journal) {
		super(journal);
	}

	public CEStaticModel(CEModel model, float[] scale, IFile staticModel) {
		this(model, scale, staticModel, false);
	}

	/**
	 * The given array goes in as the single vertex attribute set beside the box indices, and the
	 * label is the asset file name. The center flag sets both Pos_Center and Pos_Bottom_Align.
	 */
	public CEStaticModel(CEModel model, float[] scale, IFile staticModel, boolean center) {
		super(model, staticModel.getName(), new float[][] { scale }, INDICES, FACES, MATERIALS, null);
		setObjectAtributesAndSources(staticModel, center);

		setRuleBase("/ce.lib/" + CEFolder.RULES + '/' + "_static_model_.cga");
		setStartRule("StaticModel");
		setDeriveAutomatically(true);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public boolean allFacesAreConvex() {

		return true;
	}

	public String getTypeLabel() {
		return I18N.STATIC_MODEL.value();
	}

	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return ImageRegistry.getPluginImage(Activator.ID,
			size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? //
					IImageKeys.SM_STATIC_MODEL : //
					IImageKeys.WD_STATIC_MODEL);
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.SM_STATIC_MODEL);
	}

	public float getTypeSortKey() {
		return 1100;
	}

	@Override
	public IFile resolve(String shortPath) {
		return resolve(shortPath, true);
	}

	private static IFile resolve(String shortPath, boolean fileExists) {
		return CEProjectFolders.resolveFile(FOLDER, CEFolder.getCurrentProject(), shortPath, fileExists);
	}

	public IContainer defaultContainer() {
		return CEProjectFolders.getContainer(FOLDER, CEFolder.getCurrentProject(), true);
	}

	public String toString(IResource resource) {
		return CEProjectFolders.toString(FOLDER, CEFolder.getCurrentProject(), resource);
	}

	public IFile getStaticModel() {
		String path = getModel().getAttributeMap().getString(this, AS_ASSET_FILE);
		return resolve(path, false);
	}

	/**
	 * Writes each value with putNoUpdate, then binds each attribute's source to the object itself
	 * through OBJECT_UUID. A new attribute added here needs both a put and a matching source line.
	 */
	private void setObjectAtributesAndSources(IFile staticModel, boolean center) {
		//=======================================================
		// Attributes

		CEObjectAttributeMap attrMap = getModel().getAttributeMap();
		// used in cga:
		attrMap.putNoUpdate(this, AS_ASSET_FILE, toString(staticModel));
		attrMap.putNoUpdate(this, AB_POS_CENTER, center);
		attrMap.putNoUpdate(this, AB_POS_BOTTOM_ALIGN, center);
		attrMap.putNoUpdate(this, AB_POS_Z_UP, false);
		attrMap.putNoUpdate(this, AS_MATERIAL_COLORIZE, "#ffffff");
		attrMap.putNoUpdate(this, AS_MATERIAL_TRANSPARENCY, STATIC_MODEL_TRANSPARENCY_RANGE[2]);
		attrMap.putNoUpdate(this, AS_NORMALS, STATIC_MODEL_NORMALS_RANGE[0]);
		attrMap.putNoUpdate(this, AS_MESH, STATIC_MODEL_MESH_RANGE[0]);

		//=======================================================
		// Sources
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AS_ASSET_FILE, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AB_POS_CENTER, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AB_POS_BOTTOM_ALIGN, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AB_POS_Z_UP, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AS_MATERIAL_COLORIZE, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AS_MATERIAL_TRANSPARENCY, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AS_NORMALS, CEObjectAttributeMap.OBJECT_UUID, attrMap);
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/" + AS_MESH, CEObjectAttributeMap.OBJECT_UUID, attrMap);
	}

	/**
	 * Samples the terrain under each base point, takes the largest terrain-minus-base offset plus
	 * baseOffset, and writes only the y of the eight vertices into toBuf from toOffset on, leaving
	 * x and z untouched. For example, a unit cube at the origin over terrain height 3 with
	 * baseOffset 0.1 gets offset 3.1, so its bottom y becomes 2.6 and its top y 3.6.
	 */
	public void alignTo(final IC3DSampler sampler, IHeightmapAlignable.EAlignFunction alignFunction, float baseOffset, float[] toBuf, int toOffset) {
		assert (vertexAttr[0].length == 24);
		float[] cbase = getBaseVertices();

		final int vcount = cbase.length / 3;
		float[] heights = new float[vcount];
		// setupEnv and every sample run under one hold of the lock, so other users of the same
		// lock cannot interleave between setup and sampling.
		synchronized (sampler.getLock()) {
			sampler.setupEnv();

			for (int i = 0; i < vcount; i++) {
				float h0 = sampler.sample(cbase[i * 3 + 0], cbase[i * 3 + 2]);
				heights[i] = h0 - cbase[i * 3 + 1];
			}
		}

		// highest terrain offset over the base vertices
		float maxOffset = -Float.MAX_VALUE;
		for (int i = 0; i < vcount; i++) {
			maxOffset = Math.max(maxOffset, heights[i]);
		}

		maxOffset += baseOffset;

		for (int i = 0; i < 8; i++) {
			toBuf[toOffset + i * 3 + 1] = maxOffset + vertexAttr[0][i * 3 + 1];
		}
	}

	/**
	 * Averages the coordinates of opposite corners in the unitCube layout: x from vertices 0 and
	 * 2, y from vertices 0 and 4, z from vertices 0 and 2. The result is a single point, so
	 * alignTo samples the terrain once.
	 */
	private float[] getBaseVertices() {
		float[] all = this.vertexAttr[0];
		// center of the box
		return new float[] { //
				(all[0] + all[6]) * 0.5f, //
				(all[1] + all[13]) * 0.5f, //
				(all[2] + all[8]) * 0.5f, //
		};
	}

	public static float[] unitCube() {
		return unitCube(UNIT_SCALE);
	}

	/**
	 * Lists the bottom four corners at -0.5*scale[1], then the top four at +0.5*scale[1], in the
	 * vertex order that INDICES uses. scale needs at least three entries; scale {2,4,6} puts the
	 * corners at ±1, ±2 and ±3.
	 */
	public static float[] unitCube(float[] scale) {
		return new float[] {
				//
				// bottom
				-0.5f * scale[0], -0.5f * scale[1], +0.5f * scale[2], //
				+0.5f * scale[0], -0.5f * scale[1], +0.5f * scale[2], //
				+0.5f * scale[0], -0.5f * scale[1], -0.5f * scale[2], //
				-0.5f * scale[0], -0.5f * scale[1], -0.5f * scale[2], //
				// top
				-0.5f * scale[0], +0.5f * scale[1], +0.5f * scale[2], //
				+0.5f * scale[0], +0.5f * scale[1], +0.5f * scale[2], //
				+0.5f * scale[0], +0.5f * scale[1], -0.5f * scale[2], //
				-0.5f * scale[0], +0.5f * scale[1], -0.5f * scale[2], //
		};
	}

	@Override
	public Iterator<Object> scriptObjectIterator() {
		List<Object> list = new ArrayList<>();
		if (this.getDerivationContext() != null) {
			list.add(getDerivationContext());
		}
		return list.iterator();
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		// Prefers the derivation context's box when the context is a 3D object with a non-null
		// box; otherwise falls back to the superclass box.
		UIDerivationContext dc = getDerivationContext();
		if (dc instanceof IC3DObject) {
			final C3DBoundingBox bb = dc.getBoundingBox();
			if (bb != null) {
				return bb;
			}
		}
		return super.getBoundingBox();
	}

	public Object tryPromoteToDerivableSource() {
		return this;
	}

}
