/*
 * Tests location_tool against Robolectric's LocationManager and permission shadows. It covers the
 * permission checks and request, the cached fix that get_location_from_sdk returns as JSON, and
 * how pause and resume stop and restart updates. It also covers the provider switch check, the
 * settings intent and gcj2wgs. Fixes are fed through simulateLocation, each a minute after the
 * last, and the main looper is idled after each so the listener runs before the next assertion.
 */
package com.talvimex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.cocos2dx.lua.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class location_toolTest {
    /**
     * What get_location_from_sdk answers without permission: both coordinates "0" and is_mock
     * "false".
     */
    private static final String ZEROS = "{\"longitude\":\"0\",\"latitude\":\"0\",\"is_mock\":\"false\"}";
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private LocationManager manager;
    /**
     * Clock for the fixes in milliseconds; each report adds 60 000, so the first fix is at 1 060
     * 000.
     */
    private long time = 1_000_000;

    @Before
    public void setUp() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grantAndAnswer() {
        // Granting alone starts nothing; the result callback with PERMISSION_REQUEST_CODE makes
        // AppActivity call request_permission_callback.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(location_tool.PERMISSION_REQUEST_CODE,
                new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, new int[] { 0, 0 });
        // Runs whatever the callback posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(double latitude, double longitude, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setMock(mock);
        // Fixes a minute apart, as updates come no more than once every 20 seconds.
        location.setTime(time += 60_000);
        // Elapsed realtime comes from the same clock in nanoseconds: 1 060 000 ms becomes 1 060
        // 000 000 000 ns.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fix(double latitude, double longitude, boolean mock) {
        // Doubles are written in Java's string form, so 31.2304 reads "31.2304".
        return "{\"longitude\":\"" + longitude + "\",\"latitude\":\"" + latitude + "\",\"is_mock\":\"" + mock + "\"}";
    }

    @Test
    public void withoutPermissionAnswersZerosAndAsks() {
        assertFalse(location_tool.check_location_permission());
        assertEquals(ZEROS, location_tool.get_location_from_sdk());
        location_tool.ask_to_get_location_permission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(345, request.requestCode);
        // Fine and coarse location are asked for in one request.
        assertArrayEquals(new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, request.requestedPermissions);
        // false until the system says a rationale should be shown for fine location.
        assertFalse(location_tool.should_show_auth_dialog());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        assertTrue(location_tool.should_show_auth_dialog());
    }

    @Test
    public void grantedPermissionStartsUpdatesThatTheAnswerFollows() {
        grantAndAnswer();
        assertTrue(location_tool.check_location_permission());
        // A mock fix is reported with is_mock true; each later fix replaces the cached one.
        report(31.2304, 121.4737, true);
        assertEquals(fix(31.2304, 121.4737, true), location_tool.get_location_from_sdk());
        report(39.9042, 116.4074, false);
        assertEquals(fix(39.9042, 116.4074, false), location_tool.get_location_from_sdk());
    }

    @Test
    public void pauseResumeAndPermissionRules() {
        grantAndAnswer();
        report(31.2304, 121.4737, false);
        // While paused, updates are removed, so the fix reported during the pause never reaches
        // the tool and the earlier one stays.
        controller.pause();
        report(39.9042, 116.4074, false);
        assertEquals(fix(31.2304, 121.4737, false), location_tool.get_location_from_sdk());
        // Resuming registers again, so the same fix reported again is taken.
        controller.resume();
        report(39.9042, 116.4074, false);
        assertEquals(fix(39.9042, 116.4074, false), location_tool.get_location_from_sdk());

        // Withdrawing fine location alone, with coarse still granted, makes it answer zeros even
        // with a fix cached.
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        assertEquals(ZEROS, location_tool.get_location_from_sdk());

        location_tool.setActivity(null);
        // With no activity, each single-permission check answers -1 and the combined check answers
        // false.
        assertEquals(-1, location_tool.check_location_precise_permission());
        assertEquals(-1, location_tool.check_location_coarse_permission());
        assertFalse(location_tool.check_location_permission());
    }

    @Test
    public void locationSwitchAndSettings() {
        // The switch check is true when either the GPS or the network provider is on, and false
        // only when both are off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(location_tool.check_location_gps_switch());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(location_tool.check_location_gps_switch());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(location_tool.check_location_gps_switch());

        location_tool.ask_to_open_location();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.getAction());
        // Checked by mask, since other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void gcj2wgsRemovesTheGcj02Offset() {
        // Worked out apart from the code, from the GCJ-02 formulas: the offset at this point is
        // -0.0019423 degrees of latitude and +0.0045231 of longitude, about 500 m.
        double[] wgs = location_tool.gcj2wgs(31.2304, 121.4737);
        // Traced: 31.2304 - (-0.0019423) = 31.2323423 and 121.4737 - 0.0045231 = 121.4691769, to
        // within 1e-6.
        assertEquals(31.2323423, wgs[0], 1e-6);
        assertEquals(121.4691769, wgs[1], 1e-6);
    }
}
