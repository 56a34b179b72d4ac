package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the push service's registration (can't be had here): an instance id made once for
 * the app and kept, and tokens made from it for each sender and scope.
 */
public class InstanceID {

    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    /**
     * Built locally; the real call blocks on the network.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        return mId + ":" + scope + ":" + authorizedEntity;
    }
}
