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
    public void scanResultsGoToTheListener() {
        List<ScanResult> results = List.of(ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:55", "", -40, 2412));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        List<String> calls = new ArrayList<>();
        WifiScanner.scanWifi(app, new WifiScanner.WifiScanListener() {
            @Override
            public void onScanSuccess(List<ScanResult> scanResultList) {
                calls.add("success " + scanResultList.get(0).SSID);
            }

            @Override
            public void onScanFailure(List<ScanResult> scanResultList) {
                calls.add("failure " + scanResultList.get(0).SSID);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear(); // the host's own broadcast for startScan
        for (boolean updated : new boolean[]{true, false})
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success HomeWifi", "failure HomeWifi"), calls);
    }

    @Test
    public void asksForTheLocationPermissionThatFitsTheApiLevel() {
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        WifiScanner.requestWifiPermissions(activity, 7);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int sdk = Build.VERSION.SDK_INT;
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
        assertEquals(true, check(false, "localhost"));
        assertEquals(true, check(true, "localhost"));
        assertEquals(false, check(false, "[::zz]"));
        assertEquals(false, check(true, "[::zz]"));
    }

    @Test
    public void reachabilityCheckGivesFalseOnceItsTimeoutPasses() throws Exception {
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
        Boolean[] online = new Boolean[1];
        WifiScanner.checkOnlineByIpServer("localhost", 3000, isConnected -> online[0] = isConnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, online[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        busy.countDown();
        assertEquals(false, online[0]);
    }

    @Test
    public void currentSsidIsNullWithoutAnActiveNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[] ssid = {"unset"};
        WifiScanner.getCurrentWifiSSID(app, result -> ssid[0] = result);
        assertEquals(null, ssid[0]);
    }
}
