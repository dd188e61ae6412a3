package com.garbevan.api.networklmpl.http;

public class HttpFailureException extends Exception {

    public HttpFailureException(String message) {
        super(message);
    }
}
