package com.squareup.okhttp;

/**
 * Lives in the okhttp package to read the package-private original request of a Call.
 */
public class CallAccessor {
    /**
     * Moving this class out of com.squareup.okhttp breaks access to originalRequest.
     */
    public static Request getOriginalRequest(Call c){
        return c.originalRequest;
    }
}
