/*
 * Checked exception reporting a camera file type code that is not recognised.
 */
package com.obsatro.camera.api.download.exception;

public class UnknownCameraFileTypeException extends Exception {

	private static final long serialVersionUID = -2003817280168183922L;
	
    public UnknownCameraFileTypeException(int cameraFileType) {
        // Appends the raw code to the message, so 7 yields "Unknown camera file type: 7".
        super("Unknown camera file type: " + cameraFileType);
    }
}
