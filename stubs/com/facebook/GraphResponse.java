package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK: a graph request's answer. */
public class GraphResponse {

    private final String mRawResponse;
    private final JSONObject mJSONObject;

    GraphResponse(String rawResponse, JSONObject jsonObject) {
        mRawResponse = rawResponse;
        mJSONObject = jsonObject;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
