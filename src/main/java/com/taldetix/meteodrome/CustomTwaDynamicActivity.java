/*
 * Opens a TWA at a destination taken from the launch intent; FirebaseService points notification
 * taps at this activity. onCreate picks the destination path extra, or a default address when it
 * is absent. It builds an intent builder with a black toolbar and navigation bar plus extra
 * origins, then binds to the custom tabs service of the picked provider. When the service
 * connects, a session is made and the TWA intent is built on it and started. This activity then
 * finishes. onDestroy unbinds if a binding was made.
 */
package com.taldetix.meteodrome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.Arrays;
import java.util.List;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

public class CustomTwaDynamicActivity extends Activity {

    private TrustedWebActivityIntentBuilder twaIntentBuilder;
    private CustomTabsServiceConnection serviceConnection;
    private boolean bound = false;

    /**
     * twaIntentBuilder must be set before binding, because the connection callback reads it as
     * soon as the service connects.
     */
    private CustomTabsServiceConnection createServiceConnection() {
        return new CustomTabsServiceConnection() {
            CustomTabsSession session = null;

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                session = client.newSession(null, 45);

                if (session == null) {
                    Toast.makeText(CustomTwaDynamicActivity.this, "Couldn't get session from provider.", Toast.LENGTH_LONG)
                            .show();
                }

                Intent intent = twaIntentBuilder
                        .build(session)
                        .getIntent();

                // Adds a referrer extra to the launch intent before starting it.
                intent.putExtra(Intent.EXTRA_REFERRER,
                        Uri.parse("android-app://com.google.androidbrowserhelper?twa=true"));
                startActivity(intent);
                // Finishing right after the start keeps this launcher out of the back stack.
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                session = null;
            }
        };
    }

    public void bindTwaService() {
        TwaProviderPicker.Action chromeInfo = TwaProviderPicker.pickProvider(getPackageManager());
        // The bound flag stops repeat calls from opening a second connection. The provider is
        // still picked on every call.
        if(!bound){
            serviceConnection = createServiceConnection();
            CustomTabsClient.bindCustomTabsService(this, chromeInfo.provider, serviceConnection);
            bound = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passed to setAdditionalTrustedOrigins, so these origins are accepted alongside the
        // destination's own origin.
        List<String> whitelist = Arrays.asList(
                "https://www.3bmeteo.com/",
                "https://www.ilmeteo.it/",
                "https://www.worldweatheronline.com/",
                "https://openweathermap.org/",
                "https://www.accuweather.com/",
                "https://www.weatherapp.example");
        Context ctx = getApplicationContext();

        String destinationPathKey = ctx.getString(R.string.notifDestinationPathKey);
        String destinationPath = getIntent().getStringExtra(destinationPathKey);
        // A launch without the extra, such as one not coming from a notification, uses the default
        // address.
        if(destinationPath == null){
            destinationPath = "https://app.weatherapp.example";
        }

        Uri applicationUri = Uri.parse(destinationPath);

        // 1.) Create a Trusted Web Activity intent builder.
        CustomTabColorSchemeParams colorScheme = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.BLACK)
                .setNavigationBarColor(Color.BLACK)
                .build();
        twaIntentBuilder = new TrustedWebActivityIntentBuilder(applicationUri)
                .setDefaultColorSchemeParams(colorScheme);
        twaIntentBuilder = twaIntentBuilder.setAdditionalTrustedOrigins(whitelist);

        // 2.) Launch the Trusted Web Activity!
        bindTwaService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a connection this activity bound is unbound, and the flag is reset.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
