package com.obsatro.camera.video;

/**
 * Interface that allows drawing on the surface
 *
 */
public interface VideoSurface {

	/**
	 * Hands a bitmap holder to the surface for a later draw pass.
	 */
	public abstract void queueBitmapDrawObject(BitmapDrawObject drawObject);

	public abstract void stop();

	public abstract void startDrawing();

	public abstract void stopDrawing();

}
