/* Stand-in for the host's layer attribute function: the rule attributes a layer (e.g. a map layer) supplies to the shapes. */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;

public interface IFunctionAttribute {
	/** The layer's value of the attribute for the object, or null. */
	Object getAttribute(String name, CGABackendInfo.Type type, IAttributeSourceProvider provider);

	String[] getAttributeNames(CGABackendInfo.Type type);

	boolean preferLayerAttributeConnections();
}
