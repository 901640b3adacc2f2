package com.obsatro.malibu.webservice.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the account service to start a password reset for the account of an e-mail address.
 */
public class MySportsPasswordChangeRequest {

    @SerializedName("email")
    private String mEmail;

    public MySportsPasswordChangeRequest(String email) {
        mEmail = email;
    }

    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.disableHtmlEscaping().create();
        return gson.toJson(this);
    }

    /**
     * Null for a null string, as for a request that was never stored.
     */
    public static MySportsPasswordChangeRequest fromString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, MySportsPasswordChangeRequest.class);
    }
}
