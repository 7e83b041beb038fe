package com.talvimex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.cocos2dx.lua.AppActivity;

/**
 * Shared state and helpers for the other Lua-facing classes.
 */
public class talvimex_api
{
    // Started activities minus stopped ones, counted by GameApplication; above zero means that
    // some activity is visible.
    public static int lifecycle_tag = 0;

    public static Activity get_activity()
    {
        return AppActivity.instance;
    }

    public static boolean is_background(Context context)
    {
        return lifecycle_tag <= 0;
    }

    /**
     * Opens the app's details page in the system settings.
     */
    public static void goto_app_system_setting()
    {
        Activity activity = get_activity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
