/*
 * Wraps a user, a password and a signed URL into the JSON body for registration, under the keys
 * user, password and signed_url. toString and fromString build identical Gson settings, so text
 * written by one parses back with the other.
 */
package com.obsatro.malibu.webservice.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.obsatro.malibu.webservice.model.User;

public class MySportsUserRegisterRequest{

	@SerializedName("user")
	User mUser;
	@SerializedName("password")
	String mPassword;
	@SerializedName("signed_url")
	String mSignedUrl;

	public MySportsUserRegisterRequest(User user, String password, String signedUrl) {
		mUser = user;
		mPassword = password;
		mSignedUrl = signedUrl;
	}

	@Override
	public String toString() {
		GsonBuilder builder = new GsonBuilder();
		// Any java.util.Date reached through the user is written as a date only: 5 March 1990
		// becomes "1990-03-05" and its time of day is dropped.
		builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
		Gson gson = builder.create();
		return gson.toJson(this);
	}

	public static MySportsUserRegisterRequest fromString(String jsonString) {
		GsonBuilder builder = new GsonBuilder();
		// Parsing must use the same date pattern as toString, or a "1990-03-05" value would fail
		// to parse back into a Date.
		builder.setDateFormat("yyyy-MM-dd").disableHtmlEscaping();
		Gson gson = builder.create();
		return gson.fromJson(jsonString, MySportsUserRegisterRequest.class);
	}

}
