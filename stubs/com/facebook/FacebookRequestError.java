// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError: the error of a Graph request, read from the server's "error" object or the HTTP status.
package com.facebook;

public final class FacebookRequestError {
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Server errors (5xx) are transient, an expired or invalid token (code 190) needs a new sign-in. */
    public Category getCategory() {
        if (errorCode == 190) {
            return Category.LOGIN_RECOVERABLE;
        }
        if (requestStatusCode >= 500) {
            return Category.TRANSIENT;
        }
        return Category.OTHER;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
