/*
 * Adapts an OkHttp callback to the EventBus: each outcome fills in the event given at construction
 * with a state and, for a response, the response itself, then posts it on the default bus.
 */
package com.obsatro.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class HttpCallback implements Callback {
    public static final String TAG = "HttpCallback";

    private final HttpResponseEvent mEvent;

    /**
     * To get callback when onResponse has been called
     *
     * @param event event that is filled in and posted on the EventBus
     */
    public HttpCallback(HttpResponseEvent event) {
        mEvent = event;
    }

    @Override
    public void onFailure(Request request, IOException error) {
        Logger.debug(TAG,"onFailure");
        Logger.exception(error);
        // A failure carries no response, so the posted event reports code -1 and no body.
        if (mEvent != null) {
            mEvent.setResponseState(HttpResponseEvent.ResponseState.FAILED);
            EventBus.getDefault().post(mEvent);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        if (mEvent != null) {
            // isSuccessful covers 2xx codes; any other code becomes ERROR, kept apart from a
            // transport FAILED.
            if (response.isSuccessful()) {
                Logger.debug(TAG,"onResponse with success.");
                mEvent.setResponseState(HttpResponseEvent.ResponseState.SUCCESS);
            } else {
                Logger.debug(TAG,"onResponse with !success.");
                mEvent.setResponseState(HttpResponseEvent.ResponseState.ERROR);
            }
            // Reads the body into the event before posting, so subscribers get bytes already read.
            mEvent.setResponse(response);
            EventBus.getDefault().post(mEvent);
        } else {
            Logger.debug(TAG,"onResponse with no event.");
            // With no event to hold it, the body is closed so the connection is released.
            response.body().close();
        }
    }
}
