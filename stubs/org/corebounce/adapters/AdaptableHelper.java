/* Stand-in for the host's adaptable base class: answers getAdapter with itself or through the platform adapter manager. */
package org.corebounce.adapters;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public class AdaptableHelper implements IAdaptable {
	@Override
	public <T> T getAdapter(Class<T> type) {
		return type.isInstance(this) ? type.cast(this) : Platform.getAdapterManager().getAdapter(this, type);
	}
}
