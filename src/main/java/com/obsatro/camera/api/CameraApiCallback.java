package com.obsatro.camera.api;

/**
 * Receives the outcome of one camera request: success with the reply, error with the HTTP status
 * of a non-2xx reply, or failure when no reply arrived.
 */
public interface CameraApiCallback<T> {

    void success(T t);

    void error(int statusCode);

    void failure(Throwable t);
}
