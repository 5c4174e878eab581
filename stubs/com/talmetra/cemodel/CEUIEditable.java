/* Stand-in for the host's base class of editable scene objects (here: the plug-in's derived shapes). */
package com.talmetra.cemodel;

public abstract class CEUIEditable implements ICEModelProvider {
}
