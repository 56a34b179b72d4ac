package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK's sign-in screen (a sign-in service, not rebuilt). The sign-in
 * answers its caller with the extra "user_id" and, optionally, "profile" (the user's fields as
 * JSON); Back cancels it.
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Facebook sign-in happens here.");
        setContentView(text);
    }
}
