/* Stand-in for the renderer's native picking and snapping queries; handles carry no geometry yet, so nothing is hit. */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.math.Vector3Df;

public class RenderDomain {
	public static int[] getIntersectingShapesInShapePicker(long spHandle, float[] flatFrustum, float[] modelMatrix, boolean surface) {
		return new int[0];
	}

	public static boolean intersectsPRT(long iHandle, C3DIntersectionRaster raster) {
		return false;
	}

	public static boolean intersectsPRT(long iHandle, float[] modelMatrix, boolean surface) {
		return false;
	}

	/** Negative: the ray misses the shape. */
	public static float getDistanceToShapeInShapePicker(long spHandle, int shapeId, float[] origin, float[] dir, float[] normalOut) {
		return -1f;
	}

	/** 0: nothing snapped. */
	public static byte snapPRT(long iHandle, float[] modelMatrix, Vector3Df rayOrigin, Vector3Df rayDir, Vector3Df v, Vector3Df p0, Vector3Df p1, Vector3Df p2) {
		return 0;
	}

	public static float getDistanceToIntersectorGroupPRT(long iHandle, Vector3Df origin, Vector3Df dir, Vector3Df normalOut) {
		return -1f;
	}
}
