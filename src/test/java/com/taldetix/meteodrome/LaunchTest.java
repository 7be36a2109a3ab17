package com.taldetix.meteodrome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheWebAppInTheBrowser() throws Exception {
        Device.installBrowser("120.0.6099.43", true);
        Device.startFirebase();
        Device.launch();
        Intent opened = Device.opened();
        assertEquals(Device.BROWSER, opened.getPackage());
        assertEquals("https://app.weatherapp.example", opened.getDataString());
    }
}
