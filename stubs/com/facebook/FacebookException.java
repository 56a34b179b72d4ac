package com.facebook;

/** Stand-in for the Facebook SDK: a failed sign-in or request. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
