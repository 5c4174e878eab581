/*
 * Checks a static model end to end. A model is built over an OBJ asset in a temporary project, and
 * the test checks that it stores the asset path at object level, gets a box of the given size,
 * uses the built-in static-model rule and derives to a static-model result. Reading the OBJ
 * geometry and then loading its MTL run inside PRT cache captures, which record the file URIs each
 * step reads.
 */
package com.talmetra.cga;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.MeshWrapper;
import com.esri.prt.clients.ce.PRTCache;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

class StaticModelTest {
	@Test
	void staticModelsShowAndReadBackTheirAsset() throws Exception {
		// The second face mixes vertex/texture indices with negative ones, which count back from
		// the last vertex read so far: with four vertices, -2 and -1 name vertices 3 and 4.
		final IProject p = TestHost.project("static", "assets/box.obj", "mtllib box.mtl\nv 0 0 0\nv 2 0 0\nv 2 0 2\nv 0 3 2\nf 1 2 3\nf 1/1 -2/3 -1/4\n",
				"assets/box.mtl", "newmtl m\nKd 1 0 0\nmap_Kd wall.png\n", "assets/wall.png", "png");
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		final IFile obj = p.getFile("assets/box.obj");
		// The size {2,4,6} yields the box asserted below, half of each size on either side of the
		// origin: x -1..1, y -2..2, z -3..3.
		final CEStaticModel m = new CEStaticModel(model, CEStaticModel.unitCube(new float[] { 2, 4, 6 }), obj, true);
		new CEModelLayer(model, "Models").add(m);
		assertEquals("assets/box.obj", model.getAttributeMap().getString(m, "Asset_File"));
		// The asset path must come from the object's own value (OBJECT_UUID), not from the rule.
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, CEModelUtilities.getAttributeSource(m, "/ce/rule/Asset_File", model.getAttributeMap()));
		assertEquals(obj, m.getStaticModel());
		final C3DBoundingBox bb = m.getBoundingBox();
		assertArrayEquals(new float[] { -1, -2, -3, 1, 2, 3 }, new float[] { bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ() });
		assertEquals("/ce.lib/rules/_static_model_.cga", ScriptInterfaceCGA.getRuleFile(m));

		// derive runs through TestHost.script on its own thread, as a script console would, and
		// get(0) takes the first derived result.
		final Object dc = TestHost.script(() -> ScriptInterfaceCGA.derive(m, true, false)).get(0);
		assertTrue(ScriptInterfaceCGA.isStaticModel(dc));
		assertFalse(ScriptInterfaceCGA.isModel(dc));
		assertTrue(ScriptInterfaceCGA.isAutoDerive(m));

		final Set<String> read = PRTCache.getDefault().startCapture();
		final MeshWrapper[] meshes;
		// The finally ends the capture even when getGeometry throws.
		try {
			meshes = CGAUtilities.getGeometry(obj);
		} finally {
			PRTCache.getDefault().endCapture(read);
		}
		// Vertices come back as flat x,y,z triples in file order; faceCounts 3,3 means two
		// triangles, and the zero-based indices resolve -2 and -1 to 2 and 3.
		assertArrayEquals(new float[] { 0, 0, 0, 2, 0, 0, 2, 0, 2, 0, 3, 2 }, meshes[0].vertices);
		assertArrayEquals(new int[] { 3, 3 }, meshes[0].faceCounts);
		assertArrayEquals(new int[] { 0, 1, 2, 0, 2, 3 }, meshes[0].indices);
		// Reading the OBJ also reads its material library and the diffuse texture that library
		// names, so three files are captured.
		assertEquals(Set.of(uri(p, "assets/box.obj"), uri(p, "assets/box.mtl"), uri(p, "assets/wall.png")), read);

		final Set<String> loaded = PRTCache.getDefault().startCapture();
		try {
			CGAUtilities.loadMaterial(p.getFile("assets/box.mtl"));
		} finally {
			PRTCache.getDefault().endCapture(loaded);
		}
		// Loading the MTL alone reads it and its texture but not the OBJ.
		assertEquals(Set.of(uri(p, "assets/box.mtl"), uri(p, "assets/wall.png")), loaded);
	}

	/**
	 * The expected entries use the same form as the captured set: URIs of the project files on
	 * disk.
	 */
	private static String uri(IProject p, String path) {
		return TestHost.file(p, path).toURI().toString();
	}
}
