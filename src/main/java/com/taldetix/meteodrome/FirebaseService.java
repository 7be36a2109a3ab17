/*
 * Handles Firebase Cloud Messaging events and registers this install's push token with the app's
 * install API. A token is posted as JSON through a per-call Volley queue. The reply's installation
 * id, user name and push channel are saved to default preferences, and a flag is raised so the
 * launch URI carries them once. The queue is then stopped and any callback is told. Incoming
 * messages are parsed into a payload. If the payload is valid and notifications are permitted, it
 * is shown with a tap action that opens CustomTwaDynamicActivity at the payload's destination
 * path.
 */
package com.taldetix.meteodrome;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import push.ResultCallback;
import push.NotificationPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService{
    private final String tag = "FirebaseService";

    /**
     * Handles the response of the install API.
     */
    private static void handleInstallResponse(Context ctx, RequestQueue queue, ResultCallback callback, JSONObject jsonResponse){

        // A null reply stores nothing but still stops the queue and notifies the callback, so the
        // caller's launch proceeds.
        if(jsonResponse == null){
            queue.stop();

            if (callback != null) {
                callback.onResult();
            }

            return;
        }

        // The finally block makes sure the queue stops and the callback fires even if reading or
        // saving a value throws.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Each value is written when non-empty and removed when absent or empty, so a reply
            // that omits a field clears its old copy.
            storeJsonValue(ctx, prefs, jsonResponse, R.string.JsonKey_installationId);
            storeJsonValue(ctx, prefs, jsonResponse, R.string.JsonKey_userName);
            storeJsonValue(ctx, prefs, jsonResponse, R.string.JsonKey_pushChannel);

            String refresh_key = ctx.getString(R.string.PrefKey_Refresh_Azure_NotifHub_On_PWA);
            // CustomTwaActivity.getLaunchingUrl() reads this flag to append the install id and user name to the
            // launch URI once.
            prefs.edit().putBoolean(refresh_key, true).apply();
        }
        finally {
            queue.stop();

            if (callback !=null){
                callback.onResult();
            }
        }
    }

    private static void handleInstallError(RequestQueue queue, ResultCallback callback, VolleyError error){
        Throwable throwable = error.getCause();
        String errorMessage = error.getLocalizedMessage();

        // Only errors with a cause are logged, with the cause's message used as the log tag. In
        // every case the queue stops and the callback fires, as on the success path.
        if (throwable != null) {
            if (errorMessage == null) {
                errorMessage = "Unknown error";
            }
            Log.println(Log.ERROR,
                    throwable.getMessage(),
                    errorMessage);
        }

        queue.stop();

        if (callback != null) {
            callback.onResult();
        }
    }

    private static void storeJsonValue(Context ctx, SharedPreferences prefs, JSONObject jsonResponse, int keyId){
        String key = ctx.getString(keyId);
        storePreference(key, getJsonString(jsonResponse, key), prefs);
    }

    private static void storePreference(String key, String value, SharedPreferences prefs) {
        SharedPreferences.Editor editor = null;
        // A null or empty value removes the key, or returns early when the key is already absent;
        // editor stays null only on that early return.
        if (isNonEmpty(value)) {
            editor = prefs.edit().putString(key, value);
        } else {
            if (prefs.contains(key)){
                editor = prefs.edit().remove(key);
            } else{
                return;
            }
        }

        editor.apply();
    }

    private static void applyChannelSound(NotificationChannel channel) {
        // NotificationChannel exists only from API 26, so older devices get no channel sound here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(soundUri, attributes);
        }
    }

    /**
     * A null context or token returns before any request, and the callback is never called.
     */
    public static void registerInstallation(Context context, String refreshedToken, ResultCallback callback) {
        if (context == null){
            return;
        }

        if (refreshedToken==null){
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put(context.getString(R.string.JsonKey_pushChannel), refreshedToken);
            json.put(context.getString(R.string.JsonKey_platform), 4);

            String url = context.getString(R.string.notifInstallApiUrl);
            // A new queue is made per call; the response and error handlers stop it after the
            // single request completes.
            RequestQueue queue = Volley.newRequestQueue(context);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, response -> {
                handleInstallResponse(context, queue, callback, response);
            }, error -> {
                handleInstallError(queue, callback, error);
            });

            queue.add(request);

        } catch (Exception ex){
            // Failures while building the request are only printed, and the callback is not called
            // on this path.
            ex.printStackTrace();
        }
    }

    public static boolean isNonEmpty(String s) {
        if(s==null) return false;
        return !s.isEmpty();
    }

    private Notification buildNotification(Context context, NotificationPayload notification){
        // NEW_TASK is required when starting from a non-activity context. CLEAR_TASK replaces
        // whatever task the activity already had.
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        Intent dynamicIntent = new Intent(context, CustomTwaDynamicActivity.class);
        dynamicIntent.setFlags(intentFlags);

        String deeplinkKey = context.getString(R.string.notifDestinationPathKey);
        dynamicIntent.putExtra(deeplinkKey, notification.destinationPath);

        // With a fixed request code and FLAG_UPDATE_CURRENT, a later notification's extras
        // overwrite an earlier one's, so any pending tap opens the latest destination path.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, dynamicIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, notification.channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(notification.title)
                        .setContentText(notification.text)
                        .setTicker(notification.ticker)
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Set on API 24 and up; from API 26 the channel's own sound governs playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setSound(defaultSoundUri);
        }


        return notificationBuilder.build();
    }

    /**
     * Called on each launch by CustomTwaActivity. Creating a channel whose id already exists does
     * not add a second one.
     */
    public static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(
                    context,
                    NotificationManager.IMPORTANCE_HIGH,
                    context.getString(R.string.default_channel_id),
                    context.getString(R.string.default_channel_name),
                    context.getString(R.string.default_channel_desc));
        }
    }

    private static void createChannel(Context context, int importance, String channelId, CharSequence channelName, String channelDescription) {
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.setShowBadge(true);
        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        applyChannelSound(notificationChannel);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private static String getJsonString(JSONObject jsonObject, String key) {
        String val = null;
        try {
            // isNull is true for both a missing key and a JSON null, so either yields null. A
            // JSONException is swallowed and also yields null.
            if (!jsonObject.isNull(key)) {
                val = jsonObject.getString(key);
            }
        } catch (JSONException e) {
        }
        return val;
    }

    public void showNotification(Context context, int uId, NotificationPayload notification){
        Notification mNotification = buildNotification(context, notification);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Skip if the notification permission is not granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(uId, mNotification);
    }

    @Override
    public void onMessageReceived(RemoteMessage message){

        Log.d(tag, "From: " + message.getFrom());

        Context context = getApplicationContext();
        NotificationPayload notification = new NotificationPayload(context, message);
        // Payloads that report themselves invalid are dropped without any notification.
        if(!notification.isValid()) return;

        // Every message uses id 88, so each new notification replaces the previous one instead of
        // stacking.
        showNotification(context, 88, notification);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(tag, getString(R.string.RefTokenMsg) + refreshedToken);
        try {
            // Registers with no callback, so a background token refresh updates the server without
            // launching anything.
            registerInstallation(this, refreshedToken, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
