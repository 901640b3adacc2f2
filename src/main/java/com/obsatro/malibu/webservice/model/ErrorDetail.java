package com.obsatro.malibu.webservice.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * JSON entity with error code and it detail for problem when using the service.
 *
 * @see MySportsErrorResponse#getDetails() to get the error details of an error response.
 */
public class ErrorDetail {
    /**
     * Enumeration with available error types coming in the error response and its details.
     *
     * @see MySportsErrorResponse
     */
    public enum ErrorCode {
        /**
         * Each code must match the server text exactly. read compares with case-sensitive equals,
         * so any other spelling becomes ERROR_UNKNOWN.
         */
        ERROR_INVALID_REQUEST("MAE400000"),
        ERROR_MISSING_FIELD("MAE400100"),
        ERROR_WRONG_PASSWORD("MAE400200"),
        ERROR_EMAIL_EXISTS("MAE400300"),
        ERROR_ALREADY_LOGGED_IN_TO_ANOTHER_ACCOUNT("MAE400400"),
        /**
         * Fallback for any code not listed above. Its own text, "UNKNOWN", also maps back to it.
         */
        ERROR_UNKNOWN("UNKNOWN");

        private String mCode;

        ErrorCode(final String code) {
            mCode = code;
        }

        /**
         * provides the text code identifying the error
         * @return error code as text string
         */
        public String getCode() {
            return mCode;
        }
    }

    /**
     * Inner class for serializing and deserializing the errorCode enumeration; unknown codes map to ERROR_UNKNOWN.
     */
    static class ErrorCodeTypeAdapted extends TypeAdapter<ErrorCode> {
        @Override
        public void write(JsonWriter out, ErrorCode errorCode) throws IOException {
            if (errorCode != null) {
                // The wire value is the server code text, never the enum constant name.
                out.value(errorCode.getCode());
            } else {
                out.nullValue();
            }
        }

        @Override
        public ErrorCode read(JsonReader in) throws IOException {
            // A JSON number is also read as its text here, so a numeric code is matched like a
            // string.
            String errorString = in.nextString();
            for (ErrorCode value : ErrorCode.values()) {
                if (value.getCode().equals(errorString)) {
                    return value;
                }
            }
            // read never returns null for a string or number token. Unmatched codes collapse to
            // this value, so the server text is lost.
            return ErrorCode.ERROR_UNKNOWN;
        }
    }

    @SerializedName("key")
    private String mKey;
    /**
     * Attaching the adapter to the field makes only this field and the matching field in
     * MySportsErrorResponse use the code-text mapping.
     */
    @JsonAdapter(ErrorCodeTypeAdapted.class)
    @SerializedName("code")
    private ErrorCode mErrorCode;

    /**
     * Constructor
     *
     * @param key      the key describing the class of error
     * @param errorCode the value parsed into an error code
     */
    public ErrorDetail(String key, ErrorCode errorCode) {
        mKey = key;
        mErrorCode = errorCode;
    }

    /**
     * Set the key describing the class of error
     *
     * @param key key as string
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * provides the key describing the class of error
     *
     * @return key as string
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Sets the value parsed into an error code
     *
     * @param error error code
     */
    public void setErrorCode(ErrorCode error) {
        mErrorCode = error;
    }

    /**
     * provides the value parsed into an error code
     *
     * @return error code
     */
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }
}
