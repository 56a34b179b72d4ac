/*
 * Builds and sends HTTP requests with the Ion library against one base address read from string
 * resources. Each buildAPIRequest overload starts a builder for the endpoint and adds the fixed
 * device parameters plus any caller-supplied ones. It then runs the builder, either handing the
 * string response to a callback or discarding it.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.jalmevia.mountainhousehighschoolmhhsconnect.R;

import java.util.HashMap;
import java.util.Map;

public class IonAPIClient implements APIClient {

    protected final Context mContext;
    protected final String mNetworkId;
    private final String mAPIUri;

    /**
     * The base URI is fixed at construction from apiRoot, apiVersion and apiString joined with
     * slashes plus a trailing slash. Root R, version V and string S give R/V/S/, and endpoint E
     * later becomes R/V/S/E.
     */
    public IonAPIClient(Context context) {
        mContext = context;

        // Network id read once from resources and held for subclasses, since the field is
        // protected.
        mNetworkId = mContext.getResources().getString(R.string.nid);

        String apiRoot = mContext.getResources().getString(R.string.apiRoot);
        String apiVersion = mContext.getResources().getString(R.string.apiVersion);
        String apiString = mContext.getResources().getString(R.string.apiString);
        mAPIUri = apiRoot + "/" + apiVersion + "/" + apiString + "/";
    }

    public void buildAPIRequest(String endpoint, FutureCallback<String> completionHandler) {
        Builders.Any.B builder = startAPIRequest(endpoint);

        builder = addBodyParameters(builder);

        runAPIRequest(builder, completionHandler);
    }

    /**
     * No callback is attached, so the response and any failure go unobserved here.
     */
    public void buildAPIRequest(String endpoint, HashMap<String, String> bodyParameters) {
        Builders.Any.B builder = startAPIRequest(endpoint);

        builder = addBodyParameters(builder, bodyParameters);

        runAPIRequest(builder);
    }

    public void buildAPIRequest(String endpoint, HashMap<String, String> bodyParameters, FutureCallback<String>completionHandler) {
        Builders.Any.B builder = startAPIRequest(endpoint);

        builder = addBodyParameters(builder, bodyParameters);

        runAPIRequest(builder, completionHandler);
    }

    private Builders.Any.B startAPIRequest(String uri) {
        return Ion.with(mContext)
                .load(buildAPIUrl(uri));
    }

    private String buildAPIUrl(String uri) {
        return mAPIUri + uri;
    }

    /**
     * Adds platform, OS release and the device's ANDROID_ID to the request body.
     */
    private Builders.Any.B addBodyParameters(Builders.Any.B builder) {
        builder.setBodyParameter("platform", "Android");
        builder.setBodyParameter("version", Build.VERSION.RELEASE);
        builder.setBodyParameter("uuid", Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        return builder;
    }

    /**
     * additionalBodyParameters must be non-null, since the loop reads its entry set. Its entries
     * are set after the three device parameters.
     */
    private Builders.Any.B addBodyParameters(Builders.Any.B builder, HashMap<String, String> additionalBodyParameters) {
        builder.setBodyParameter("platform", "Android");
        builder.setBodyParameter("version", Build.VERSION.RELEASE);
        builder.setBodyParameter("uuid", Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        for (Map.Entry<String, String> entry : additionalBodyParameters.entrySet()) {
            builder.setBodyParameter(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    @Override
    public void runAPIRequest(Builders.Any.B builder) {
        builder.asString();
    }

    /**
     * asString starts the request, and the callback later receives either the body string or the
     * exception.
     */
    private void runAPIRequest(Builders.Any.B builder, FutureCallback<String> completionHandler) {
        builder.asString()
                .setCallback(completionHandler);
    }
}
