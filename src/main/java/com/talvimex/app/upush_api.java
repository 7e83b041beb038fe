/*
 * Keeps push-notification state for the Lua side in static fields: a token, an info string and a
 * Lua callback handle, each written by its setter. get_upush_token falls back to the OneSignal
 * user id when no token has been set and keeps it for later calls. exec_upush_callback passes a
 * string to the registered Lua function on the GL thread. The remaining methods check whether
 * notifications are enabled and open the system notification settings.
 */
package com.talvimex.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.onesignal.OneSignal;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class upush_api
{
    private static String upush_token = "";
    private static String upush_info = "";
    private static int upush_callback = 0;

    public static boolean check_notification_open()
    {
        // The activity comes from talvimex_api.get_activity, so this needs a live activity.
        return NotificationManagerCompat.from(talvimex_api.get_activity()).areNotificationsEnabled();
    }

    public static void exec_upush_callback(final String callback_info)
    {
        // A handle of 0 means no Lua function is registered, so the message is dropped.
        if ( upush_callback != 0 )
        {
            ((Cocos2dxActivity)talvimex_api.get_activity()).runOnGLThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The handle is read when the runnable executes, so a later
                        // set_upush_callback can redirect a call that is already queued.
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(upush_api.upush_callback, callback_info);
                    }
                });
        }
    }

    public static String get_upush_info()
    {
        return upush_info;
    }

    public static String get_upush_token()
    {
        // A token set through set_upush_token takes priority. Otherwise the OneSignal id is looked
        // up, and if it comes back null or empty the next call looks it up again.
        if ( upush_token == null || upush_token.equals("") )
        {

            // 以下为 OneSignal 相关
            String device_id = OneSignal.getDeviceState().getUserId();

            Log.i("UPUSH", "onCreate: onesignal player_id = " + device_id);

            upush_token = device_id;
        }
        return upush_token;
    }

    public static void goto_system_notification_setting()
    {
        // 无法直接跳转到通知设置时, 降级跳转到应用系统设置
        try
        {
            Intent   intent      = new Intent();
            // Both the Settings extra keys and the app_package/app_uid pair are added so the
            // notification settings screen can identify the app on different Android versions.
            intent.setAction      ( "android.settings.APP_NOTIFICATION_SETTINGS"  );

            Activity mActivity   = talvimex_api.get_activity();
            intent.putExtra("android.provider.extra.APP_PACKAGE"     , mActivity.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID"      , mActivity.getApplicationInfo().uid);

            intent.putExtra  ("app_package"                            , mActivity.getPackageName());
            intent.putExtra  ("app_uid"                                , mActivity.getApplicationInfo().uid);
            mActivity.startActivity(intent);

        } catch (Exception e)
        {
            // If the intent cannot be started, the general app settings screen is opened instead.
            talvimex_api.goto_app_system_setting();
        }

    }

    public static void set_onesignal_uid(String player_id)
    {
        OneSignal.setExternalUserId(player_id);
    }

    public static void set_upush_callback(int callback)
    {
        upush_callback = callback;
    }

    public static void set_upush_info(String info)
    {
        upush_info = info;
    }

    public static void set_upush_token(String token)
    {
        upush_token = token;
    }
}
