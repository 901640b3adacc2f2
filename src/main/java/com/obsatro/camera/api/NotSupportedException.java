package com.obsatro.camera.api;

/**
 * Thrown when the connected camera, or its API revision, does not offer a feature or a value.
 * Commands turn it into an event with state NOT_SUPPORTED and code -1.
 */
public class NotSupportedException extends Exception {

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }
}
