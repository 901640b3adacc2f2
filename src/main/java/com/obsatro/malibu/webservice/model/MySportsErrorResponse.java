package com.obsatro.malibu.webservice.model;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON entity with error code and it details when the communication with the MySports cloud has been unsuccessful
 */
public class MySportsErrorResponse {

    /**
     * Same adapter as ErrorDetail, so an unknown top-level code also becomes ERROR_UNKNOWN instead
     * of failing the parse.
     */
    @JsonAdapter(ErrorDetail.ErrorCodeTypeAdapted.class)
    @SerializedName("code")
    ErrorDetail.ErrorCode mErrorCode;

    /**
     * Gson leaves this null when the response has no "details" key. Callers must handle a null
     * list as well as an empty one.
     */
    @SerializedName("details")
    List<ErrorDetail> mDetails;

    /**
     * Default constructor
     *
     * @param errorCode error code parsed to a safe value or unknown
     * @param details   inner list of details
     */
    public MySportsErrorResponse(ErrorDetail.ErrorCode errorCode, List<ErrorDetail> details) {
        mErrorCode = errorCode;
        mDetails = details;
    }

    public void setErrorCode(ErrorDetail.ErrorCode errorCode) {
        this.mErrorCode = errorCode;
    }

    public ErrorDetail.ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setDetails(List<ErrorDetail> details) {
        mDetails = details;
    }

    /**
     * Gets the detailed error response sent from the server formatted as a list of errors.
     * Each error is defined by an error key (a text string) and a code. The details of these
     * error description are contained in the class ErrorDetail
     *
     * @return List of ErrorDetail
     */
    public List<ErrorDetail> getDetails() {
        // Returns the stored list itself, so changes by the caller change this response.
        return mDetails;
    }

    @Override
    public String toString() {
        // Codes are written back as their server text through the field adapter.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
