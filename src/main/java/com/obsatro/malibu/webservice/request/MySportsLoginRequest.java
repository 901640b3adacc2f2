/*
 * Wraps the login fields (email, password and the remember-me flag) in a Gson-mapped object.
 * toString turns it into the JSON body under the keys email, password and remember_me, and
 * fromString parses such JSON back.
 */
package com.obsatro.malibu.webservice.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class MySportsLoginRequest {
    
    @SerializedName("email")
    private String mEmail;
    @SerializedName("password")
    private String mPassword;
    @SerializedName("remember_me")
    private boolean mRememberMe;

    public MySportsLoginRequest(String email, String password, boolean rememberMe) {
        mEmail = email;
        mPassword = password;
        mRememberMe = rememberMe;
    }
    
    @Override
    public String toString() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.disableHtmlEscaping().create();
        return gson.toJson(this);
    }

    /**
     * A plain Gson is enough here because HTML escaping only affects output; null input yields
     * null, and malformed JSON throws a JsonSyntaxException.
     */
    public static MySportsLoginRequest fromString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, MySportsLoginRequest.class);
    }
}
