/*
 * Lists the signed-in user's baby devices and leads to sign-out, adding a device, or a device's
 * detail screen. The list is synced from the cloud only on the first resume. Later resumes redraw
 * it from DbDevice's local store, so a device added or deleted on another screen shows when the
 * user returns.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pelnevex.ho.fti.iot.rogobaby.cloud.CloudCallback;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DialogUtils;
import pelnevex.ho.fti.iot.rogobaby.view.RecycleViewBabyDevices;

import java.util.List;

public class ActivityDashboard extends AppCompatActivity {

    private final String TAG = "ActivityDashboard";

    private RecycleViewBabyDevices recycleViewBabyDevices;
    private FptIdAuth fptIdAuth;
    private AlertDialog alertDialogSignOut;
    private DbDevice dbDevice;
    /**
     * Lets only the first onPostResume trigger a cloud sync.
     */
    private boolean isFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fptIdAuth = new FptIdAuth(this);
        setContentView(R.layout.activity_dashboard);
        recycleViewBabyDevices = findViewById(R.id.recycleview_baby_devices);
        // The tapped device's id travels under ActivityRogoBaby.KEY_DEVICEID, which the detail
        // screen reads back.
        recycleViewBabyDevices.setRecycleViewBabyListener(babyDevice -> {
            Intent intent = new Intent(this, ActivityRogoBaby.class);
            intent.putExtra(ActivityRogoBaby.KEY_DEVICEID, babyDevice.getId());
            startActivity(intent);
        });
        alertDialogSignOut = DialogUtils.getDialogPositiveNegative(this, "Đăng xuất",
                "Bạn muốn đăng xuất khỏi ứng dụng ?",
                new DialogUtils.DialogPositiveNegativeListener() {
                    @Override
                    public void onNegativePressed() {
                        alertDialogSignOut.dismiss();
                    }

                    @Override
                    public void onPositivePressed() {
                        // Signs out and clears DbDevice's stored data, then replaces this screen
                        // with sign-in so Back cannot return to the list.
                        fptIdAuth.signOut();
                        dbDevice.clearPref();
                        startActivity(new Intent(ActivityDashboard.this, ActivitySignIn.class));
                        finish();
                    }
                });
    }

    public void onClickSignOut(View v) {
        alertDialogSignOut.show();
    }

    public void onClickAddBaby(View v) {
        startActivity(new Intent(this, ActivityAddRogoBaby.class));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A new DbDevice is built on each resume. The sign-out handler uses this instance, and it
        // can only be tapped after a resume.
        dbDevice = new DbDevice(this, fptIdAuth);
        if(isFirstLaunch) {
            isFirstLaunch = false;
            syncDevices();
        } else {
            recycleViewBabyDevices.setItems(dbDevice.getDevices());
        }
    }

    private void syncDevices(){
        // Both outcomes show the local store. On failure, whatever was cached before is displayed.
        dbDevice.syncDevices(new CloudCallback.OnBabyDeviceListener() {
            @Override
            public void onListDevice(List<BabyDevice> listDevice) {
                recycleViewBabyDevices.setItems(dbDevice.getDevices());
            }

            @Override
            public void onFailure() {
                recycleViewBabyDevices.setItems(dbDevice.getDevices());
            }
        });
    }
}
