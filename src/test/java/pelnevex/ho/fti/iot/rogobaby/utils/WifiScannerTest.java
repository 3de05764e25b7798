/*
 * Robolectric tests of WifiScanner's static helpers: the broadcast-driven wifi scan, the
 * location-permission request, the two reachability checks and the current SSID lookup. Scan
 * answers come from ShadowWifiManager results plus a hand-sent SCAN_RESULTS_AVAILABLE_ACTION
 * broadcast. Reachability answers arrive asynchronously and are awaited with Harness.waitFor, or
 * by advancing the main looper's clock in the timeout test.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import pelnevex.ho.fti.iot.rogobaby.ActivitySignIn;
import pelnevex.ho.fti.iot.rogobaby.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachScanGivesItsListenerOneAnswerEvenWithNoNetworks() {
        List<String> calls = new ArrayList<>();
        WifiScanner.WifiScanListener listener = new WifiScanner.WifiScanListener() {
            @Override
            public void onScanSuccess(List<ScanResult> scanResultList) {
                calls.add("success " + scanResultList.size());
            }

            @Override
            public void onScanFailure(List<ScanResult> scanResultList) {
                calls.add("failure " + scanResultList.size());
            }
        };
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty result list with EXTRA_RESULTS_UPDATED true must still call the listener, as
        // success with 0 networks.
        shadowOf(wifi).setScanResults(List.of());
        WifiScanner.scanWifi(app, listener);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScanResult> results = List.of(ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:55", "", -40, 2412));
        shadowOf(wifi).setScanResults(results);
        WifiScanner.scanWifi(app, listener); // the host broadcasts these results, not updated
        shadowOf(Looper.getMainLooper()).idle();
        // This broadcast lacks EXTRA_RESULTS_UPDATED. The expected "failure 1" shows such a
        // broadcast counts as failed while still handing over the one current result.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two entries show that each scanWifi call got one answer, so the first listener
        // did not also receive the second broadcast.
        assertEquals(List.of("success 0", "failure 1"), calls);
    }

    @Test
    public void asksForTheLocationPermissionThatFitsTheApiLevel() {
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        // At the SDK level the test runs under, request code 7 asks for fine location. With
        // SDK_INT set to P, coarse location is asked for instead.
        WifiScanner.requestWifiPermissions(activity, 7);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, hence ReflectionHelpers. finally restores it so later tests see
        // the real level even if the request throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            WifiScanner.requestWifiPermissions(activity, 7);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static Boolean check(boolean ping, String address) throws Exception {
        Boolean[] online = new Boolean[1];
        // Keeps only the first answer, so a second call of the listener cannot change the result.
        WifiScanner.InternetCheckingListener listener = isConnected -> {
            if (online[0] == null)
                online[0] = isConnected;
        };
        if (ping)
            WifiScanner.checkOnlineByPingServer(address, 3000, listener);
        else
            WifiScanner.checkOnlineByIpServer(address, 3000, listener);
        Harness.waitFor(() -> online[0] != null);
        return online[0];
    }

    @Test
    public void reachabilityChecksTellALocalNameFromAnUnresolvableOne() throws Exception {
        // localhost must be reachable by both checks. [::zz] has invalid hex digits for an IPv6
        // literal, so it cannot be parsed as an address, and both checks must give false.
        assertEquals(true, check(false, "localhost"));
        assertEquals(true, check(true, "localhost"));
        assertEquals(false, check(false, "[::zz]"));
        assertEquals(false, check(true, "[::zz]"));
    }

    @Test
    public void reachabilityCheckGivesFalseOnceItsTimeoutPasses() throws Exception {
        // Holds the serial AsyncTask executor on the latch until countDown. Work queued behind it
        // cannot answer before the 3000 ms timeouts.
        CountDownLatch busy = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        List<Boolean> online = new ArrayList<>();
        WifiScanner.checkOnlineByIpServer("localhost", 3000, online::add);
        WifiScanner.checkOnlineByPingServer("localhost", 3000, online::add);
        // 2900 ms of looper time is short of the 3000 ms timeout, so no answer may exist yet. The
        // next 100 ms reach it, and both checks must then report false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(List.of(), online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Releasing the latch lets the queued checks finish. The two-entry list below shows their
        // late results never reach the listeners a second time.
        busy.countDown();
        assertEquals(true, check(false, "localhost")); // runs after both timed-out checks
        assertEquals(List.of(false, false), online);
    }

    @Test
    public void currentSsidIsNullWithoutAnActiveNetwork() {
        // With no active network info, the callback must get null, and it must be called before
        // getCurrentWifiSSID returns, since ssid is read with no wait.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[] ssid = {"unset"};
        WifiScanner.getCurrentWifiSSID(app, result -> ssid[0] = result);
        assertEquals(null, ssid[0]);
    }
}
