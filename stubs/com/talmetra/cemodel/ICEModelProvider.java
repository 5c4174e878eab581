/* Stand-in for the host's interface of scene objects that know their scene model. */
package com.talmetra.cemodel;

public interface ICEModelProvider {
	CEModel getModel();
}
