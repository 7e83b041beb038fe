/*
 * Robolectric tests of how upush_api handles taps on OneSignal notifications, the push identity
 * and the system notification settings. setUp clears the static values the tests read, launches
 * the app's launcher activity through Start and resets Lua before each test. tap() feeds a
 * notification payload to the SDK's NotificationOpenedReceiver. The tests then check what
 * get_upush_info returns and which callback id and data Cocos2dxLuaJavaBridge.delivered recorded.
 * The settings tests inspect the intent the activity was asked to start.
 */
package com.talvimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.onesignal.NotificationOpenedReceiver;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Start;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class upush_apiTest {
    private static final String DATA = "{\"room\":\"42\",\"from\":\"ana\"}";
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // These values are static and outlive a single test, so each test clears them first; a
        // callback id of 5 left by an earlier test would otherwise make a later tap deliver where
        // no delivery is expected.
        talvimex_api.lifecycle_tag = 0;
        upush_api.set_upush_info("");
        upush_api.set_upush_callback(0);
        controller = Start.launch();
        activity = controller.get();
        Lua.reset();
    }

    /** Taps a notification as the SDK's own notification does. */
    private void tap(String additionalData) throws Exception {
        // Each tap gets its own random notification id under "i", and the additional data, when
        // given, goes under "a"; null leaves "a" out, which tapRules uses for a notification
        // without data.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString());
        if (additionalData != null) custom.put("a", new JSONObject(additionalData));
        // The custom object is put in as a string, not as a nested object, so the payload under
        // onesignalData carries custom as JSON text beside the alert.
        Intent intent = new Intent(activity, NotificationOpenedReceiver.class)
                .putExtra("onesignalData", new JSONObject().put("custom", custom.toString()).put("alert", "hello").toString());
        // Creating the receiver activity with this intent is the tap; no later lifecycle step is
        // run on it.
        Robolectric.buildActivity(NotificationOpenedReceiver.class, intent).create();
        Lua.await(0);
    }

    @Test
    public void tapStoresAndDeliversTheAdditionalData() throws Exception {
        upush_api.set_upush_callback(5);
        // With callback id 5, one tap gives exactly one delivery pair: the id as key and the data
        // string, unchanged, as value.
        tap(DATA);
        assertEquals(DATA, upush_api.get_upush_info());
        assertEquals(1, Cocos2dxLuaJavaBridge.delivered.size());
        assertEquals(5, (int) Cocos2dxLuaJavaBridge.delivered.get(0).getKey());
        assertEquals(DATA, Cocos2dxLuaJavaBridge.delivered.get(0).getValue());
    }

    @Test
    public void tapRules() throws Exception {
        upush_api.set_upush_callback(5);
        // Empty additional data and no additional data both leave the stored info at its cleared
        // empty value, and, as the empty delivered list checked after the stopped tap shows,
        // neither reaches callback 5.
        tap("{}");
        tap(null);
        assertEquals("", upush_api.get_upush_info());

        // Stopping the activity puts the app in the background: the tap is still stored but
        // nothing is delivered, so delivered is still empty after all three taps so far.
        controller.pause().stop();
        tap(DATA);
        assertEquals(DATA, upush_api.get_upush_info());
        assertTrue(Cocos2dxLuaJavaBridge.delivered.isEmpty());

        controller.start().resume();
        // Back in the foreground, callback id 0 means no callback: the new data replaces the
        // stored info, yet nothing is delivered.
        upush_api.set_upush_callback(0);
        tap("{\"room\":\"7\"}");
        assertEquals("{\"room\":\"7\"}", upush_api.get_upush_info());
        assertTrue(Cocos2dxLuaJavaBridge.delivered.isEmpty());
    }

    @Test
    public void identityComesFromOneSignalUntilATokenIsSet() {
        // An empty token counts as unset: the getter gives null here, not the empty string.
        upush_api.set_upush_token("");
        // OneSignal's server can't be had here, so its player id stays null.
        assertNull(upush_api.get_upush_token());
        upush_api.set_upush_token("token-1");
        assertEquals("token-1", upush_api.get_upush_token());

        upush_api.set_onesignal_uid("user-9");
        // The SDK is not mocked; the check reads Robolectric's captured log to see that the user
        // id reached OneSignal's setExternalUserId.
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(log -> log.msg.contains("setExternalUserId()")));
    }

    @Test
    public void notificationSettingsFollowTheSystemAndOpenTheAppsPage() {
        // Robolectric's NotificationManager reports notifications enabled until the shadow turns
        // them off, so this checks that the method follows the system value both ways.
        assertTrue(upush_api.check_notification_open());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(upush_api.check_notification_open());

        upush_api.goto_system_notification_setting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        int uid = activity.getApplicationInfo().uid;
        // The package name and uid are each expected twice: under the android.provider extra keys
        // and under the plain app_package and app_uid keys.
        assertEquals(activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(uid, intent.getIntExtra("android.provider.extra.CHANNEL_ID", -1));
        assertEquals(activity.getPackageName(), intent.getStringExtra("app_package"));
        assertEquals(uid, intent.getIntExtra("app_uid", -1));
    }

    @Test
    public void notificationSettingsFallBackToTheAppsDetailsPage() {
        // Only the details page resolves: starting the notification settings page throws.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settings);
        // checkActivities(true) is what makes starting an unresolved intent throw
        // ActivityNotFoundException; without it the shadow records any started intent and the
        // fallback would never run.
        shadowOf(activity.getApplication()).checkActivities(true);

        upush_api.goto_system_notification_setting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // Uri.fromParts with a null fragment gives exactly "package:" followed by the package name
        // as the data string.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
