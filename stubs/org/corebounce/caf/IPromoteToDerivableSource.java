/* Stand-in for the host's promotion interface: an object offers the derivable source it stands for. */
package org.corebounce.caf;

public interface IPromoteToDerivableSource {
	Object tryPromoteToDerivableSource();
}
