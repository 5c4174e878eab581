package com.talmetra.cga;

/**
 * these are nodes in the scene editor that point to shapes with e.g. geometry images
 */
public interface IShapeSourceProvider {
	/**
	 * Each provider reports the prefix of its shape sources.
	 */
	public String getShapeSourcePrefix();
}
