/*
 * Static Wi-Fi helpers: ask for the location permission that scans need, run one scan whose
 * results come back through a broadcast, test whether the internet can be reached by ping or by
 * DNS lookup within a timeout, and report the current SSID. getCurrentWifiSSID chains these: it
 * checks for an active network, reads the Wi-Fi connection info, runs checkOnlineByIpServer, then
 * hands back the unquoted SSID or null. The two reachability checks do their work on an AsyncTask
 * thread and answer on the main thread, racing a Handler timeout. Creating the Handler needs a
 * Looper on the calling thread, so these methods are called from the main thread.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.net.InetAddress;
import java.util.List;

public class WifiScanner {
    private static final String TAG = "WifiScanner";

    public interface WifiScanListener {
        void onScanSuccess(List<ScanResult> scanResultList);

        void onScanFailure(List<ScanResult> scanResultList);
    }

    public interface InternetCheckingListener {
        void onCheckingResult(boolean isConnected);
    }

    public interface GetCurrentWifiListener {
        void onResult(String ssid);
    }

    /**
     * Returns true when activity or permissions is null, and false as soon as any one permission
     * is not granted.
     */
    private static boolean hasPermissions(AppCompatActivity activity, String[] permissions) {
        if (activity != null && permissions != null) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void requestWifiPermissions(AppCompatActivity activity, int requestCode) {
        String[] wifiPermissions = null;
        // API 28 and below needs only coarse location for scan results, while API 29 and above
        // needs fine location.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Log.i(TAG, "requesting wifi permissions for api lvl <=28");
            wifiPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            Log.i(TAG, "requesting wifi permissions for api lvl >=29");
            wifiPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

        }
        // A request is made only when a permission is missing; the answer comes back to the
        // activity's permission-result callback under requestCode.
        if (!hasPermissions(activity, wifiPermissions)) {
            activity.requestPermissions(wifiPermissions, requestCode);
        }
    }

    public static void scanWifi(Context context, WifiScanListener listener) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // one scan, one answer: later scan broadcasts are not for this listener
                context.unregisterReceiver(this);
                // Even on failure this list holds the most recent stored results, so onScanFailure
                // still receives a possibly stale list.
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                if (scanResultList.size() == 0) {
                    Log.w(TAG, "list wifi is empty");
                }
                // The extra is true only when a new scan finished; false means the scan did not
                // complete and the results come from an earlier scan.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    Log.i(TAG, "wifi scanWifi success 1");
                    if (listener != null) {
                        listener.onScanSuccess(scanResultList);
                    }
                } else {
                    Log.i(TAG, "wifi scanWifi failure 1");
                    if (listener != null) {
                        listener.onScanFailure(scanResultList);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before the scan starts, so a scan that finishes quickly
        // cannot send its broadcast before anyone is listening.
        context.registerReceiver(wifiScanReceiver, intentFilter);
        // A refused scan is only logged here; the listener is called only if a scan-results
        // broadcast still arrives.
        boolean success = wifiManager.startScan();
        if (!success) {
            Log.i(TAG, "wifi scanWifi failure 2");
        }
    }

    /**
     * timeout is in milliseconds; the listener receives true only when ping exits with status 0
     * before that timeout.
     */
    public static void checkOnlineByPingServer(String address, int timeout, InternetCheckingListener listener) {
        class PingServerTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // One packet is sent, and waitFor blocks the background thread until ping
                    // exits; any exception, such as ping being unavailable, yields false.
                    Process ping = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", address});
                    int result = ping.waitFor();
                    Log.w(TAG, "ping ok, return online?");
                    return result==0;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "ping failed, return offline");
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean connected) {
                listener.onCheckingResult(connected);
            }
        };

        final PingServerTask checkTask = new PingServerTask();
        // The timeout runs on the calling thread's Looper, so the listener gets its answer on that
        // thread either way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the task is still running when the timeout fires, cancel makes AsyncTask skip
                // its own onPostExecute, so the direct call delivers false exactly once. For
                // example, with a 3000 ms timeout and a 5000 ms ping, the listener gets false at
                // 3000 ms; a task that already finished is left alone.
                if (checkTask.getStatus()==AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "ping timeout, return false");
                    checkTask.cancel(true);
                    checkTask.onPostExecute(false);
                }
            }
        }, timeout);
        // The task starts after the timeout is posted, so the timeout counts from now, including
        // any time spent waiting behind other AsyncTasks.
        checkTask.execute(address);
    }

    public static void checkOnlineByIpServer(String address, int timeout, InternetCheckingListener listener) {
        class IpServerTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // This only resolves the name through DNS; a failed lookup throws and yields
                    // false, so it tests name resolution, not whether the host answers.
                    InetAddress inetAddress = InetAddress.getByName(params[0]);
                    Log.i(TAG, "ip ok, return online?");
                    return !inetAddress.toString().equals("");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean connected) {
                listener.onCheckingResult(connected);
            }
        };

        final IpServerTask checkTask = new IpServerTask();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This uses the same timeout race as the ping check: a lookup still running is
                // cancelled and reported as false.
                if (checkTask.getStatus()==AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "ip timeout, return false");
                    checkTask.cancel(true);
                    checkTask.onPostExecute(false);
                }
            }
        }, timeout);
        checkTask.execute(address);
    }

    public static void getCurrentWifiSSID(Context context, GetCurrentWifiListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which takes the last branch.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The active network may be mobile data; whether Wi-Fi is in use is decided below from the
        // connection info's SSID.
        if (info != null && info.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                // From here the answer is asynchronous: it arrives on the main thread after the
                // DNS lookup or the 3000 ms timeout.
                checkOnlineByIpServer("www.google.com", 3000, new InternetCheckingListener() {
                    @Override
                    public void onCheckingResult(boolean isConnected) {
                        if (isConnected) {
                            // A reported SSID of "\"HomeNet\"" becomes HomeNet once the first and
                            // last characters are removed.
                            String ssid = connectionInfo.getSSID();
                            // a name is reported wrapped in quotes; anything else, such as
                            // "<unknown ssid>", is no name
                            listener.onResult(ssid.startsWith("\"") ? ssid.substring(1, ssid.length() - 1) : null);
                            Log.i(TAG, "all right, return ssid");
                        } else {
                            listener.onResult(null);
                            Log.w(TAG, "internet not connected, return null");
                        }
                    }
                });
            } else {
                // The two failure branches call the listener before this method returns, unlike
                // the asynchronous success path.
                listener.onResult(null);
                Log.w(TAG, "cannot get wifi info, return null");
            }
        } else {
            listener.onResult(null);
            Log.w(TAG, "wifi not connected, return null");
        }
    }

}
