/*
 * Empty marker interface that declares no methods or constants.
 */
package com.talmetra.cga;

public interface IAssignRulesToSourceMarker {
}
