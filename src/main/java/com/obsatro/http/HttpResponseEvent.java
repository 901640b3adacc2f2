/*
 * Abstract carrier for one HTTP outcome posted on the EventBus: a ResponseState, the OkHttp
 * Response and the body read eagerly into memory. Its getters fall back to -1, an empty message or
 * null when no response was set.
 */
package com.obsatro.http;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;
import com.obsatro.logger.Logger;

import java.io.IOException;

/**
 * Event to send through EventBus
 * Contains all the information from HTTP callBack onResponse and onFailure
 */
public abstract class HttpResponseEvent {
    /**
     * Null until setResponse succeeds, and null again after a failed read.
     */
    private byte[] mBody;

    public enum ResponseState {
        SUCCESS,
        ERROR,
        FAILED
    }

    private ResponseState mResponseState;
    private Response mResponse;

    public ResponseState getResponseState() {
        return mResponseState;
    }

    public void setResponseState(ResponseState responseState) {
        mResponseState = responseState;
    }

    public Headers getHeaders() {
        // Needs setResponse first; on a FAILED event mResponse is null and this throws.
        return mResponse.headers();
    }

    public void setResponse(Response response) {
        mResponse = response;
        try {
            // bytes() reads the whole body and closes it, so the body cannot be read again through
            // mResponse.
            mBody = response.body().bytes();
        }
        catch (IOException error) {
            Logger.error(getClass().getSimpleName(), "Couldn't get body bytes from response");
            Logger.exception(error);
            mBody = null;
        }
    }

    public String getBodyString() {
        // Decoded with the platform default charset.
        return mBody != null ? new String(mBody) : null;
    }

    public byte[] getBodyBytes() {
        return mBody;
    }

    public int getResponseCode() {
        return mResponse != null ? mResponse.code() : -1;
    }

    public String getResponseMessage() {
        return (mResponse != null) && (mResponse.message() != null)
                ? mResponse.message() : "";
    }

    @Override
    public String toString() {
        // For a 200 OK response with a 5-byte body on a subclass Foo, this builds
        // Foo(state=SUCCESScode=200,msg=OKbodySize=5).
        String responseString = getClass().getSimpleName() + "(state=" + getResponseState();
        if (mResponse != null) {
            responseString += "code=" + getResponseCode() + ",msg=" + getResponseMessage();
        }
        if (mBody != null) {
            responseString += "bodySize=" + mBody.length;
        } else {
            responseString += "noBody";
        }
        responseString += ")";
        return responseString;
    }

    public boolean isSuccessful () {
        // ERROR, FAILED and an unset state all count as unsuccessful.
        return mResponseState == ResponseState.SUCCESS;
    }
}
