/*
 * Checked exception with a fixed message reporting that storage lacks the space to save data.
 */
package com.obsatro.camera.api.download.exception;

public class NotEnoughStorageSpaceException extends Exception {

	private static final long serialVersionUID = -3208535645900698533L;
	
    public NotEnoughStorageSpaceException() {
        super("Not enough space on storage. Unable to save the data.");
    }
}
