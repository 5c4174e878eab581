/*
 * Supplies a default value for an attribute source. It also offers shared constant providers
 * wrapping Boolean.FALSE, Boolean.TRUE and NumberUtilities.D0.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

import org.corebounce.util.NumberUtilities;

public interface IDefaultValueProvider {
	public Object getDefaultValue(IAttributeSourceProvider attr);

	public static final ConstDefaultValueProvider FALSE = new ConstDefaultValueProvider(Boolean.FALSE);
	public static final ConstDefaultValueProvider TRUE = new ConstDefaultValueProvider(Boolean.TRUE);
	public static final ConstDefaultValueProvider D0 = new ConstDefaultValueProvider(NumberUtilities.D0);
	
}
