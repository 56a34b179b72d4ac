package com.google.android.gms.gcm;

/** Stand-in for Google Cloud Messaging (the push service can't be had here): its token scope. */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
