// Stand-in for Fast Android Networking's request error (com.androidnetworking).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;

    public ANError(String errorBody) {
        super(errorBody);
        this.errorBody = errorBody;
    }

    /**
     * The body of a failed answer, or what went wrong when no answer came.
     */
    public String getErrorBody() {
        return errorBody;
    }
}
