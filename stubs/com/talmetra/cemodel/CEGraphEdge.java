/* Stand-in for the host's street-graph edge type (marker; this host has no street networks). */
package com.talmetra.cemodel;

public interface CEGraphEdge {
}
