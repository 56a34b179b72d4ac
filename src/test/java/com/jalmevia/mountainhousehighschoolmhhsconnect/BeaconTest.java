/*
 * Robolectric tests of beacon messages: each test grants or withholds fine location, launches the
 * app, registers a message through an addbeacon: URL and then moves a beacon in and out of range
 * with ProximityManager's static calls. The tests check the notifications posted and the
 * bmessage.php reports the harness's server records. Notifications are cancelled before each test
 * and both beacons are taken out of range after it, so counts and range state start fresh every
 * time.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.kontakt.sdk.android.ble.manager.ProximityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends AppHarness {

    private static final UUID GYM = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private static final UUID LIBRARY = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
    /**
     * Whole Unix seconds, the unit of the start and end segments of addbeacon URLs and of the e
     * field in exit reports; JUnit builds a new instance for each test, so each test gets its own
     * value.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void clearNotifications() {
        app.getSystemService(NotificationManager.class).cancelAll();
    }

    @After
    public void takeBeaconsAway() {
        ProximityManager.beaconOutOfRange(GYM);
        ProximityManager.beaconOutOfRange(LIBRARY);
    }

    private void addBeacon(UUID uuid, String bid, String message, long start, long end, int delay, int max) {
        // Builds addbeacon:/UUID/1/2/bid/message/start/end/delay/max with the UUID upper-cased and
        // only spaces escaped, so "Game tonight" is sent as Game%20tonight; a message holding "/"
        // would shift every later segment.
        navigate("addbeacon:/" + uuid.toString().toUpperCase() + "/1/2/" + bid + "/" + message.replace(" ", "%20")
                + "/" + start + "/" + end + "/" + delay + "/" + max);
    }

    private void visit(UUID uuid) {
        // One whole enter-then-leave cycle, with idle after each step so the app handles one event
        // before the next arrives.
        ProximityManager.beaconInRange(uuid);
        idle();
        ProximityManager.beaconOutOfRange(uuid);
        idle();
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void aBeaconInRangeNotifiesAndReportsAndLeavingItReportsTheExit() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // The window runs from a minute ago to an hour ahead, so this entry falls inside it.
        addBeacon(GYM, "61", "Welcome to the gym!", now - 60, now + 3600, -1, 5);
        ProximityManager.beaconInRange(GYM);
        idle();

        Notification notification = null;
        // If no posted text matches, notification stays null and reading its contentIntent below
        // throws.
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Welcome to the gym!".equals(posted.extras.getString(Notification.EXTRA_TEXT))) {
                notification = posted;
            }
        }
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("61", tap.getStringExtra("bid"));
        ApiServer.Report message = awaitReport("bmessage.php", "b", "61");
        assertEquals("61", message.fields.get("b"));
        assertEquals("Welcome to the gym!", message.fields.get("bmsg"));

        // Cleared so the awaited exit report cannot be the entry report, which carries the same b
        // value.
        server.reports.clear();
        ProximityManager.beaconOutOfRange(GYM);
        ApiServer.Report exit = awaitReport("bmessage.php", "b", "61");
        // The exit report gives e close to now and t, the seconds spent in range, under 5 because
        // the beacon leaves right after entering.
        assertEquals(now, Double.parseDouble(exit.fields.get("e")), 5);
        double seconds = Double.parseDouble(exit.fields.get("t"));
        assertTrue(seconds >= 0 && seconds < 5);
    }

    @Test
    public void repeatsAreHeldBackByDelayMaximumAndTimeWindow() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Maximum 1: the second visit posts nothing, adding the same message again does not reset
        // that, but a changed text counts as a new message and posts.
        addBeacon(GYM, "55", "Game tonight", now - 60, now + 3600, -1, 1);
        visit(GYM);
        visit(GYM);
        assertEquals(1, notifications());
        addBeacon(GYM, "55", "Game tonight", now - 60, now + 3600, -1, 1);
        visit(GYM);
        assertEquals(1, notifications());
        addBeacon(GYM, "55", "Game moved to Friday", now - 60, now + 3600, -1, 1);
        visit(GYM);
        assertEquals(2, notifications());

        // Delay 3600 holds back the second visit within the hour although the maximum of 5 is not
        // reached.
        addBeacon(LIBRARY, "55", "Quiet please", now - 60, now + 3600, 3600, 5);
        visit(LIBRARY);
        visit(LIBRARY);
        assertEquals(3, notifications());
        // This window opens an hour from now, so the visit posts nothing.
        addBeacon(LIBRARY, "55", "Opens tomorrow", now + 3600, now + 7200, -1, 5);
        visit(LIBRARY);
        assertEquals(3, notifications());
    }

    @Test
    public void withBeaconsSwitchedOffOrNoLocationPermissionNothingIsScanned() {
        // The first half runs without the location grant; the second has it but switches beacons
        // off through updatecanusebeacon before relaunching.
        launch();
        addBeacon(GYM, "55", "Welcome", now - 60, now + 3600, -1, 5);
        visit(GYM);
        assertEquals(0, notifications());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        navigate("updatecanusebeacon:/false");
        launch();
        addBeacon(GYM, "55", "Welcome", now - 60, now + 3600, -1, 5);
        visit(GYM);
        assertEquals(0, notifications());
    }
}
