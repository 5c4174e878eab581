/* Stand-in for the 3D library's geometry data: keeps the vertex attribute, index, face and material arrays it is given. */
package org.corebounce.lib3d2.buffers;

public class C3DGeometryData<M> {
	private final float[][] vertexAttr;
	private final int[][] indices, faces;
	private final M[] materials;

	public C3DGeometryData(float[][] vertexAttr, int[][] indices, int[][] faces, M[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	public int[][] getIndices() {
		return indices;
	}

	public int[][] getFaces() {
		return faces;
	}

	public M[] getMaterials() {
		return materials;
	}
}
