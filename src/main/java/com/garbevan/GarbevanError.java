/*
 * Error value handed to listeners: a code and a message, plus an optional URI that callers fill in
 * afterwards, as the maintenance failure does.
 */
package com.garbevan;

import java.net.URI;

public class GarbevanError {

    public String code;
    public String message;
    public URI uri;

    public GarbevanError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static GarbevanError getNotLoggedInError() {
        return new GarbevanError("not_signed_in", "The user is not logged in.");
    }

    @Override
    public String toString() {
        return "GarbevanError(code=" + code + ", message=" + message + ", uri=" + uri + ")";
    }
}
