/* Stand-in for the host's marker type of objects that carry rule attributes (shapes, derivables, sources). */
package com.esri.prt.clients.ce;

public interface IAttributeObject {
}
