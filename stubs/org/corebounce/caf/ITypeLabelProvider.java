/* Stand-in for the host's type label interface: the type name, icon and sort key an object shows in lists. */
package org.corebounce.caf;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface ITypeLabelProvider {
	enum ImageSize {
		SMALL_16x16, LARGE_32x32
	}

	String getTypeLabel();

	Image getTypeImage(ImageSize size);

	float getTypeSortKey();

	ImageDescriptor getImageDescriptor(Object element);
}
