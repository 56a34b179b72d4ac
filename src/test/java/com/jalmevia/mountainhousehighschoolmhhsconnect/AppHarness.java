package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity from the manifest's launcher intent, as the launcher does, against the API
 * server stand-in on the address that the string settings name.
 */
public abstract class AppHarness {

    /**
     * Removed from the requested list before each test. Only grant() puts one back.
     */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    /**
     * The same id in every test, set before each one.
     */
    protected static final String ANDROID_ID = "a1b2c3d4e5f60718";
    protected static File serverFolder;
    protected static ApiServer server;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView engine;
    private final List<ActivityController<MainActivity>> mCreated = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // A new temporary folder for each test class.
        serverFolder = Files.createTempDirectory("apiserver").toFile();
        // The port must match the address that the string settings name.
        server = new ApiServer(8765, serverFolder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // A new device has granted none of the app's runtime permissions yet (the host's package
        // manager would report all that the manifest asks for as granted)
        PackageInfo info = packageInfo();
        // removeAll drops every occurrence of each permission.
        List<String> granted = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        granted.removeAll(RUNTIME_PERMISSIONS);
        info.requestedPermissions = granted.toArray(new String[0]);
        // The flags array runs parallel to requestedPermissions. It is cleared so that its length
        // cannot disagree with the shortened list.
        info.requestedPermissionsFlags = null;
        server.reports.clear();
    }

    /** Ends every MainActivity that the test made, so that none of them scans for beacons on. */
    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> created : mCreated) {
            created.destroy();
        }
    }

    protected void grant(String permission) {
        // Grants the permission to the application and lists it again in the package info, undoing
        // setUpDevice for it. Granting it twice lists it twice.
        shadowOf(app).grantPermissions(permission);
        PackageInfo info = packageInfo();
        List<String> granted = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        granted.add(permission);
        info.requestedPermissions = granted.toArray(new String[0]);
    }

    private PackageInfo packageInfo() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /** Creates MainActivity from the launcher intent with these extras (key, value, ...). */
    protected MainActivity create(String... extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras come in key, value pairs. An odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Kept so that destroyActivities ends it.
        mCreated.add(controller);
        activity = controller.get();
        engine = activity.findViewById(R.id.web_engine);
        return activity;
    }

    /** Creates MainActivity and takes it to resumed. */
    protected MainActivity launch(String... extras) {
        create(extras);
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /** Hands the URL to the main web view's client as the page navigating to it would. */
    protected String navigate(String url) {
        // The client's return value is ignored. The result is whatever the engine loaded last,
        // which may come from an earlier load.
        shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, url);
        idle();
        return shadowOf(engine).getLastLoadedUrl();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, or 40 s (more than Ion's timeout) have gone by. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 800 × 50 ms = 40 s. The condition is checked before each sleep, and a timeout just
        // returns without an error.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * The first report to the endpoint whose fields hold these (key, value, ...), once it has come;
     * a request of an earlier test may still arrive.
     */
    protected static ApiServer.Report awaitReport(String endpoint, String... fields) throws InterruptedException {
        // An array so the lambda can set it.
        ApiServer.Report[] found = new ApiServer.Report[1];
        await(() -> {
            for (ApiServer.Report report : server.reports) {
                boolean matches = report.endpoint.equals(endpoint);
                for (int i = 0; i < fields.length; i += 2) {
                    // Every pair must match. A field missing from the report gives null and fails.
                    matches &= fields[i + 1].equals(report.fields.get(fields[i]));
                }
                if (matches) {
                    found[0] = report;
                    return true;
                }
            }
            return false;
        });
        // null when no report matched within 40 s.
        return found[0];
    }
}
