/*
 * Robolectric tests of MainActivity as host of the web app: how it builds the start URL, replaces
 * a failed page, turns the page's custom URL schemes into intents, stored values, permission
 * requests and JavaScript callbacks, and answers the WebChromeClient's dialogs, file chooser and
 * the back key. Each test builds the activity with create or launch and then feeds URLs through
 * navigate, whose returned string is compared with the answer the page should get. Most answers
 * are read from the shadow engine's last loaded URL, so each check has to come before anything
 * else loads.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.jalmevia.mountainhousehighschoolmhhsconnect.activity.SFMakerActivity;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.DeviceUtils;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.whamcitylights.lib.activity.WhamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void startLoadsTheWebAppWithTheDeviceFieldsAndHidesTheStartUpViewWhenLoaded() throws Exception {
        create();
        // Model and architecture are URL-encoded because they may hold spaces; firstLoad is true
        // for the first create and false for the second, so the flag outlives the activity.
        String expected = "http://127.0.0.1:8765/app/index.html?uuid=" + ANDROID_ID + "&platform=Android"
                + "&platformVersion=" + Build.VERSION.RELEASE
                + "&phoneModel=" + URLEncoder.encode(DeviceUtils.getDeviceName(), "UTF-8")
                + "&architecture=" + URLEncoder.encode(System.getProperty("os.arch"), "UTF-8")
                + "&isJailbroken=" + DeviceUtils.isDeviceRooted() + "&firstLoad=";
        assertEquals(expected + "true", shadowOf(engine).getLastLoadedUrl());

        View startUp = activity.findViewById(R.id.imagebutton);
        assertEquals(View.VISIBLE, startUp.getVisibility());
        // Robolectric's web view never finishes a load by itself, so the test calls onPageFinished
        // directly; that call is what hides the start-up view.
        shadowOf(engine).getWebViewClient().onPageFinished(engine, expected + "true");
        assertEquals(View.GONE, startUp.getVisibility());

        create();
        assertEquals(expected + "false", shadowOf(engine).getLastLoadedUrl());
    }

    @Test
    public void aPageErrorShowsTheNoNetworkPage() throws Exception {
        create();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; this error swaps in the bundled nonetwork page.
        shadowOf(engine).getWebViewClient().onReceivedError(engine, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:8765/app/index.html");
        assertEquals("file:///android_asset/nonetwork.htm", shadowOf(engine).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole asset as one token, which must contain
        // the restartapp: link that reloads the web app.
        assertTrue(new Scanner(app.getAssets().open("nonetwork.htm")).useDelimiter("\\A").next().contains("restartapp:"));
    }

    @Test
    public void phoneMailMapAndCalendarLinksStartTheirApps() {
        // The shadow keeps started intents in order and each getNextStartedActivity takes one, so
        // the checks follow the navigate calls one to one.
        ShadowActivity shadow = shadowOf(launch());
        navigate("tel:5551234");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        navigate("mailto:office@school.example");
        assertEquals("mailto:office@school.example", shadow.getNextStartedActivity().getDataString());

        // Segments are latitude, longitude and label; the label goes in parentheses after the
        // point repeated in the query.
        navigate("map:/37.78/-121.54/Gym");
        assertEquals("geo:37.78,-121.54?q=37.78,-121.54(Gym)", shadow.getNextStartedActivity().getDataString());

        // Segments are title, subtitle, description, location, start and end; title and subtitle
        // are joined with " - " and seconds become milliseconds, so 1700000000 turns into
        // 1700000000000.
        navigate("addtocalendar:/Game%20Night/Home/Bring%20a%20friend/Main%20Gym/1700000000/1700003600");
        Intent event = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Game Night - Home", event.getStringExtra("title"));
        assertEquals("Bring a friend", event.getStringExtra("description"));
        assertEquals("Main Gym", event.getStringExtra("eventLocation"));
        assertEquals(1700000000000L, event.getLongExtra("beginTime", 0));
        assertEquals(1700003600000L, event.getLongExtra("endTime", 0));
    }

    @Test
    public void cookiesAreStoredAndAllStringsAreAnsweredBack() throws Exception {
        launch();
        navigate("setcookie:/team/Mustangs");
        // The object mixes a string and a number; only two keys come back, so the numeric count is
        // not kept.
        navigate("sendallcookies:/{\"grade\":\"10\",\"count\":5}");
        String answer = navigate("getallcookies:");

        assertTrue(answer.startsWith("javascript:androidGetCookieCallback('"));
        // The callback wraps the JSON in a JavaScript string argument, so the object is cut out
        // from the first { to the last }.
        JSONObject cookies = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals(2, cookies.length());
        assertEquals("Mustangs", cookies.getString("team"));
        assertEquals("10", cookies.getString("grade"));
    }

    @Test
    public void restartReloadsTheWebAppAndTheLightShowOpensAndReturns() {
        launch();
        assertTrue(navigate("restartapp:").matches("http://127.0.0.1:8765/app/index.html\\?.*&firstLoad=false"));

        navigate("startwhamcity:");
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhamActivity.class.getName(), show.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the light show is built from the
        // captured intent; back must finish it to return to the web app.
        WhamActivity wham = Robolectric.buildActivity(WhamActivity.class, show).setup().get();
        wham.onBackPressed();
        assertTrue(wham.isFinishing());

        // Pausing and resuming the host is passed on to the page through onAndroidResume.
        controller.pause().resume();
        assertEquals("javascript:onAndroidResume()", shadowOf(engine).getLastLoadedUrl());
    }

    @Test
    public void permissionChecksAskAndTheAnswersAreHandled() throws Exception {
        launch();
        navigate("checklocationpermissions:");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // A denial only shows a toast; the grant below must then start scanning, which the
        // bmessage report for bid 3 proves.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sorry, location services are necessary for full functionality.", ShadowToast.getTextOfLatestToast());
        long now = System.currentTimeMillis() / 1000;
        UUID beacon = UUID.randomUUID();
        // The window spans a minute each side of now, so the message is live when the beacon comes
        // into range.
        navigate("addbeacon:/" + beacon + "/1/2/3/Hello/" + (now - 60) + "/" + (now + 60) + "/-1/5");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ProximityManager.beaconInRange(beacon);
        ProximityManager.beaconOutOfRange(beacon);
        assertEquals("Hello", awaitReport("bmessage.php", "b", "3").fields.get("bmsg"));

        navigate("checkreadstoragepermissions:");
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:synthesizeFanCamClick()", shadowOf(engine).getLastLoadedUrl());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Loading a blank page first makes sure the answer comes from this call and not from the
        // grant handled above.
        engine.loadUrl("about:blank");
        // With the permission already held, the check answers at once with the same click call.
        assertEquals("javascript:synthesizeFanCamClick()", navigate("checkreadstoragepermissions:"));
    }

    @Test
    public void theBeaconSwitchIsReadAndStored() {
        launch();
        // The switch reads true until stored otherwise; the second argument comes back empty in
        // both cases.
        assertEquals("javascript:setCanUseBeaconToggle('true', '')", navigate("getbeacontog:"));
        navigate("updatecanusebeacon:/false");
        assertEquals("javascript:setCanUseBeaconToggle('false', '')", navigate("getbeacontog:"));
    }

    @Test
    public void otherUrlsLoadInTheWebViewAndThePageDialogsAnswerIt() {
        launch();
        assertEquals("https://school.example/news.php", navigate("https://school.example/news.php"));

        WebChromeClient chrome = shadowOf(engine).getWebChromeClient();
        final String[] answer = new String[1];
        // Records the boolean a JsResult is given, so answer stays null until a dialog confirms or
        // cancels.
        JsResult.ResultReceiver receiver = result -> answer[0] = String.valueOf(result.getResult());
        chrome.onJsAlert(engine, "", "Saved!", new JsResult(receiver));
        assertEquals("Saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The alert confirms its JsResult without any button press.
        assertEquals("true", answer[0]);

        answer[0] = null;
        chrome.onJsConfirm(engine, "", "Leave the group?", new JsResult(receiver));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the group?", shadowOf(confirm).getMessage());
        // The positive button confirms; idle lets the click's handler run before the check.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("true", answer[0]);

        final boolean[] granted = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://school.example", (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    @Test
    public void theFileChooserHandsThePickedImageToThePageOrToTheMaker() {
        launch();
        WebChromeClient chrome = shadowOf(engine).getWebChromeClient();
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        Uri photo = Uri.parse("content://media/external/images/media/5");
        // Registers MediaScanner under the MediaStore authority so the scan requested after a
        // camera shot gets an answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        navigate("http://127.0.0.1:8765/app/profile.php");
        // On an ordinary page the chooser offers the camera as its first extra intent, and a
        // picked image's URI goes straight to the page's callback.
        chrome.onShowFileChooser(engine, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);

        chrome.onShowFileChooser(engine, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No data means the camera was used: the callback gets the file URI of the .jpg made for
        // the shot.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("file", picked[0][0].getScheme());
        assertTrue(picked[0][0].getPath().endsWith(".jpg"));

        // On the #fancam page the page's callback gets null and the picked image goes to the maker
        // activity instead, inside a filePath array.
        navigate("http://127.0.0.1:8765/app/fancam.php#fancam");
        chrome.onShowFileChooser(engine, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertNull(picked[0]);
        Intent maker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SFMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertArrayEquals(new Uri[]{photo}, maker.getParcelableArrayExtra("filePath"));
    }

    /** The device's media provider, as far as the platform asks it to scan a camera's output file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any method with the same content URI under EXTRA_STREAM; the other overrides
         * serve nothing and change nothing.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void backGoesBackInTheWebView() {
        launch();
        // With history to go back to, the back key is consumed and the engine goes back exactly
        // once.
        shadowOf(engine).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(engine).getGoBackInvocations());
    }
}
