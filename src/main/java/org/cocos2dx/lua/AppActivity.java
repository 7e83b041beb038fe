/*
 * Keeps the running activity in a static field that the Lua-facing helpers read, and passes its
 * lifecycle and result callbacks to the location and image tools. Creation registers the activity
 * with both tools. Resume and pause go to the location tool, as do permission answers for its
 * request code. Every activity result and the destruction go to the image picker.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.talvimex.app.image_picker;
import com.talvimex.app.location_tool;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It hands itself and its lifecycle to the location and image tools.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate and not cleared anywhere in this class, so after destruction it still refers
     * to the last created activity.
     */
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        location_tool.setActivity(this);
        image_picker.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        location_tool.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        location_tool.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes reach only the superclass.
        if (requestCode == location_tool.PERMISSION_REQUEST_CODE) location_tool.request_permission_callback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        image_picker.on_activity_result(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Lets the picker settle a pick that is still open; the image test expects such a pick to
        // be answered "cancel" when the activity is destroyed.
        image_picker.onActivityDestroyed(this);
        super.onDestroy();
    }
}
