/*
 * Stand-in for the manager's generated REST client error, which can't be had here. The code is
 * the HTTP status of a non-2xx answer, 0 when no answer came.
 */
package com.mileren.rest.client.java.invoker;

public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
