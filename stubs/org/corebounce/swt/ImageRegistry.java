/* Stand-in for the host's image registry: plug-in images from the bundle entry (Platform.getBundle(id).getEntry(path)),
 * descriptors and images cached. SWT 3.128 cannot rasterize SVG, so an .svg path gives a blank transparent 16x16 image.
 * Images are made on the calling thread's Display; without one (not the UI thread) the answer is null. */
package org.corebounce.swt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public final class ImageRegistry {
	private static final Map<String, ImageDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();
	private static final Map<ImageDescriptor, Image> IMAGES = new ConcurrentHashMap<>();

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		return DESCRIPTORS.computeIfAbsent(pluginId + ':' + path, k -> {
			if (path.endsWith(".svg"))
				return ImageDescriptor.createFromImageDataProvider(zoom -> {
					int s = 16 * zoom / 100;
					ImageData d = new ImageData(s, s, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
					d.alphaData = new byte[s * s];
					return d;
				});
			Bundle b = Platform.getBundle(pluginId);
			return ImageDescriptor.createFromURL(b == null ? null : b.getEntry(path));
		});
	}

	public static Image getPluginImage(String pluginId, String path) {
		return getImageDescriptorImage(getPluginImageDescriptor(pluginId, path));
	}

	public static Image getImageDescriptorImage(ImageDescriptor descriptor) {
		return Display.getCurrent() == null ? null : IMAGES.computeIfAbsent(descriptor, ImageDescriptor::createImage);
	}
}
