/*
 * String constants holding icon resource paths under /icons. Engine has a normal and an error
 * icon. Each object kind (shape, dynamic shape, static model) has an SM path and a WD path: SM
 * names scene-editor or plain images, WD names inspector or wide images.
 */
package com.talmetra.cga;

public interface IImageKeys {
	public static final String ENGINE = "/icons/engine.png";
	public static final String ENGINE_ERR = "/icons/engine_err.png";
	
	public static final String SM_SHAPE = "/icons/objects/CE-sceneEditor-shape.svg";
	public static final String WD_SHAPE = "/icons/objects/CE-inspector-shape.svg";
	public static final String SM_DYNAMIC_SHAPE = "/icons/objects/dynamicshape.png";
	public static final String WD_DYNAMIC_SHAPE = "/icons/objects/dynamicshape_wide.png";
	public static final String SM_STATIC_MODEL = "/icons/objects/CE-sceneEditor-model.svg";
	public static final String WD_STATIC_MODEL = "/icons/objects/CE-inspector-model.svg";
	public static final String RPK_64x64 = "/icons/rpk64x64.png";
}
