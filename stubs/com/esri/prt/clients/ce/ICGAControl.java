/* Stand-in for the host's hook through which the scene model hands itself to the rule-engine control. */
package com.esri.prt.clients.ce;

public interface ICGAControl<T> {
	void setModel(T model);
}
