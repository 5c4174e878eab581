/* Stand-in for the host's marker of objects that a scene layer holds (shapes, graph items, sublayers). */
package com.talmetra.cemodel;

public interface ICELayerObject {
}
