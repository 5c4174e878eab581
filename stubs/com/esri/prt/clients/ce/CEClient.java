/* Stand-in for the procedural engine's client facade: asset extension lists, rule-file lookup, status codes, rule file
 * information read from a CGB, attribute evaluation (passed values, else literal defaults); no engine caches. Resolve maps of rule packages are
 * read from the package. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.Application;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class CEClient {
	public enum Status {
		STATUS_OK, STATUS_NOT_ALL_IS_GENERATED, STATUS_FILE_NOT_FOUND
	}

	public static final String[] ASSET_GEOMETRY = { "obj", "dae", "fbx", "3ds", "dxf", "kmz", "gltf", "glb" };
	public static final String[] ASSET_MATERIAL = { "mtl" };
	public static final String[] ASSET_PIXMAP = { "jpg", "jpeg", "png", "tif", "tiff", "bmp", "gif", "tga", "exr", "hdr" };
	public static final String[] ASSET_EXTS = Stream.of(ASSET_GEOMETRY, ASSET_MATERIAL, ASSET_PIXMAP).flatMap(Stream::of).toArray(String[]::new);

	/** Nothing is cached here: rule file information is read from the CGB on each call. */
	public static void flushCacheEntry(AbstractCodecInfo.ContentType type, URI uri) {
	}

	public static void flushAllCacheEntries() {
	}

	/** The information a compiled rule file holds; null if it cannot be read. */
	public static RuleFileInfo getRuleFileInfo(URI cgbURI) {
		try {
			return RuleFileInfo.read(cgbURI);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean fileExists) {
		return CEProjectFolders.resolveFile(folder, project, path, fileExists);
	}

	/**
	 * Puts each derivable's attribute values into its map under "style$name" (and "/arrayDimRows/style$name" for arrays
	 * of more rows): the values the context passes on, else the literal defaults; removes the "#EVAL_INVALID#" marker.
	 */
	public static void evalAttrs(IGenerateContext context, Map<String, Object>[] maps) throws Exception {
		final IDerivable[] ds = context.getDerivables();
		for (int i = 0; i < maps.length && i < ds.length; i++) {
			final RuleFile rf = maps[i] == null ? null : context.getRuleFile(ds[i]);
			final RuleFileInfo info = rf == null ? null : context.getRuleFileInfo(rf);
			if (info == null)
				continue;
			final MegaMap mm = new MegaMap();
			context.fillDerivationAttributes(rf, mm, ds[i]);
			mm.close();
			final Map<String, Object> passed = mm.get(0);
			final List<AbstractRuleFileInfo> infos = new ArrayList<>(context.getImports(rf));
			infos.add(0, info);
			for (AbstractRuleFileInfo f : infos)
				for (AbstractRuleFileInfo.CGAEntry e : f.getAttributes()) {
					final Object v = passed.getOrDefault(e.getName(), e.value), rows = passed.get("/arrayDimRows/" + e.getName());
					if (v != null)
						maps[i].put(e.getFQName(), v);
					if (rows instanceof Number n)
						maps[i].put("/arrayDimRows/" + e.getFQName(), n.doubleValue());
				}
			maps[i].remove("#EVAL_INVALID#");
		}
	}

	public static void _relocateRenderHandle(long handle, double dx, double dy, double dz) {
	}

	/**
	 * For a rule package: flat key / URL-encoded URI pairs of its resolve map, each package path p made
	 * "jar:<uri>!/p" (the innermost URI of a nested one); null for other files or without a map.
	 */
	public static String[] createResolveMap(URI uri) throws UnsupportedEncodingException {
		Map<String, String> m = null;
		try {
			if (uri.getPath().endsWith(".rpk"))
				m = Application.readResolveMap(new File(uri));
		} catch (IOException e) {
		}
		if (m == null)
			return null;
		final List<String> r = new ArrayList<>();
		for (Map.Entry<String, String> e : m.entrySet()) {
			final String v = e.getValue();
			final int i = v.lastIndexOf(':', v.indexOf('!') < 0 ? v.length() : v.indexOf('!')) + 1;
			r.add(e.getKey());
			r.add(URLEncoder.encode(v.substring(0, i) + "jar:" + uri + "!/" + v.substring(i), "UTF-8"));
		}
		return r.toArray(new String[0]);
	}
}
