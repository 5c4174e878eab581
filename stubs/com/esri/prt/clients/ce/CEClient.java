/* Stand-in for the procedural engine's client facade: asset extension lists, rule-file lookup, status codes. Reading rule
 * file info from a CGB, attribute evaluation, resolve maps and the engine caches are not built in this phase. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.net.URI;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class CEClient {
	public enum Status {
		STATUS_OK, STATUS_NOT_ALL_IS_GENERATED
	}

	public static final String[] ASSET_GEOMETRY = { "obj", "dae", "fbx", "3ds", "dxf", "kmz", "gltf", "glb" };
	public static final String[] ASSET_MATERIAL = { "mtl" };
	public static final String[] ASSET_PIXMAP = { "jpg", "jpeg", "png", "tif", "tiff", "bmp", "gif", "tga", "exr", "hdr" };
	public static final String[] ASSET_EXTS = Stream.of(ASSET_GEOMETRY, ASSET_MATERIAL, ASSET_PIXMAP).flatMap(Stream::of).toArray(String[]::new);

	public static void flushCacheEntry(AbstractCodecInfo.ContentType type, URI uri) {
	}

	public static void flushAllCacheEntries() {
	}

	public static RuleFileInfo getRuleFileInfo(URI cgbURI) {
		return null;
	}

	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean fileExists) {
		return CEProjectFolders.resolveFile(folder, project, path, fileExists);
	}

	public static void evalAttrs(IGenerateContext context, Map<String, Object>[] maps) throws Exception {
	}

	public static void _relocateRenderHandle(long handle, double dx, double dy, double dz) {
	}

	/** Flat key / URL-encoded URI pairs of the files an asset references; null when there are none. */
	public static String[] createResolveMap(URI uri) {
		return null;
	}
}
