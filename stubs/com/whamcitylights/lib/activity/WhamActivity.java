package com.whamcitylights.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the Wham City Lights SDK's light show screen: a plain screen in its place. */
public class WhamActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("The light show plays here.");
        setContentView(text);
    }
}
