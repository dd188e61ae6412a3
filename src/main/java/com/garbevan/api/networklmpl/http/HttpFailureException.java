package com.garbevan.api.networklmpl.http;

public class HttpFailureException extends Exception {

    /** The error's code in the answer, or null. */
    public String code;

    public HttpFailureException(String message) {
        super(message);
    }
}
