/* Stand-in for the host's row of a rule attribute list: name, type, value per provider. */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;

public interface IAttributeSourceRow {
	String getNameWithPrefix();

	CGABackendInfo.Type getType();

	String getValueString(IAttributeSourceProvider provider);

	void setValue(IAttributeSourceProvider provider, Object value);

	Object getValue(IAttributeSourceProvider provider);

	IAttributeSourceProvider[] filterInput(IAttributeSourceProvider[] input);

	String getNameWithStyle();

	Annotation.FloatRange getAnnotationFloatRange();
}
