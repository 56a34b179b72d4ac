package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's graph requests (a sign-in service, not rebuilt): a request for
 * "/<user id>" answers, on the main thread, with what the sign-in told of that user.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, String> sProfiles = new HashMap<>();

    private final String mGraphPath;
    private final Callback mCallback;
    private Bundle mParameters;

    /**
     * The access token and HTTP method are ignored here, whereas the SDK sends them with the
     * request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters;
        mCallback = callback;
    }

    public static void rememberUser(String userId, String profile) {
        sProfiles.put(userId, profile == null ? "{}" : profile);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers from profiles given to rememberUser, with no network call, unlike the SDK, which
     * sends the request to the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(execute());
            }
        });
    }

    private GraphResponse execute() {
        String userId = mGraphPath.replaceFirst("^/", "");
        try {
            if (!sProfiles.containsKey(userId)) {
                return new GraphResponse(new JSONObject().put("error", "Unknown path " + mGraphPath).toString(), null);
            }
            JSONObject known = new JSONObject(sProfiles.get(userId)).put("id", userId);
            JSONObject answer = new JSONObject();
            String fields = mParameters == null ? null : mParameters.getString("fields");
            for (String field : fields == null ? new String[]{"id"} : fields.split(",")) {
                if (known.has(field)) {
                    answer.put(field, known.get(field));
                }
            }
            return new GraphResponse(answer.toString(), answer);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
