/*
 * Stand-in for the portal and its signed-in user: a folder on this machine (system property "portal.folder", else a new
 * temporary folder) where an uploaded item is stored as its package file, named by the item's "name" (an update replaces
 * the existing item's file), with its text properties beside it in "<name>.properties". No network.
 */
package com.esri.agol.common;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

public class LocalPortal implements IPortalData, IPortalData.IPortal {
	public final File folder;

	public LocalPortal() throws IOException {
		final String f = System.getProperty("portal.folder");
		folder = f != null ? new File(f) : Files.createTempDirectory("portal").toFile();
	}

	@Override
	public IPortal getPortal() {
		return this;
	}

	@Override
	public Object getUser() {
		return System.getProperty("user.name");
	}

	/** existingItem: a file this portal stored before. Returns after the item is stored. */
	@Override
	public void addOrUpdateItem(Object existingItem, Map<String, Object> props, Object user, IProgressMonitor monitor, File pkg) throws IOException {
		monitor.beginTask(pkg.getName(), (int) pkg.length());
		folder.mkdirs();
		final File item = existingItem instanceof File e ? e : new File(folder, String.valueOf(props.get("name")));
		Files.copy(pkg.toPath(), item.toPath(), StandardCopyOption.REPLACE_EXISTING);
		final Properties p = new Properties();
		props.forEach((k, v) -> {
			if (!k.startsWith("__") && (v instanceof String || v instanceof String[]))
				p.setProperty(k, v instanceof String[] a ? String.join(",", a) : (String) v);
		});
		p.setProperty("owner", String.valueOf(user));
		try (Writer w = Files.newBufferedWriter(new File(folder, item.getName() + ".properties").toPath())) {
			p.store(w, null);
		}
		monitor.worked((int) pkg.length());
	}
}
