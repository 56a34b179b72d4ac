package com.facebook;

/** Stand-in for the Facebook SDK: the signed-in user's token. */
public class AccessToken {

    private static AccessToken sCurrent;

    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Kept only in memory here, unlike the SDK, which also caches the token and broadcasts the
     * change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getUserId() {
        return mUserId;
    }
}
