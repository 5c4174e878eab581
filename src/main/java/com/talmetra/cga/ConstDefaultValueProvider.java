/*
 * Returns one fixed object, given at construction, both as the default value for any source
 * provider and as the missing value.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

public class ConstDefaultValueProvider implements IDefaultValueProvider, IMissingValueProvider {
	
	private final Object defaultValue;

	public ConstDefaultValueProvider(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getDefaultValue(IAttributeSourceProvider provider) {
		return defaultValue;
	}

	@Override
	public Object getMissingValue() {
		return defaultValue;
	}

}
