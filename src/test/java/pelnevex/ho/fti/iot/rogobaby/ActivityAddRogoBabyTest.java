/*
 * Robolectric tests of the add-device wizard. They cover walking its steps, the blank-input
 * checks, waiting for a speaker to announce its MAC over MQTT, the timeout, leaving while waiting,
 * and the location permission prompt. setUp starts the test broker and binds a real MqttService
 * into the app, so the activity's MQTT client can connect. It also removes the active network info
 * and makes every clip a 500 ms clip. Tests reach a wizard step through wizardAt, then check the
 * device stored in the StandInServer and in the local DbDevice cache.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelnevex.ho.fti.iot.rogobaby.Harness.click;
import static pelnevex.ho.fti.iot.rogobaby.Harness.latestDialog;
import static pelnevex.ho.fti.iot.rogobaby.Harness.type;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;

import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.PermissionUtil;
import pelnevex.ho.fti.iot.rogobaby.utils.RogoBabyMqtt;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddRogoBabyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by wizardAt, so a test can look up the same user and devices in the StandInServer.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // The broker runs before any activity exists, so the activity's first connect can succeed.
        Harness.startBroker();
        MqttService service = Robolectric.setupService(MqttService.class);
        // Robolectric does not bind services by itself. This maps the MqttService component to the
        // binder of a real service instance, so the app's bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
        // With this, the connectivity manager reports no active network info to the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Every data source reports a 500 ms clip with no preparation delay, so playback ends in
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Signs in, opens the wizard and walks it to the given step with the given label and SSID. */
    private ActivityAddRogoBaby wizardAt(int step, String label, String ssid) throws Exception {
        email = "add" + step + label.length() + "@example.com";
        Harness.signIn(app, email);
        ActivityAddRogoBaby activity = Robolectric.setupActivity(ActivityAddRogoBaby.class);
        // At most four clicks are made here. Step 4 stops after four, and step 5 makes its fifth
        // click below, after the first fields are filled.
        for (int i = 0; i < step && i < 4; i++)
            click(activity, R.id.button_add_device);
        type(activity, R.id.df_edittext_label_device, label);
        type(activity, R.id.df_edittext_desc_device, "Phòng ngủ");
        // Only step 5 moves on to the Wi-Fi fields and fills them. At step 4 the ssid argument is
        // not used.
        if (step == 5) {
            click(activity, R.id.button_add_device);
            type(activity, R.id.df_edittext_wifi_ssid, ssid);
            type(activity, R.id.df_edittext_wifi_password, "wifi-pass");
        }
        return activity;
    }

    private static boolean connected(ActivityAddRogoBaby activity) {
        // Reads the activity's private client by reflection. It is null until the activity creates
        // it.
        RogoBabyMqtt mqtt = ReflectionHelpers.getField(activity, "rogoBabyMqtt");
        return mqtt != null && mqtt.isConnected();
    }

    @Test
    public void addsTheSpeakerThatAnnouncesItselfAfterTheClipPlayedTwice() throws Exception {
        ActivityAddRogoBaby activity = wizardAt(5, "Loa của bé", "HomeWifi");
        // The last click starts the setup: the clip plays and the wait for the announcement
        // begins.
        click(activity, R.id.button_add_device);
        Harness.waitFor(() -> connected(activity));
        Harness.stopBroker(); // the app reconnects by itself
        Harness.startBroker();
        // The user id in the StandInServer's record names the per-user configuration topic.
        JsonObject user = Harness.standIn().user(email);
        String topic = "emqx/rogo/mobile/" + user.get("id").getAsLong() + "/configuration";
        // A separate plain Paho client plays the speaker, on the port from the broker.port system
        // property.
        MqttClient speaker = new MqttClient("tcp://127.0.0.1:" + Integer.getInteger("broker.port"),
                MqttClient.generateClientId(), new MemoryPersistence());
        speaker.connect();
        // A message without the MAC ends the wait at once with the error; then the setup runs again.
        long start = SystemClock.uptimeMillis();
        // Sent in order: first an object without a MAC, then one that carries it.
        for (String message : new String[]{"{}", "{\"event\":{\"payload\":{\"mac\":\"AA:BB:CC:DD:EE:FF\"}}}"}) {
            Harness.waitFor(() -> {
                try {
                    // QoS 1 and not retained. The message is sent again on every poll, because a
                    // copy published before the activity subscribes after its reconnect is lost.
                    speaker.publish(topic, message.getBytes(), 1, false);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Each poll advances the main looper by 100 ms, so the activity's handlers and
                // timers run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The poll ends when the activity finishes after adding the device, or when an
                // error dialog shows.
                return activity.isFinishing() || latestDialog() != null && latestDialog().isShowing();
            });
            // Still open here means the first message produced the error dialog.
            if (!activity.isFinishing()) {
                // Robolectric's clock advances only with idleFor. Staying under 40 s shows the
                // empty message ended the wait, not the timeout.
                assertTrue(SystemClock.uptimeMillis() - start < 40_000);
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Six clicks walk the wizard from its first guide back into the setup.
                for (int step = 0; step <= 5; step++)
                    click(activity, R.id.button_add_device);
            }
        }
        speaker.disconnect();

        JsonObject device = Harness.standIn().devicesOf(email).get(0);
        assertEquals("Loa của bé", device.get("label").getAsString());
        assertEquals("Phòng ngủ", device.get("description").getAsString());
        assertEquals("AA:BB:CC:DD:EE:FF", device.get("macAddress").getAsString());
        // The stored record must carry these fixed type, control-type and manufacturer ids.
        assertEquals(12, device.get("typeId").getAsInt());
        assertEquals(3, device.get("controlTypeId").getAsInt());
        assertEquals(5002, device.get("manufacturerId").getAsInt());
        // The device's networkId must equal the one in the user's record.
        assertEquals(user.get("networkId"), device.get("networkId"));
        // The local cache, opened without an auth, holds the same cloud id.
        assertEquals(device.get("id").getAsLong(), new DbDevice(activity, null).getDevices().get(0).getId());
        // The MQTT service was unbound exactly once when the activity finished.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void blankLabelOrSsidShowsItsDialogAndStays() throws Exception {
        ActivityAddRogoBaby activity = wizardAt(4, "  ", null);
        // A label of only spaces counts as blank. The dialog shows and the Wi-Fi switcher stays on
        // child 0.
        click(activity, R.id.button_add_device);
        assertTrue(latestDialog().isShowing());
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.view_switcher_wifi)).getDisplayedChild());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(activity, R.id.df_edittext_label_device, "Loa");
        click(activity, R.id.button_add_device);
        // An SSID of a single space is refused in the same way.
        type(activity, R.id.df_edittext_wifi_ssid, " ");
        click(activity, R.id.button_add_device);
        assertTrue(latestDialog().isShowing());
        // The spinner stays hidden and the button stays visible, so setup never started.
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_add_device).getVisibility());
    }

    @Test
    public void noAnnouncementWithinFortySecondsShowsTheErrorAndThenTheWizard() throws Exception {
        ActivityAddRogoBaby activity = wizardAt(5, "Loa", "HomeWifi");
        click(activity, R.id.button_add_device);
        // The spinner shows as soon as setup starts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
        Harness.waitFor(() -> {
            // 500 ms of looper time per poll carries the wait past its limit until the error
            // dialog appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return latestDialog() != null && latestDialog().isShowing();
        });
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_switcher_1).getVisibility());
        // Nothing was added in the StandInServer.
        assertTrue(Harness.standIn().devicesOf(email).isEmpty());

        // The wizard runs again from guide 0; a clip that can't be loaded shows the error too.
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.view_switcher_1)).getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_add_device).getVisibility());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        // Six clicks run the wizard into setup again, where the unloadable clip raises the dialog.
        for (int step = 0; step <= 5; step++)
            click(activity, R.id.button_add_device);
        Harness.waitFor(() -> latestDialog().isShowing());
    }

    @Test
    public void leavingWhileWaitingForTheSpeakerShowsNoError() throws Exception {
        ActivityAddRogoBaby activity = wizardAt(5, "Loa", "HomeWifi");
        click(activity, R.id.button_add_device);
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Waits until the client is connected and the private isWaitingMacAddress flag, read
            // by reflection, is true.
            return connected(activity) && ReflectionHelpers.<Boolean>getField(activity, "isWaitingMacAddress");
        });
        // Dropping the broker breaks the connection while the activity is still waiting.
        Harness.stopBroker();
        Harness.waitFor(() -> !connected(activity));
        activity.onBackPressed();
        // Advancing 41 s passes the 40 s wait after leaving, and no dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(null, latestDialog());
        // Leaving also unbinds the MQTT service once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void asksForLocationOnResumeAndReadsTheSsidAgainOnceCoarseIsGranted() {
        // Opened without signing in. Resuming already asks for permissions.
        ActivityAddRogoBaby activity = Robolectric.setupActivity(ActivityAddRogoBaby.class);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Two permissions are requested, and camera is not among the ones granted.
        assertEquals(2, asked.length);
        assertFalse(PermissionUtil.hasPermissions(activity, Manifest.permission.CAMERA));
        EditText ssid = activity.findViewById(R.id.df_edittext_wifi_ssid);
        ssid.setText("typed");
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int denied = PackageManager.PERMISSION_DENIED;
        // Request code 1 with both location permissions denied leaves the typed SSID alone.
        activity.onRequestPermissionsResult(1, permissions, new int[]{denied, denied});
        assertEquals("typed", ssid.getText().toString());
        // Coarse alone is enough. The SSID is read again and replaces the typed text, and here it
        // reads back empty.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, denied});
        assertEquals("", ssid.getText().toString());
    }
}
