/*
 * Robolectric tests of push registration against InstallApi, served on the address that
 * R.string.notifInstallApiUrl names. A new token is posted as pushChannel with platform 4. The
 * answer's installationId, userName and pushChannel are stored, and the
 * Refresh_Azure_NotifHub_On_PWA flag is set. The next launch adds installationId and userName to
 * the app address once; without an installationId the address stays plain and the flag stays set.
 * registerInstallation calls its ResultCallback after both answers and errors, an answer
 * relaunches the trusted web activity, and a launch asks Firebase for a token only when no
 * pushChannel is stored.
 */
package com.taldetix.meteodrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import device.Device;
import device.InstallApi;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private static final String APP = "https://app.weatherapp.example";
    private static final String REFRESH = "Refresh_Azure_NotifHub_On_PWA";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final String url = context.getString(R.string.notifInstallApiUrl);
    private InstallApi api;

    @Before
    public void startInstallApi() throws Exception {
        // Each test gets a fresh server, so its numbering of user names starts again and the first
        // channel it sees is forecaster1.
        api = new InstallApi(url);
    }

    @After
    public void stopInstallApi() {
        // Stopping frees the port for the next test and for the hand-made server in
        // callbackRunsAfterAnswerAndAfterError.
        api.stop();
    }

    /** Runs the main looper, where Volley answers, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        // The loop tries up to 500 times, 20 ms apart, about 10 s in all, because the HTTP reply
        // comes on another thread before its listener is queued on the paused main looper.
        for (int i = 0; i < 500 && !ok; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    @Test
    public void newTokenIsRegisteredAndItsAnswerStored() throws Exception {
        Robolectric.setupService(FirebaseService.class).onNewToken("token-1");
        await(() -> prefs.contains("installationId"));

        // The first POST body must carry the token as pushChannel, together with platform 4.
        JSONObject sent = api.requests.get(0);
        assertEquals("token-1", sent.getString("pushChannel"));
        assertEquals(4, sent.getInt("platform"));
        assertEquals("forecaster1", prefs.getString("userName", null));
        assertEquals("token-1", prefs.getString("pushChannel", null));
        assertTrue(prefs.getBoolean(REFRESH, false));
    }

    @Test
    public void launchAddressCarriesTheInstallationOnce() throws Exception {
        Device.installBrowser("120.0.1", true);
        // A stored installation with the refresh flag set is what makes the launch address carry
        // query parameters.
        prefs.edit().putString("installationId", "id-7").putString("userName", "ann").putBoolean(REFRESH, true).apply();
        Device.launch();
        assertEquals(APP + "?installationId=id-7&userName=ann", Device.opened().getDataString());
        // The parameters must appear only on the first launch after registration.
        Device.launch();
        assertEquals(APP, Device.opened().getDataString());

        // Without an installationId the address stays plain even with the flag set, and the flag
        // is left true for a later launch.
        prefs.edit().remove("installationId").putBoolean(REFRESH, true).apply();
        Device.launch();
        assertEquals(APP, Device.opened().getDataString());
        assertTrue(prefs.getBoolean(REFRESH, false));
    }

    @Test
    public void callbackRunsAfterAnswerAndAfterError() throws Exception {
        AtomicInteger results = new AtomicInteger();
        // results::incrementAndGet serves as the ResultCallback, so the count shows how many
        // requests have finished.
        FirebaseService.registerInstallation(context, "token-2", results::incrementAndGet);
        await(() -> results.get() == 1);
        assertEquals("token-2", prefs.getString("pushChannel", null));

        // With the server down the request fails, yet the callback must still run and the stored
        // pushChannel must remain token-2.
        api.stop();
        FirebaseService.registerInstallation(context, "token-3", results::incrementAndGet);
        await(() -> results.get() == 2);
        assertEquals("token-2", prefs.getString("pushChannel", null));

        // A one-off server on the same address answers 200 without a userName field, to show that
        // an answer replaces the stored fields rather than merging into them.
        URI uri = URI.create(url);
        HttpServer partial = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        partial.createContext(uri.getPath(), exchange -> {
            byte[] body = "{\"installationId\":\"id-9\",\"pushChannel\":\"token-4\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        partial.start();
        FirebaseService.registerInstallation(context, "token-4", results::incrementAndGet);
        await(() -> results.get() == 3);
        partial.stop(0);
        assertEquals("id-9", prefs.getString("installationId", null));
        // forecaster1, stored from the token-2 answer, must be gone, because this answer had no
        // userName.
        assertFalse(prefs.contains("userName"));
    }

    @Test
    public void answerRelaunchesTheTwaAtTheLaunchAddress() throws Exception {
        Device.installBrowser("120.0.1", true);
        // The launcher activity is a CustomTwaActivity, and it also serves as the ResultCallback
        // below.
        CustomTwaActivity activity = (CustomTwaActivity) Device.launch().get();
        // This takes the first launch's intent off the record, so the next one seen is the
        // relaunch.
        Device.opened();

        FirebaseService.registerInstallation(activity, "token-5", activity);
        Intent[] again = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled, because opened()
        // gives each intent only once.
        await(() -> (again[0] = Device.opened()) != null);
        assertEquals(Device.BROWSER, again[0].getPackage());
        assertEquals("forecaster1", again[0].getData().getQueryParameter("userName"));
    }

    /** Firebase logs this as it asks for a token on a machine without Play services. */
    static boolean tokenAsked() {
        // Robolectric keeps captured logs until ShadowLog.clear, so this stays true for the rest
        // of a test once the request was made.
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(log -> log.msg.startsWith("Failed to find package"));
    }

    @Test
    public void launchRegistersItsTokenOnlyWithoutAPushChannel() throws Exception {
        Device.startFirebase();
        // A cached true lets the launch skip the Play services dialog and go on to ask Firebase
        // for a token.
        prefs.edit().putBoolean("PlayServices_Ok", true).apply();
        Device.launch();
        await(PushRegistrationTest::tokenAsked);
        String failed = context.getString(R.string.FailToReg_FCMtoken);
        // A token request that fails for lack of Play services must not be logged as a
        // registration failure.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> failed.equals(log.msg)));

        ShadowLog.clear();
        // A stored pushChannel must skip both the Play services check and the token request, even
        // with no cached answer.
        prefs.edit().remove("PlayServices_Ok").putString("pushChannel", "token-6").apply();
        Device.launch();
        assertFalse(tokenAsked());
        assertNull(ShadowDialog.getLatestDialog());

        // A token that Firebase holds is registered, and the answer relaunches the web app with it.
        Device.installBrowser("120.0.1", true);
        prefs.edit().remove("pushChannel").putBoolean("PlayServices_Ok", true).apply();
        // This writes a token into Firebase Messaging's own preference store, so Firebase hands
        // back token-8 without reaching Play services.
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject()
                        .put("token", "token-8").put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        Device.launch();
        Intent[] again = new Intent[1];
        // The wait is for a relaunch that carries userName, which only the install API's answer
        // supplies.
        await(() -> (again[0] = Device.opened()) != null && again[0].getData().getQueryParameter("userName") != null);
        assertEquals("token-8", api.requests.get(0).getString("pushChannel"));
        assertEquals(Device.BROWSER, again[0].getPackage());
        assertEquals("forecaster1", again[0].getData().getQueryParameter("userName"));
    }
}
