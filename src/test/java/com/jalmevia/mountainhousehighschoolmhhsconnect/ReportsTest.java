/*
 * Robolectric tests of what the app reports and checks about the device. They cover push
 * registration through RegistrationIntentService and the updateapid: link that posts the token.
 * They also cover location fixes, which are followed only after the fine-location permission is
 * granted and are posted as visits. DeviceUtils' device name and root check are tested too.
 * Reports are read from what the local ApiServer recorded, found with the harness's awaitReport by
 * endpoint and one field value.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.jalmevia.mountainhousehighschoolmhhsconnect.gcm.RegistrationIntentService;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.DeviceUtils;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppHarness {

    @Test
    public void theStartRegistersForPushAndUpdateApidPostsTheToken() throws Exception {
        // A one-slot array lets the anonymous receiver store the intent it gets, since a captured
        // local variable cannot be reassigned.
        final Intent[] heard = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = intent;
            }
        }, new IntentFilter(SFPreferences.REGISTRATION_COMPLETE));
        launch();
        // Launching must start the registration service; Robolectric only records started
        // services, so the test builds and runs it by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        idle();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String token = preferences.getString(SFPreferences.GCM_TOKEN, "");
        assertFalse(token.isEmpty());
        assertTrue(preferences.getBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, false));
        assertNotNull(heard[0]);

        // updateapid:/7 stores 7 as the nid and answers with the androidPullCookies call. The
        // posted update-apn.php report must then carry that nid, the saved token as apid and the
        // device ID as uuid.
        assertEquals("javascript:androidPullCookies()", navigate("updateapid:/7"));
        assertEquals("7", SFPreferences.getNID(app));
        ApiServer.Report report = awaitReport("update-apn.php", "nid", "7");
        assertEquals("7", report.fields.get("nid"));
        assertEquals(token, report.fields.get("apid"));
        assertEquals(ANDROID_ID, report.fields.get("uuid"));
    }

    @Test
    public void locationIsFollowedOnlyWithPermissionAndEachFixIsReportedAsAVisit() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        launch();
        // Without the permission no location listener may be registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second launch after the grant is what registers for updates.
        launch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7811);
        fix.setLongitude(-121.5439);
        fix.setTime(1765500000000L);
        shadowOf(locationManager).simulateLocation(fix);

        ApiServer.Report visit = awaitReport("geovisit.php", "lat", "37.7811");
        assertEquals("1", visit.fields.get("nid"));
        assertEquals("37.7811", visit.fields.get("lat"));
        assertEquals("-121.5439", visit.fields.get("lng"));
        // tx is the fix time in seconds: 1765500000000 ms / 1000 = 1765500000.
        assertEquals("1765500000", visit.fields.get("tx"));
    }

    @Test
    public void theDeviceIsNamedByMakerAndModelAndTestKeysCountAsRoot() {
        // The maker is put before the model unless the model already starts with it, case ignored:
        // samsung with SAMSUNG-SM-G930A gives the model alone.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        assertEquals("Google Pixel 8", DeviceUtils.getDeviceName());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SAMSUNG-SM-G930A");
        assertEquals("SAMSUNG-SM-G930A", DeviceUtils.getDeviceName());

        // test-keys in the build tags counts as rooted, and release-keys alone does not.
        ShadowBuild.setTags("test-keys");
        assertTrue(DeviceUtils.isDeviceRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(DeviceUtils.isDeviceRooted());
    }
}
