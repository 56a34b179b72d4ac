package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, Robolectric. It creates MainActivity from the manifest's
 * launcher intent, with the key=value arguments as extras (as a tapped notification gives them),
 * takes it to resumed and runs the services it starts. Every other argument is a URL, handed to
 * the main web view's client as the web page navigating to it would. After each step it prints
 * what the app shows: the URL each web view loaded, dialogs, toasts and the activities it started.
 *
 * mvn -q test -Dtest=Launcher -Dlaunch="mid=42 tel:5551234"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final List<String> mShown = new ArrayList<>();

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> urls = new ArrayList<>();
        // A blank or missing launch property splits to one empty string, which the isEmpty test
        // below skips.
        for (String arg : System.getProperty("launch", "").trim().split("\\s+")) {
            // A key is word characters and dots before the first '='. The value is everything
            // after it, so "a=b=c" gives key "a" and value "b=c". Anything else, such as
            // "tel:5551234", is taken as a URL.
            if (arg.matches("[\\w.]+=.*")) {
                intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (!arg.isEmpty()) {
                urls.add(arg);
            }
        }

        // A device has its own ANDROID_ID
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));

        System.out.println("start: " + intent + " " + intent.getExtras());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        WebView engine = activity.findViewById(R.id.web_engine);
        // Prints what onCreate alone did, before the activity is started.
        show(app, activity, engine);
        controller.start().postCreate(null).resume().visible();
        show(app, activity, engine);
        for (String url : urls) {
            System.out.println("navigate: " + url);
            shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, url);
            show(app, activity, engine);
        }
    }

    private void show(Application app, MainActivity activity, WebView engine) {
        Intent service;
        // Runs started services one at a time, in the order they were started. A service that a
        // handled one starts is picked up by the same loop.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
                System.out.println("service: " + serviceClass.getSimpleName());
                // The named class must exist and extend IntentService, or this throws.
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Lets posted work and broadcasts from the services run before the app's state is read.
        shadowOf(Looper.getMainLooper()).idle();

        print("web_engine loaded: " + shadowOf(engine).getLastLoadedUrl());
        // Only the latest dialog is looked at. One holding R.id.webview is reported as a window
        // web view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            WebView modal = dialog.findViewById(R.id.webview);
            if (modal != null) {
                print("window webview loaded: " + shadowOf(modal).getLastLoadedUrl());
            } else if (dialog instanceof AlertDialog) {
                print("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
    }

    /**
     * A line already printed is not printed again, so an unchanged URL, dialog or toast appears
     * once. Service and started-activity lines bypass this.
     */
    private void print(String line) {
        if (!mShown.contains(line)) {
            mShown.add(line);
            System.out.println(line);
        }
    }
}
