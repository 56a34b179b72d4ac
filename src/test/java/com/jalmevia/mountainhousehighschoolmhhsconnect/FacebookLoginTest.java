/*
 * Robolectric tests of Facebook sign-in asked for by the web page: the fblogin: and fbregister:
 * URLs start FacebookActivity for a result, and that result decides what, if anything, the page is
 * told.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.facebook.FacebookActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends AppHarness {

    private Intent signIn(String url) {
        navigate(url);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void theSignedInUsersProfileGoesToTheWebApp() {
        launch();
        Intent signIn = signIn("fblogin:");
        // The expected call below shows the profile rebuilt with the id from user_id first,
        // hometown dropped and the apostrophe backslash-escaped for the quoted JavaScript string,
        // followed by the device id, OS release, model and rooted flag.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("user_id", "1029384756")
                .putExtra("profile", "{\"name\":\"Sam O'Lee\",\"email\":\"sam@school.example\",\"hometown\":\"Tracy\"}"));
        idle();
        assertEquals("javascript:androidLoginViaFacebook('" + ANDROID_ID
                        + "', '{\"id\":\"1029384756\",\"name\":\"Sam O\\'Lee\",\"email\":\"sam@school.example\"}', '"
                        + Build.VERSION.RELEASE + "', '" + Build.MODEL + "', '" + DeviceUtils.isDeviceRooted() + "')",
                shadowOf(engine).getLastLoadedUrl());
    }

    @Test
    public void aCancelledSignInLeavesThePageAlone() {
        launch();
        String page = shadowOf(engine).getLastLoadedUrl();
        // A cancelled result with no data must leave the launch page as the last URL the engine
        // loaded.
        shadowOf(activity).receiveResult(signIn("fbregister:"), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(page, shadowOf(engine).getLastLoadedUrl());
    }
}
