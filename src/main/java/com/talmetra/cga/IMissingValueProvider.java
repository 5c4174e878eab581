/*
 * Supplies the value to use when one is missing, taking no arguments.
 */
package com.talmetra.cga;

public interface IMissingValueProvider {
	public Object getMissingValue();
}
