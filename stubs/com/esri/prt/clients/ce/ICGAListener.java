/* Stand-in for the host's listener of derivation results (disposed, derived, reports). */
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.Set;

public interface ICGAListener {
	void disposed(Collection<DerivationContext> dcs);

	void derivedOnSWTThread(Set<DerivationContext> dcs);

	void setReports(Set<DerivationContext> dcs);
}
