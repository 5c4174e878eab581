/*
 * Builds the path map written into a rule package: each key is a workspace path as rules may
 * reference it, and each value is where that file lives inside the package. put(IFile) records the
 * file itself and then, for file types that allow it, every embedded resource the CE client
 * reports, keyed under the file's own path. Files in the rule file's project map to
 * project-relative locations, all others to a ".ws" prefixed location, and every key and value
 * passes through the overridden put, which turns backslashes into forward slashes.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.WSResolveMap;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

public class RPKResolveMap extends HashMap<String, String>
{
	private static final long serialVersionUID = -513401214681871081L;
	private static final String WS_NAME = ".ws";

	private XFile cgaFile;

	public RPKResolveMap(XFile cgaFile)
	{
		this.cgaFile = cgaFile;
	}

	/**
	 * Gets the path of the specified file relative to its location in the rule package.
	 *
	 * @param file the file whose location to query
	 */
	public String getPathInRpk(IResource file)
	{
		// Files in the rule file's project keep their project-relative path. All others go under
		// ".ws" plus their full path, e.g. /Other/assets/a.obj becomes .ws/Other/assets/a.obj,
		// with forward slashes as put stores them.
		if (haveSameProject(file, cgaFile))
			return file.getProjectRelativePath().toString();

		return WS_NAME + file.getFullPath().toString();
	}

	public void put(IFile file)
	{
		put(file, null, null);
		putEmbeddedResources(file);
	}

	private void putEmbeddedResources(IFile file)
	{
		if (WSResolveMap.allowRecursiveResolve(file.getName()))
		{
			try
			{
				String locationUri = file.getLocationURI().toASCIIString();
				// The client returns a flat array of pairs: even indexes hold the embedded key,
				// odd ones the URL-encoded URI it resolves to, which is decoded before being
				// parsed as a JarURI.
				String[] resolveMap = CEClient.createResolveMap(new URI(locationUri));

				if (resolveMap != null)
				{
					for (int i = 0; i < resolveMap.length; i += 2)
					{
						String resolvedKey = resolveMap[i];

						String decodedUri = URLDecoder.decode(resolveMap[i + 1], StandardCharsets.UTF_8.name());
						JarURI resolvedUri = new JarURI(decodedUri);

						put(file, resolvedKey, resolvedUri);
					}
				}
			}
			catch (URISyntaxException | UnsupportedEncodingException e)
			{
				// embedded resources are skipped if they cannot be resolved
			}
		}
	}

	private void put(IFile file, String embeddedKey, JarURI resolvedUri)
	{
		String fileFullPath = file.getFullPath().toString();

		// Same-project files get two entries, the project-relative path and the full path, so
		// either spelling resolves; CGB files get only the project-relative key.
		if (haveSameProject(file, cgaFile))
		{
			String key = file.getProjectRelativePath().toString();
			String secondaryKey = fileFullPath;
			JarURI value = new JarURI(null, file.getProjectRelativePath().toString(), null, null, null);

			if (embeddedKey != null && resolvedUri != null)
			{
				// For an embedded resource the keys are nested under the containing file, e.g. key
				// mat/a.png in assets/m.obj becomes assets/m.obj/mat/a.png, and the file's own
				// package location replaces the innermost URI of the resolved value.
				key = anchorEmbeddedKey(key, embeddedKey);
				secondaryKey = anchorEmbeddedKey(secondaryKey, embeddedKey);
				value = resolvedUri.replaceInnermostURIWith(value);
			}

			put(key, value.toString());

			if (!"cgb".equals(file.getFileExtension()))
				put(secondaryKey, value.toString());
		}
		else
		{
			String key = fileFullPath;
			JarURI value = new JarURI(null, WS_NAME + fileFullPath, null, null, null);

			if (embeddedKey != null && resolvedUri != null)
			{
				key = anchorEmbeddedKey(fileFullPath, embeddedKey);
				value = resolvedUri.replaceInnermostURIWith(value);
			}

			assert !"cgb".equals(file.getFileExtension());

			put(key, value.toString());
		}
	}

	private static String anchorEmbeddedKey(String filePath, String key)
	{
		return filePath + '/' + key;
	}

	private static boolean haveSameProject(IResource p1, XFile p2)
	{
		return p1.getProject().equals(p2.getProject());
	}

	@Override
	public String put(String key, String value)
	{
		return super.put(key.replace('\\', '/'), value.replace('\\', '/'));
	}
}
