/*
 * Starts the app's web content as a TWA after setting up push notifications. onCreate reads the
 * installed browser's major version and then runs the push setup, either at once or after a short
 * delay. The push setup creates the notification channel. If no push channel is stored yet and
 * Play Services are usable, it also fetches a Firebase Messaging token and registers it with the
 * install API. When that request finishes, onResult launches the TWA. getLaunchingUrl adds the
 * stored installation id and user name to the start URI once, guarded by a preference flag that
 * FirebaseService sets.
 */
package com.taldetix.meteodrome;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import push.ResultCallback;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

public class CustomTwaActivity extends LauncherActivity implements ResultCallback {

    /**
     * Returns one of three states. True means Play Services are available. False means the error
     * cannot be resolved by the user. Null means a resolution dialog was shown with request code
     * 9000, and the answer is still open.
     */
    private Boolean queryPlayServicesStatus(){
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Check device Google Play Services and update it if needed
        int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (statusCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(statusCode)) {
                googleApiAvailability.getErrorDialog(this, statusCode, 9000)
                        .show();
                return null;
            } else {
                Log.i("MainActivity", "This device is not supported by Google Play Services.");
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean shouldCheckPlayServices(){
        Context ctx = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String installIdKey = ctx.getString(R.string.JsonKey_pushChannel);
        // The && short-circuits. Once a push channel value is stored, checkPlayServices is never
        // consulted and no token is fetched.
        return !prefs.contains(installIdKey) && checkPlayServices(ctx);
    }

    /**
     * Returns null when the package named by R.string.chrome_appId is missing or disabled.
     * Otherwise it parses the versionName text before the first R.string.dot as an integer.
     */
    private Integer getChromeMajorVersion(Context ctx) {

        String chromePkgName = ctx.getString(R.string.chrome_appId);

        Integer major = null;

        PackageInfo app = null;

        try {
            app = ctx.getPackageManager()
                    .getPackageInfo(chromePkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        if (app == null) {
            return major;
        }

        ApplicationInfo ai = null;
        try {
            ai = ctx.getPackageManager()
                    .getApplicationInfo(chromePkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A disabled install is treated like a missing one and yields null.
        if (ai != null && ai.enabled) {
            int dotIndex = app.versionName.indexOf(ctx.getString(R.string.dot));
            major = Integer.parseInt(app.versionName.substring(0,dotIndex));
        }

        return major;
    }

    private void initPushNotifications(){
        // Create channel to show notifications.
        FirebaseService.createDefaultChannel(getApplicationContext());

        if(shouldCheckPlayServices()){
            fetchFcmToken();
        }
    }

    private void fetchFcmToken(){
        try {
            // The token arrives asynchronously. On success it goes to the install API with this
            // activity as the callback, so onResult runs when that request finishes.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> FirebaseService.registerInstallation(this, token, this));

        } catch (Exception ex){
            Log.e("MainActivity",getString(R.string.FailToReg_FCMtoken), ex);
        }
    }

    @Override
    public void onResult() {
        // Launches with the URI from getLaunchingUrl, so a fresh registration's details reach the
        // web app.
        new TwaLauncher(this).launch(getLaunchingUrl());
    }

    @Override
    protected Uri getLaunchingUrl(){
        Uri applicationUri = super.getLaunchingUrl();
        Context ctx = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String refresh_key = ctx.getString(R.string.PrefKey_Refresh_Azure_NotifHub_On_PWA);

        // FirebaseService raises this flag after storing an install reply. It is cleared below
        // before the link is built, so the parameters go on one launch only.
        if (prefs.getBoolean(refresh_key, false)) {

            // Pass installation id and user name to the PWA
            String installIdKey = ctx.getString(R.string.JsonKey_installationId);
            String installationId = prefs.getString(installIdKey, null);
            // Without a stored installation id the flag stays raised, and a later launch tries
            // again.
            if (installationId != null) {
                String userKey = ctx.getString(R.string.JsonKey_userName);
                String userName = prefs.getString(userKey, null);

                // Prepare link to PWA
                prefs.edit().putBoolean(refresh_key, false).apply();
                applicationUri = applicationUri
                        .buildUpon()
                        .appendQueryParameter(installIdKey, installationId)
                        .appendQueryParameter(userKey, userName).build();
            }
        }

        return applicationUri;
    }

    /**
     * Caches a definite answer under a preference key, so Play Services are queried only until a
     * true or false is stored. A pending dialog (null) returns false without being stored, so the
     * next call queries again.
     */
    public boolean checkPlayServices(Context ctx) {
        String preference_key = ctx.getString(R.string.PrefKey_PlayServices_Ok);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(prefs.contains(preference_key)){
            return prefs.getBoolean(preference_key, true);
        }

        Boolean service_ok = queryPlayServicesStatus();
        if(service_ok==null) return false;
        prefs.edit().putBoolean(preference_key, service_ok).apply();

        return service_ok;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Integer major = getChromeMajorVersion(getApplicationContext());

        // Major versions 72, 73 and 74 defer the push setup by 500 ms on the main looper. For
        // example, 73 is delayed, while 75 or an unreadable version (null) runs it immediately.
        if(major!=null && major<75 && major>=72){
            new Handler( Looper.getMainLooper()).postDelayed(this::initPushNotifications, 500);
        } else {
            initPushNotifications();
        }
    }
}
