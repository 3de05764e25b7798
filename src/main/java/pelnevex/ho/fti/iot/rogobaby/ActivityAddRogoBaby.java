/*
 * Walks the user through a multi-step wizard that ends by provisioning a baby device over the
 * network. Clicks on the single button flip a chain of view switchers and collect a label and
 * Wi-Fi credentials. The credentials are then sent to the cloud for an audio clip, which is played
 * twice. Meanwhile, once the signed-in user's id is known, an MQTT client is connected. After
 * playback, the screen waits up to 40 seconds for a message carrying the device's MAC address,
 * then fetches the network id and stores the device through DbDevice. The flags isStarting and
 * isWaitingMacAddress and the field macAddressDevice decide which MQTT message is accepted, and
 * every failure leads to one error dialog that resets the wizard.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.ybq.android.spinkit.SpinKitView;

import pelnevex.ho.fti.iot.rogobaby.cloud.CloudCallback;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdToken;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdUserInfo;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.entity.DeviceType;
import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DialogUtils;
import pelnevex.ho.fti.iot.rogobaby.utils.LogR;
import pelnevex.ho.fti.iot.rogobaby.utils.PermissionUtil;
import pelnevex.ho.fti.iot.rogobaby.utils.RogoBabyMqtt;
import pelnevex.ho.fti.iot.rogobaby.utils.WifiScanner;

import org.json.JSONObject;

public class ActivityAddRogoBaby extends AppCompatActivity implements View.OnClickListener{

    /**
     * Matched in onRequestPermissionsResult so that only this screen's own location request is
     * handled there.
     */
    private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 1;
    /**
     * Requested on every resume until granted. A granted coarse location makes the screen read the
     * current SSID again to prefill the SSID field.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private final String TAG = "ActivityAddRogoBaby";

    /**
     * Ranges 0..5. Each click advances it by one, but step 4 advances only with a non-blank label
     * and step 5 never advances. Dismissing the error dialog sets it back to 0.
     */
    private int currentStep = 0;
    private ViewSwitcher viewSwitcher1, viewSwitcher2, viewSwitcher3, viewSwitcher4, viewSwitcherWifi;
    private EditText editTextSsid, editTextPassword, editTextLabel, editTextDesc;
    private SpinKitView spinKitView;
    private Button button;
    /**
     * Shared with DbDevice and used here for the user id, the network id and the device token.
     */
    private FptIdAuth fptIdAuth;
    /**
     * One field is reused for every dialog. The dismiss lambdas read the field when they run, so
     * they dismiss whichever dialog was assigned last.
     */
    private AlertDialog alertDialog;
    private DbDevice dbDevice;
    private MediaPlayer mediaPlayer;
    /**
     * Counts finished plays of the current clip and is only ever 0 or 1. The second completion
     * sets it back to 0.
     */
    private int count = 0;

    private RogoBabyMqtt rogoBabyMqtt;
    /**
     * Bound to the main looper, so the MAC timeout runs showError on the UI thread.
     */
    private Handler mHandler;
    private Runnable runnableWaitingMac;
    /**
     * Becomes true only after the second playback completes. It is cleared when an announcement is
     * taken or when the error dialog resets the screen.
     */
    private boolean isWaitingMacAddress = false;
    /**
     * Null until an announcement is parsed. While it is non-null, later announcements are ignored
     * until showError's reset clears it.
     */
    private String macAddressDevice;
    /**
     * Set when the cloud returns the audio URL. Until then, every MQTT message is only logged.
     */
    private boolean isStarting = false;
    private String urlAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // Built before DbDevice because DbDevice's constructor takes it.
        fptIdAuth = new FptIdAuth(this);
        dbDevice = new DbDevice(this, fptIdAuth);
        viewSwitcher1 = findViewById(R.id.view_switcher_1);
        viewSwitcher2 = findViewById(R.id.view_switcher_2);
        viewSwitcher3 = findViewById(R.id.view_switcher_3);
        viewSwitcher4 = findViewById(R.id.view_switcher_4);
        viewSwitcherWifi = findViewById(R.id.view_switcher_wifi);
        editTextSsid = findViewById(R.id.df_edittext_wifi_ssid);
        editTextPassword = findViewById(R.id.df_edittext_wifi_password);
        editTextLabel = findViewById(R.id.df_edittext_label_device);
        editTextDesc = findViewById(R.id.df_edittext_desc_device);
        spinKitView = findViewById(R.id.spin_kit);
        button = findViewById(R.id.button_add_device);
        button.setOnClickListener(this);
        // The SSID arrives through a callback, so the field may fill in after the screen is
        // already shown.
        WifiScanner.getCurrentWifiSSID(this, ssid -> editTextSsid.setText(ssid));

        mHandler = new Handler(Looper.getMainLooper());
        // MAC-announcement timeout. It is posted when playback ends and removed when an
        // announcement arrives or the screen is left.
        runnableWaitingMac = () -> showError();

        // Called at creation so the MQTT client can connect while the user is still going through
        // the wizard. Messages that arrive before the flags are set are logged and dropped.
        init();
    }

    private void init() {
        LogR.E(TAG, "init::");
        // The MQTT client is keyed by the user id. If user info fails, onGetUserFailure does
        // nothing and no client exists. After playback, the 40 s timeout then shows the error.
        fptIdAuth.getUserInfor(new FptIdAuth.OnGetUserCallback() {
            @Override
            public void onGetUserSuccess(FptIdUserInfo fptIdUserInfo) {
                LogR.E(TAG, "onGetUserSuccess:" + fptIdUserInfo.getId());
                rogoBabyMqtt = new RogoBabyMqtt(fptIdUserInfo.getId(), getApplicationContext(), new RogoBabyMqtt.RogoBabyMqttListener() {
                    @Override
                    public void onConnectionState(RogoBabyMqtt.MqttState mqttState) {
                        LogR.E(TAG, "onConnectionState::" + mqttState);
                    }

                    @Override
                    public void onMessageArrived(String topic, String message) {
                        LogR.V(TAG, "onMessageArrived::" + message);

                        // The device announces itself with its MAC address in event.payload.mac
                        if(isStarting && isWaitingMacAddress && macAddressDevice == null) {
                            // Waiting ends and the timeout is cancelled before parsing. A
                            // malformed message therefore reaches the error through the catch, not
                            // through the timeout.
                            isWaitingMacAddress = false;
                            mHandler.removeCallbacks(runnableWaitingMac);
                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                JSONObject event = jsonObject.getJSONObject("event");
                                JSONObject payload = event.getJSONObject("payload");
                                // getString and getJSONObject throw if event, payload or mac is
                                // absent. The catch below shows the error.
                                macAddressDevice = payload.getString("mac");
                                // The network id is requested only once the MAC is known. The
                                // label and description are read from the fields when this
                                // callback runs.
                                fptIdAuth.getNetworkId(new FptIdAuth.OnGetNetworkIdCallback() {
                                    @Override
                                    public void onGetNetworkId(long networkId) {
                                        String label = editTextLabel.getText().toString();
                                        String desc = editTextDesc.getText().toString();
                                        BabyDevice babyDevice = new BabyDevice();
                                        babyDevice.setLabel(label);
                                        babyDevice.setDescription(desc);
                                        babyDevice.setMacAddress(macAddressDevice);
                                        babyDevice.setTypeId(DeviceType.ROGOBABY.getDeviceTypeCode());
                                        babyDevice.setControlTypeId(3);
                                        babyDevice.setManufacturerId(5002);
                                        babyDevice.setNetworkId(networkId);

                                        dbDevice.addDevice(babyDevice, new DbDevice.OnAddDeviceListener() {
                                            @Override
                                            public void onAddDeviceSuccess() {
                                                // Leaving through onBackPressed also disconnects
                                                // MQTT and releases the player.
                                                onBackPressed();
                                            }

                                            @Override
                                            public void onAddDeviceFailure() {
                                                showError();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onGetNetworkIdFailure() {
                                        showError();
                                    }
                                });
                            } catch (Exception ignored) {
                                showError();
                            }
                        }
                    }
                });
                // Connects only after the listener is registered, so no message arrives without a
                // handler.
                rogoBabyMqtt.connect();
            }

            @Override
            public void onGetUserFailure() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (currentStep){
            case 0:
                // Steps 0 to 3 each flip one switcher to its second child. showError's
                // showPrevious calls undo exactly these flips.
                viewSwitcher1.showNext();
                currentStep++;
                break;
            case 1:
                viewSwitcher2.showNext();
                currentStep++;
                break;
            case 2:
                viewSwitcher3.showNext();
                currentStep++;
                break;
            case 3:
                viewSwitcher4.showNext();
                currentStep++;
                break;
            case 4:
                // Trimming rejects a label made only of spaces. For example, "  " trims to length
                // 0, so the dialog shows and currentStep stays 4.
                if(editTextLabel.getText().toString().trim().length() > 0) {
                    viewSwitcherWifi.showNext();
                    currentStep++;
                } else {
                    alertDialog = DialogUtils.getDialogPositive(this, "Tên thiết bị",
                            "Vui lòng đặt tên thiết bị",
                            () ->  alertDialog.dismiss());
                    alertDialog.show();
                }
                break;
            case 5:
                String ssid = editTextSsid.getText().toString();
                // Only the SSID is checked. An empty password is passed on as it is.
                String passord = editTextPassword.getText().toString();
                if(ssid.trim().length() > 0) {
                    // A device token is fetched first. Its refresh token, not an access token, is
                    // what the audio config request receives.
                    fptIdAuth.onGetAccessTokenForDevice(new FptIdAuth.OnLoginCallback() {
                        @Override
                        public void onLoginSuccess(FptIdToken fptIdToken) {
                            CloudCallback.getAudioConfigBaby(ssid, passord, fptIdToken.getRefresh_token(), new CloudCallback.OnAudioConfigBabyListener() {
                                @Override
                                public void onAudioUrl(String audioUrl) {
                                    urlAudio = audioUrl;
                                    // Set before playback starts, so an announcement becomes
                                    // eligible as soon as playback finishes and waiting begins.
                                    isStarting = true;
                                    playAudio(urlAudio);
                                }

                                @Override
                                public void onFailure() {
                                    showError();
                                }
                            });
                        }

                        @Override
                        public void onLoginFailure() {
                            showError();
                        }
                    });

                    // The form and button are hidden at once, before either async result arrives.
                    // With the button gone, step 5 cannot be clicked again until the error dialog
                    // restores it.
                    viewSwitcher1.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    spinKitView.setVisibility(View.VISIBLE);

                } else {
                    alertDialog = DialogUtils.getDialogPositive(this, "Wifi",
                            "Vui lòng cài đặt Wifi",
                            () ->  alertDialog.dismiss());
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Runs from onResume, so the request repeats each time the screen returns while a permission
     * is still missing.
     */
    protected void checkPermission() {
        if (!PermissionUtil.hasPermissions(this, REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, REQUEST_CODE_REQUIRED_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_REQUIRED_PERMISSIONS) {

            // index walks grantResults in step with permissions. Only a granted coarse location
            // triggers a new SSID read.
            int index = 0;
            boolean isCoarseLocation = false;

            for (String permision : permissions) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if(permision.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    }
                } else {
                    if(permision.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        isCoarseLocation = true;
                    }
                }
                index++;
            }

            // Only a coarse-location grant triggers the new read. A denial leaves whatever SSID is
            // already in the field.
            if(isCoarseLocation) {
                WifiScanner.getCurrentWifiSSID(this, ssid -> editTextSsid.setText(ssid));
            }
        }
    }

    /**
     * Used for every failure path and for the MAC timeout. Dismissing it hides the spinner, shows
     * the wizard from its first step and clears both flags and the MAC so late MQTT messages are
     * ignored and the setup can run again.
     */
    private void showError() {
        alertDialog = DialogUtils.getDialogPositive(ActivityAddRogoBaby.this,
                "Cấu hình thiết bị thất bại",
                "Vui lòng kiểm tra lại thiết bị và cấu hình thiết bị lại từ đầu",
                () -> {
                    alertDialog.dismiss();
                    // showError is reached only from step 5 onward, from the callbacks, playAudio,
                    // MQTT or the timeout. By then every switcher has been flipped once, so one
                    // showPrevious each returns all of them to their first child.
                    viewSwitcher1.showPrevious();
                    viewSwitcher2.showPrevious();
                    viewSwitcher3.showPrevious();
                    viewSwitcher4.showPrevious();
                    currentStep = 0;
                    viewSwitcherWifi.showPrevious();
                    spinKitView.setVisibility(View.GONE);
                    viewSwitcher1.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    isStarting = false;
                    isWaitingMacAddress = false;
                    macAddressDevice = null;
                });
        alertDialog.show();
    }

    public void onBackPressRequest(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so a permission revoked while the app is away
        // is requested again.
        checkPermission();
    }

    /**
     * With count 0 a new player is built. With count 1 the same player is restarted after its
     * completion, so the clip plays twice. A null URL does nothing. On an exception the player
     * is released and the error dialog shown.
     */
    private void playAudio(String url) {
        if(url != null) {
            try {
                if (count == 0) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(this, Uri.parse(url));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The first completion bumps count and restarts the same player. The
                            // second releases it and arms the timeout. For example, a 10 s clip
                            // ends its second play at about 20 s, and the MAC is then awaited
                            // until about 60 s.
                            if(count == 0) {
                                count++;
                                playAudio(url);
                            } else {
                                count = 0;
                                LogR.V(getClass(), "onCompletion");
                                isWaitingMacAddress = true;
                                mp.release();
                                // 40 * 1000 ms is 40 seconds. The same runnable is removed when an
                                // announcement arrives or when the screen is left.
                                mHandler.postDelayed(runnableWaitingMac, 40 * 1000);
                            }
                        }
                    });
                    // prepare is synchronous, so start runs only once the data source is ready to
                    // play.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } else {
                    mediaPlayer.start();
                }
            } catch (Exception ex) {
                LogR.E(getClass(), "playAudio::", ex);
                mediaPlayer.release();
                showError();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, then MQTT is disconnected and the player stopped and
        // released. Removing the timeout keeps showError from firing after the screen is gone.
        super.onBackPressed();
        if(rogoBabyMqtt != null) {
            rogoBabyMqtt.disconnect();
        }
        mHandler.removeCallbacks(runnableWaitingMac);
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            mediaPlayer.release();
        }
    }
}
