/* Stand-in for the procedural engine's read-back mesh: positions (x,y,z per vertex), the vertex count of each face and
 * the faces' vertex indices. The engine reads them from Wavefront .obj assets (readOBJ) and loads .mtl material libraries
 * with their texture maps (readMTL); every file read is reported to PRTCache. */
package com.esri.prt.clients.ce;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.corebounce.collections.IntList;

public class MeshWrapper {
	public final float[] vertices;
	public final int[] faceCounts, indices;

	MeshWrapper(float[] vertices, int[] faceCounts, int[] indices) {
		this.vertices = vertices;
		this.faceCounts = faceCounts;
		this.indices = indices;
	}

	/** Positions from "v", faces from "f" (1-based or negative relative indices, "v/vt/vn" allowed), materials from "mtllib". */
	static MeshWrapper readOBJ(File f) throws IOException {
		PRTCache.getDefault().read(f);
		float[] v = new float[0];
		int nv = 0;
		final IntList counts = new IntList(), idx = new IntList();
		for (String line : Files.readAllLines(f.toPath())) {
			final String[] t = line.trim().split("\\s+");
			if (t[0].equals("v")) {
				if (3 * nv + 3 > v.length)
					v = Arrays.copyOf(v, 2 * v.length + 3);
				for (int i = 1; i <= 3; i++)
					v[3 * nv + i - 1] = Float.parseFloat(t[i]);
				nv++;
			} else if (t[0].equals("f")) {
				counts.add(t.length - 1);
				for (int i = 1; i < t.length; i++) {
					final int k = Integer.parseInt(t[i].split("/")[0]);
					idx.add(k < 0 ? nv + k : k - 1);
				}
			} else if (t[0].equals("mtllib"))
				for (int i = 1; i < t.length; i++)
					readMTL(new File(f.getParentFile(), t[i]));
		}
		counts.trimToSize();
		idx.trimToSize();
		return new MeshWrapper(Arrays.copyOf(v, 3 * nv), counts._getArray(), idx._getArray());
	}

	/** Loads a material library (if it exists) and the texture maps it names. */
	static void readMTL(File f) throws IOException {
		if (!f.isFile())
			return;
		PRTCache.getDefault().read(f);
		for (String line : Files.readAllLines(f.toPath())) {
			final String[] t = line.trim().split("\\s+");
			final File map = new File(f.getParentFile(), t[t.length - 1]);
			if ((t[0].startsWith("map_") || t[0].equals("bump") || t[0].equals("norm")) && map.isFile())
				PRTCache.getDefault().read(map);
		}
	}
}
