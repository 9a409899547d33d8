package com.callalin.core.requestpostman.result;

/**
 * Base of every answer of the account server: an error code (0 is success), its text and detail,
 * and the tag of the request that produced it. Subclasses add a "result" member for the payload.
 */
public class NXToyResult {

    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }

    public NXToyResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }
}
