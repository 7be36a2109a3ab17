package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the device, with Robolectric as the host: it installs a browser stand-in, starts
 * Firebase as Android does at process start, and starts the app's launcher activity as a launcher
 * does. `mvn -q test -Dtest=Device` runs it and prints what the app opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    public static final String BROWSER = "com.android.chrome";

    /** Installs the browser: an https VIEW activity and a custom-tabs service that takes TWAs. */
    public static void installBrowser(String versionName, boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        info.applicationInfo.enabled = enabled;
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        // The browser carries one fixed signature rather than its publisher's, so any signature
        // check sees this value.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0badc0de")});
        packages.installPackage(info);

        ComponentName viewer = new ComponentName(BROWSER, BROWSER + ".Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, view);

        ComponentName tabs = new ComponentName(BROWSER, BrowserStandIn.class.getName());
        IntentFilter twa = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        twa.addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, twa);
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, tabs, new BrowserStandIn().onBind(bind));
    }

    /** Runs Firebase's init provider, as Android does at process start. */
    public static void startFirebase() {
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider";
        Robolectric.setupContentProvider(FirebaseInitProvider.class, authority);
    }

    /** Starts the launcher activity that the manifest names, with a launcher's intent. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // idle runs only the tasks that are due now on Robolectric's paused main looper. Delayed
        // posts wait until a test advances the clock, whereas a device runs them on time.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The next activity that the app started, or null. */
    public static Intent opened() {
        // This takes the next entry off Robolectric's record of started intents, so each intent is
        // returned once and a second call gives the one after it, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        installBrowser("120.0.6099.43", true);
        startFirebase();
        launch();
        Intent opened = opened();
        System.out.println(opened == null ? "The app opened nothing."
                : "The app opened " + opened.getData() + " in " + opened.getPackage());
    }
}
