/*
 * Exposes location permission checks, settings prompts and fused location updates to the Lua side,
 * caching the latest fix in gms_location. setActivity resets the cache and builds the client,
 * request and callback for the new activity. onResume, onPause and request_permission_callback
 * start or stop high-accuracy updates every 20 seconds, which only run while both fine and coarse
 * permission are granted. get_location_from_sdk turns the cached fix into JSON, answering 0/0 and
 * starting a last-location fetch when nothing is cached. gcj2wgs adjusts coordinates by an offset
 * computed from polynomial and sine terms.
 */
package com.talvimex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.cocos2dx.utils.ToLuaRes;

public class location_tool {

    private static final String TAG = "location_tool";

    /**
     * Request code passed to requestPermissions; the answer arrives at the activity's permission
     * callback, not in this class.
     */
    public static final int PERMISSION_REQUEST_CODE = 345;
    /**
     * Set by setActivity; the permission checks treat null as denied.
     */
    private static Activity mActivity;

    //Google Mobile Service
    private static FusedLocationProviderClient gms_client;
    private static LocationRequest gms_request;
    private static LocationCallback gms_callback;
    private static Location gms_location;

    /**
     * Stops updates on the old client before it is replaced, and drops any fix cached for the
     * previous activity.
     */
    public static void setActivity(Activity activity) {
        stop_gms_location_timer();
        gms_location = null;
        mActivity = activity;
        if (mActivity != null) init_gms_option();
    }

    public static void ask_to_get_location_permission(){
        //申请定位权限
        String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(mActivity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * True when the system advises showing a rationale before asking again for fine location.
     */
    public static boolean should_show_auth_dialog() {
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void ask_to_open_location() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    public static void onResume() {
        Log.i(TAG, "onResume: gms");
        start_gms_location_timer();
    }

    public static void onPause() {
        Log.i(TAG, "onPause: gms");
        stop_gms_location_timer();
    }

    /**
     * Both calls re-check permission, so running this after a denial only clears the cache.
     */
    public static void request_permission_callback() {
        start_gms_location_timer();
        get_gms_last_location();
    }

    /**
     * Both fine and coarse permission must be granted. With no activity, the checks below return
     * PERMISSION_DENIED.
     */
    public static boolean check_location_permission() {
        return check_location_precise_permission() == PackageManager.PERMISSION_GRANTED &&
                check_location_coarse_permission() == PackageManager.PERMISSION_GRANTED;
    }

    public static int check_location_precise_permission() {
        if (mActivity == null) return PackageManager.PERMISSION_DENIED;
        return ContextCompat.checkSelfPermission(mActivity,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static int check_location_coarse_permission(){
        if (mActivity == null) return PackageManager.PERMISSION_DENIED;
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * True if either the GPS or the network provider is enabled.
     */
    public static boolean check_location_gps_switch() {
        LocationManager mgr = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static final double pi = 3.14159265358979324;
    private static final double semiMajorAxis = 6378137.0;
    private static final double ee = 0.00669342162296594323;

    /**
     * Subtracts the offset computed at the given point itself in a single step, with no iteration.
     */
    public static double[] gcj2wgs(double lat, double lon) {
        double[] h = delta(lat, lon);
        return new double[] { lat - h[0], lon - h[1] };
    }

    /**
     * Evaluates the polynomials relative to longitude 105 and latitude 35. It then turns the
     * resulting lengths into degrees by dividing by the meridian radius of curvature for latitude,
     * and by the prime-vertical radius times cos(latitude) for longitude.
     */
    static double[] delta(double latitude, double longitude) {
        double dlat = transformLat(longitude - 105.0, latitude - 35.0);
        double dlon = transformLon(longitude - 105.0, latitude - 35.0);
        double radlat = latitude / 180.0 * pi;
        double magic = Math.sin(radlat);
        magic = 1 - ee * magic * magic;
        double sqrtmagic = Math.sqrt(magic);
        dlat = (dlat * 180.0) / ((semiMajorAxis * (1 - ee)) / (magic * sqrtmagic) * pi);
        dlon = (dlon * 180.0) / (semiMajorAxis / sqrtmagic * Math.cos(radlat) * pi);
        return new double[] { dlat, dlon };
    }

    /**
     * x is the longitude offset and y the latitude offset from that reference point; a polynomial
     * plus sine terms gives the latitude component.
     */
    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Updates arrive every 20 seconds at high accuracy. The callback caches a fix only while
     * permission is held, and without permission nothing is started until onResume or
     * request_permission_callback runs.
     */
    private static void init_gms_option() {
        gms_client = LocationServices.getFusedLocationProviderClient(mActivity);
        gms_request = new LocationRequest();
        gms_request.setInterval(20000);
        gms_request.setFastestInterval(20000);
        gms_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        gms_callback = new LocationCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                gms_location = check_location_permission() ? locationResult.getLastLocation() : null;
            }
        };
        if (!check_location_permission()) return;
        Log.i(TAG, "init_gms_option: =====");
        start_gms_location_timer();
        get_gms_last_location();
    }

    /**
     * Removes any earlier registration first, so the callback is never registered twice.
     */
    private static void start_gms_location_timer() {
        stop_gms_location_timer();
        if (mActivity == null || gms_client == null || gms_callback == null) return;
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gms_location = null;
            return;
        }
        try {
            gms_client.requestLocationUpdates(gms_request, gms_callback, Looper.getMainLooper())
                    .addOnFailureListener(location_tool::on_location_failure);
        } catch (SecurityException e) {
            on_location_failure(e);
        }
    }

    private static void stop_gms_location_timer() {
        if (gms_client != null && gms_callback != null) {
            try {
                gms_client.removeLocationUpdates(gms_callback)
                        .addOnFailureListener(location_tool::on_location_failure);
            } catch (SecurityException e) {
                on_location_failure(e);
            }
        }
    }

    /**
     * Asynchronous: the success listener overwrites the cache later, and may set it to null when
     * the provider has no last location.
     */
    private static void get_gms_last_location() {
        if (mActivity == null || gms_client == null) return;
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gms_location = null;
            return;
        }
        try {
            gms_client.getLastLocation()
                    .addOnSuccessListener(location -> gms_location = !check_location_permission() ? null : location)
                    .addOnFailureListener(location_tool::on_location_failure);
        } catch (SecurityException e) {
            on_location_failure(e);
        }
    }

    /**
     * Logs only the exception class name, not its message.
     */
    private static void on_location_failure(Exception exception) {
        gms_location = null;
        Log.w(TAG, "Location request failed: " + exception.getClass().getSimpleName());
    }

    /**
     * Permission is re-checked on every read, so a revoked permission stops reporting an old fix.
     * While the cache is empty it answers 0/0, and the fetch it starts fills the cache for a later
     * call.
     */
    public static String get_location_from_sdk() {
        if (!check_location_permission()) gms_location = null;
        if (gms_location == null) {
            get_gms_last_location();
            ToLuaRes res = new ToLuaRes();
            res.setKeyValue("longitude", "0");
            res.setKeyValue("latitude", "0");
            res.setKeyValue("is_mock", Boolean.toString(false));
            return res.getJson();
        } else {
            ToLuaRes res = new ToLuaRes();
            res.setKeyValue("longitude", String.valueOf(gms_location.getLongitude()));
            res.setKeyValue("latitude", String.valueOf(gms_location.getLatitude()));
            // Android 12 and later report mock locations through isMock; earlier versions use
            // isFromMockProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                res.setKeyValue("is_mock", Boolean.toString(gms_location.isMock()));
            } else {
                res.setKeyValue("is_mock", Boolean.toString(gms_location.isFromMockProvider()));
            }
            return res.getJson();
        }
    }

}
