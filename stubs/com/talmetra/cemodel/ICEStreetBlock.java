/* Stand-in for the host's street-block shape type (marker; this host has no street networks). */
package com.talmetra.cemodel;

public interface ICEStreetBlock {
}
