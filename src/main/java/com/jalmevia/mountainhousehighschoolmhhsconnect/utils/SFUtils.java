/*
 * Static Android helpers for loading a JSON asset, converting dp and sp sizes to pixels, and
 * loading images with Picasso. For images it first chooses between a bundled drawable and the
 * remote address. It then applies an optional placeholder and a reduced size before loading into
 * the view.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.jalmevia.mountainhousehighschoolmhhsconnect.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SFUtils {
    /**
     * Returns null when the asset cannot be opened or read, while malformed JSON surfaces as
     * JSONException. Bytes are decoded as UTF-8.
     */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) throws JSONException {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            if (buffer != null) {
                json = new String(buffer, "UTF-8");

                return new JSONObject(json);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Converts dp to pixels with the system display metrics. The int cast truncates, so 3 dp at
     * density 1.33 gives 3.99 and then 3.
     */
    public static int getDensityPixels(int pixelSize, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelSize, Resources.getSystem().getDisplayMetrics());
    }

    public static float getDensityPixels(float pixelSize, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelSize, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Uses the sp unit, which follows the user's font scale as well as screen density.
     */
    public static float getScalarPixels(float pixelSize, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pixelSize, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * With a null URL only the default image is shown, and only when defaultImage is not -1. A
     * width or height of -1 skips resizing. Otherwise both are divided by downSamplingRatio, so
     * 400 by 300 with ratio 2 becomes 200 by 150.
     */
    public static void loadRemoteImage(Context context, URL remoteURL, ImageView imageView, int defaultImage, boolean isPreloaded, int width, int height, int downSamplingRatio) {
        if (remoteURL == null) {
            if (defaultImage != -1) {
                imageView.setImageResource(defaultImage);
            }
        } else {
            String graphicName = remoteURL.toString();
            int graphicID = 0;

            // Preloaded images are bundled as drawables named after the URL's last path segment
            if (isPreloaded) {
                if(graphicName.contains("/")) {
                    String[] splitString = graphicName.split("/");
                    String graphicID_URL = splitString[(splitString.length - 1)];

                    if(graphicID_URL.contains(".")) {
                        // For example, a URL ending in Logo.PNG gives the stem Logo, which is
                        // looked up as drawable logo. A segment without a dot is looked up
                        // unchanged.
                        String cleanedGraphicID = graphicID_URL.substring(0, graphicID_URL.lastIndexOf('.'));

                        graphicID = getResId(cleanedGraphicID.toLowerCase(), R.drawable.class);
                    } else {
                        graphicID = getResId(graphicID_URL, R.drawable.class);
                    }
                }
            }

            RequestCreator requestCreator;

            Picasso imageLoader = Picasso.with(context);
            // getResId yields -1 for an unknown name, and graphicID stays 0 when the image is not
            // preloaded, so both cases load the URL string.
            if (graphicID > 0) {
                requestCreator = imageLoader.load(graphicID);
            } else {
                requestCreator = imageLoader.load(graphicName);
            }

            if (defaultImage > -1) {
                requestCreator = requestCreator.placeholder(defaultImage);
            }

            if (width > -1 && height > -1) {
                requestCreator = requestCreator.resize(width / downSamplingRatio, height / downSamplingRatio);
            }

            requestCreator.into(imageView);
        }
    }

    /**
     * Loads at full size, because the -1 width, height and ratio skip the resize step.
     */
    public static void loadRemoteImage(Context context, URL remoteURL, ImageView imageView, int defaultImage, boolean isPreloaded) {
        loadRemoteImage(context, remoteURL, imageView, defaultImage, isPreloaded, -1, -1, -1);
    }

    public static void loadRemoteImage(Context context, URL remoteURL, ImageView imageView, boolean isPreloaded) {
        loadRemoteImage(context, remoteURL, imageView, -1, isPreloaded, -1, -1, -1);
    }

    /**
     * Reads the static int field with this name from the given R class by reflection. Any failure,
     * such as a missing field, prints the trace and gives -1.
     */
    private static int getResId(String variableName, Class<?> c) {
        int id;

        try {
            Field idField = c.getDeclaredField(variableName);

            id = idField.getInt(idField);
        } catch (Exception e) {
            id = -1;

            e.printStackTrace();
        }
        return id;
    }
}
