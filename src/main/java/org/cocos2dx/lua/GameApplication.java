/*
 * Sets up the app process before any activity runs. It hooks activity lifecycle events, then
 * starts OneSignal push messaging with handlers for foreground delivery, notification taps and
 * subscription changes. The lifecycle callbacks keep the shared lifecycle_tag counter in step with
 * activity starts and stops, and fit each new activity's window around the display cutout. The tap
 * handler stores any extra notification data through upush_api, and runs its callback only when
 * is_background reports false.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.onesignal.OSNotification;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.talvimex.app.talvimex_api;
import com.talvimex.app.upush_api;

import org.json.JSONObject;

public class GameApplication extends Application {
    private static final String TAG=GameApplication.class.getName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here in onCreate means every activity created in this process, including the
        // first, passes through these callbacks.
        lifecycle_check();
        // initWithContext comes before setAppId and before the handlers below are set.
        OneSignal.initWithContext(this);

        // OneSignal Initialization
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // Shows the notification permission prompt.
        OneSignal.promptForPushNotifications();

        OneSignal.setNotificationWillShowInForegroundHandler(notificationReceivedEvent -> {
            // Prevent the notification from being displayed when the app is in the foreground
            notificationReceivedEvent.complete(null);
        });

        // Handle notification clicked
        OneSignal.setNotificationOpenedHandler(notificationOpenedResult -> {
            OSNotification notification = notificationOpenedResult.getNotification();
            JSONObject jsonObject = notification.getAdditionalData();
            // A missing payload and an empty one ({} has length 0) are handled the same way: they
            // are only logged, and nothing is stored or dispatched.
            if (jsonObject == null || jsonObject.length() == 0) {
                Log.i(TAG,"notificationOpened: additional data is null");
            } else {
                Log.i(TAG,"notificationOpened: additional data = " + jsonObject.toString());
                // The payload is stored before the background check, so it is kept even when the
                // callback below is skipped.
                upush_api.set_upush_info(jsonObject.toString());
                if (talvimex_api.is_background(GameApplication.this) == false) {
                    upush_api.exec_upush_callback(jsonObject.toString());
                }
            }
        });

        OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                // The user id is read from the current device state rather than from stateChanges,
                // and it is only logged.
                String player_id = OneSignal.getDeviceState().getUserId();
                Log.i(TAG, "onOSSubscriptionChanged: onesignal player_id = " + player_id);
            }
        });


    }

    private void adaptDisplayCutout(Activity activity) {
        // On API 35 and up the window draws behind system bars, and the listener pads the decor
        // view by the cutout insets. For example, a 40 px top cutout gives 40 px of top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15 (API 35)
            activity.getWindow().setDecorFitsSystemWindows(false);

            activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                Insets displayCutout = insets.getInsets(WindowInsets.Type.displayCutout());
                v.setPadding(displayCutout.left, displayCutout.top, displayCutout.right, displayCutout.bottom);
                // The insets are returned unchanged, so they still reach the child views.
                return insets;
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9 (API 28)
            // On API 28 to 34, the cutout mode is set to NEVER on the window attributes instead.
            // Below API 28 nothing is changed.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
    }

    private void lifecycle_check() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // This runs for each activity at creation, so every window gets the cutout
                // handling.
                adaptDisplayCutout(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // lifecycle_tag counts started activities. It goes up here and down in
                // onActivityStopped, so it is 1 with one started activity and returns to 0 once
                // all are stopped.
                talvimex_api.lifecycle_tag++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                talvimex_api.lifecycle_tag--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
