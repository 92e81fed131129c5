package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.GeneralSettingsFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import cloud.CloudServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule: runs the cloud stand-in of stubs/cloud twice on loopback, as the cloud (which holds
 * the allow-list) and as the integration endpoint it allows, points the app's settings at them,
 * gives Robolectric a validated Internet connection and the app a CloudUploader for this test's
 * Application.
 */
public class CloudStandIn extends ExternalResource {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";
    public Path scans;
    public String url;
    private CloudServer cloud;
    private CloudServer integration;

    @Override
    protected void before() throws Exception {
        Path dir = Files.createTempDirectory("cloud");
        Path accounts = Files.write(dir.resolve("accounts.txt"), (EMAIL + "," + PASSWORD + ",Ann Example\n").getBytes());
        Path allowList = Files.write(dir.resolve("allowed.txt"), new byte[0]);
        scans = dir.resolve("scans");
        integration = CloudServer.start(0, accounts, allowList, scans);
        url = "http://127.0.0.1:" + integration.port();
        cloud = CloudServer.start(0, accounts, Files.write(allowList, url.getBytes()), dir.resolve("unused"));

        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("generalPreferences", 0).edit()
                .putString(IonClient.SVCLOUD_URL_KEY, "http://127.0.0.1:" + cloud.port())
                .putString(GeneralSettingsFragment.contiUploadUrlKey, url)
                .putString(WaitForReconnectTask.PROBE_HOST_KEY, "127.0.0.1") // the reconnect probe
                .putInt(WaitForReconnectTask.PROBE_PORT_KEY, integration.port())
                .commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The app's singletons keep the first Application they were given; each test has its own.
        for (Class<?> c : new Class<?>[]{CloudUploader.class, IonClient.class, WifiDirectModeManager.class}) {
            Field instance = c.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CloudUploader.get(app);
    }

    @Override
    protected void after() {
        cloud.stop();
        integration.stop();
    }

    /** Runs the main looper, where AsyncTask and Ion deliver, until done holds (at most 10 s). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for the cloud stand-in", done.call());
    }
}
