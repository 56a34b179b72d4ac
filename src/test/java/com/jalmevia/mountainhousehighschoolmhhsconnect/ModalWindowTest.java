/*
 * Robolectric tests of the dialog that shows a second web view beside the main one (engine). They
 * cover how the dialog opens from launch extras (push and beacon IDs) and from modal: or Twitter
 * links, and what its back, reload, export and close buttons do. They also check how pages loaded
 * inside it close it and pass a result back to the main web view. Each step that opens a window is
 * followed by showWindow, which picks up the newest dialog. Inner page loads are driven by calling
 * the shadow WebView's clients directly, and the harness's idle runs after each click or
 * navigation.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModalWindowTest extends AppHarness {

    /**
     * Base address that the expected page URLs are built on; its port matches the default that
     * ApiServer.main listens on.
     */
    private static final String ROOT = "http://127.0.0.1:8765/app/";

    private Dialog window;
    private WebView modal;

    /**
     * Call this after every action that opens a window: it takes the most recent dialog, so a
     * window closed earlier is never the one asserted on, and it fails at once if the new one is
     * not showing.
     */
    private void showWindow() {
        window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        modal = window.findViewById(R.id.webview);
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        idle();
    }

    /**
     * Hands a link to the window's WebViewClient as if a page inside had followed it, so the app's
     * own URL handling decides whether to load, close or report.
     */
    private void modalNavigates(String url) {
        shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, url);
        idle();
    }

    @Test
    public void aPushNotificationOpensTheWindowOnItsPage() {
        // The push ID may come as a plain mid extra or inside the com.parse.Data JSON; both must
        // give the same page, with mid copied into its query (42, then 77).
        launch("mid", "42");
        showWindow();
        assertEquals(ROOT + "individual-push-notification.php?uuid=" + ANDROID_ID + "&platform=Android&mid=42", shadowOf(modal).getLastLoadedUrl());

        launch("com.parse.Data", "{\"mid\":\"77\"}");
        showWindow();
        assertEquals(ROOT + "individual-push-notification.php?uuid=" + ANDROID_ID + "&platform=Android&mid=77", shadowOf(modal).getLastLoadedUrl());

        // A bid extra opens the beacon page instead, and Export must hand that exact URL on in the
        // next started activity.
        launch("bid", "9");
        showWindow();
        String beaconPage = ROOT + "individual-beacon-notification.php?uuid=" + ANDROID_ID + "&platform=Android&bid=9";
        assertEquals(beaconPage, shadowOf(modal).getLastLoadedUrl());
        click(R.id.exportBtn);
        assertEquals(beaconPage, shadowOf(activity).getNextStartedActivity().getDataString());

        // With history to go to, the Back key inside the window must call goBack on its web view
        // exactly once.
        shadowOf(modal).setCanGoBack(true);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(modal).getGoBackInvocations());
    }

    @Test
    public void theWindowButtonsWorkAndClosingReportsTheVisitedPages() throws Exception {
        launch();
        // The modal: prefix opens the rest of the link in the window.
        navigate("modal:https://school.example/lunch.php");
        showWindow();
        assertEquals("https://school.example/lunch.php", shadowOf(modal).getLastLoadedUrl());

        modalNavigates("https://school.example/menu.php");
        assertEquals("https://school.example/menu.php", shadowOf(modal).getLastLoadedUrl());
        // Progress reported by the window's WebChromeClient shows up unchanged on its progress bar
        // (40 in, 40 out).
        shadowOf(modal).getWebChromeClient().onProgressChanged(modal, 40);
        assertEquals(40, ((ProgressBar) window.findViewById(R.id.progress_bar)).getProgress());

        shadowOf(modal).setCanGoBack(true);
        click(R.id.backBtn);
        assertEquals(1, shadowOf(modal).getGoBackInvocations());
        // Loading about:blank by hand shows that Reload goes back to the page the app followed
        // (menu.php), not whatever the view last loaded.
        modal.loadUrl("about:blank");
        click(R.id.reloadBtn);
        assertEquals("https://school.example/menu.php", shadowOf(modal).getLastLoadedUrl());
        click(R.id.exportBtn);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://school.example/menu.php", browser.getDataString());

        // Closing hides the window, tells the web app closedShareWindow('false'), and posts
        // bmessage.php with eid 0 and a urls JSON. The first page is listed there as type open and
        // each followed link as type beforeload.
        click(R.id.closeBtn);
        assertFalse(window.isShowing());
        assertEquals("javascript:closedShareWindow('false')", shadowOf(engine).getLastLoadedUrl());
        ApiServer.Report track = awaitReport("bmessage.php", "eid", "0");
        assertEquals("0", track.fields.get("eid"));
        String urls = new JSONObject(track.fields.get("urls")).toString();
        assertTrue(urls.contains("\"type\":\"open\"") && urls.contains("lunch.php"));
        assertTrue(urls.contains("\"type\":\"beforeload\"") && urls.contains("menu.php"));
    }

    @Test
    public void pagesInsideTheWindowCloseItAndAnswerTheWebApp() {
        launch();
        navigate("modal:https://school.example/share.php");
        showWindow();
        // modalclose: closes the window and loads the rest of the link in the main web view.
        modalNavigates("modalclose:" + ROOT + "shared.php");
        assertFalse(window.isShowing());
        assertEquals(ROOT + "shared.php", shadowOf(engine).getLastLoadedUrl());

        navigate("modal:https://school.example/share.php");
        showWindow();
        // A javascript: target after modalclose: still closes the window but is not loaded, so the
        // main view keeps shared.php from the step before.
        modalNavigates("modalclose:javascript:alert(1)");
        assertFalse(window.isShowing());
        assertEquals(ROOT + "shared.php", shadowOf(engine).getLastLoadedUrl());

        navigate("modal:https://www.facebook.com/dialog/oauth");
        showWindow();
        // Reaching fb-closewindow.php after a Facebook dialog closes the window and calls
        // fbLoginResponse in the web app.
        modalNavigates(ROOT + "assets/scripts/fb-closewindow.php?code=1");
        assertFalse(window.isShowing());
        assertEquals("javascript:fbLoginResponse()", shadowOf(engine).getLastLoadedUrl());

        navigate("modal:https://www.facebook.com/dialog/feed");
        showWindow();
        modalNavigates(ROOT + "assets/scripts/fb-close-sharewindow.php?post_id=55");
        assertEquals("javascript:closedShareWindow('true')", shadowOf(engine).getLastLoadedUrl());

        // A Twitter intent link opens the window without any modal: prefix. Its completion URL is
        // passed, JSON-quoted, through evaluated JavaScript rather than a javascript: URL.
        navigate("https://twitter.com/intent/tweet?text=Go");
        showWindow();
        modalNavigates("https://twitter.com/intent/tweet/complete?id=1");
        assertFalse(window.isShowing());
        assertEquals("closedTwitterShareWindow('true', 'tweet', " + JSONObject.quote("https://twitter.com/intent/tweet/complete?id=1") + ")",
                shadowOf(engine).getLastEvaluatedJavascript());
    }

    @Test
    public void theSignInActionPageHandsTheUserToTheWebApp() {
        launch();
        navigate("modal:https://api.sample-vendor.example/saml/login");
        showWindow();
        String action = "https://api.sample-vendor.example/saml/simplesaml/www/action.php";
        WebViewClient client = shadowOf(modal).getWebViewClient();
        // Finishing the sign-in action page makes the app ask the window for its HTML. The
        // callback answered below supplies it, and the text of the json div must reach
        // shibboleth() in the web app unchanged.
        client.onPageFinished(modal, action);
        String json = "{\"type\":\"login\",\"response\":\"ok\",\"user\":{\"uid\":\"12\",\"username\":\"sam\",\"email\":\"sam@school.example\",\"login_key\":\""
                + "k".repeat(60) + "\"}}";
        String page = "<head></head><body><div id=\"location\">action</div><div id=\"json\">" + json + "</div></body>";
        // the page's HTML as the web view answers it: a JSON string
        shadowOf(modal).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + page.replace("\"", "\\\"").replace("<", "\\u003C") + "\"");
        idle();
        assertFalse(window.isShowing());
        assertEquals("javascript:shibboleth(" + json + ")", shadowOf(engine).getLastLoadedUrl());
    }
}
