/*
 * Shows one stored baby device, found by the id passed in its launch intent, with its label, a
 * fixed list of guide entries and a delete action. The device is read from DbDevice's local store
 * during creation. If no device is found, the screen closes before init builds the list. Deletion
 * goes through a confirm dialog, and the screen closes when it succeeds.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DialogUtils;
import pelnevex.ho.fti.iot.rogobaby.view.RecycleViewRogoBabyGuide;

import java.util.ArrayList;

public class ActivityRogoBaby extends AppCompatActivity {

    /**
     * The same key is written by ActivityDashboard when a device row is tapped.
     */
    public static final String KEY_DEVICEID = "key_device_id";

    private RecycleViewRogoBabyGuide recycleViewRogoBabyGuide;
    private AlertDialog alertDialog;
    private DbDevice dbDevice;
    private BabyDevice babyDevice;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby);
        dbDevice = new DbDevice(this, new FptIdAuth(this));
        // -1 is the default that marks a missing extra.
        long deviceId = getIntent().getLongExtra(KEY_DEVICEID, -1);
        if(deviceId == -1) {
            onBackPressed();
        }
        textView = findViewById(R.id.label_device);
        // Looks the device up by id in the local store. Null means no stored device has that id.
        babyDevice = dbDevice.getDevice(deviceId);
        if(babyDevice == null) {
            onBackPressed();
            // The return skips setText and init, since both need a device.
            return;
        }
        textView.setText(babyDevice.getLabel());
        init();
    }

    protected void init() {
        recycleViewRogoBabyGuide = findViewById(R.id.recycleview_baby_guide);

        // Twelve entries in a fixed order. Each createGuide pairs a caption with an icon drawable.
        ArrayList<RecycleViewRogoBabyGuide.RogoBabyGuide> list = new ArrayList<>();
        list.add(recycleViewRogoBabyGuide.createGuide("Kể chuyện cổ tích", R.drawable.rh_ic_story));
        list.add(recycleViewRogoBabyGuide.createGuide("Kể chuyện cô bé lọ lem", R.drawable.rh_ic_story));
        list.add(recycleViewRogoBabyGuide.createGuide("Bật nhạc thiếu nhi", R.drawable.rh_ic_music));
        list.add(recycleViewRogoBabyGuide.createGuide("Bật nhạc thiếu nhi sôi động", R.drawable.rh_ic_music));
        list.add(recycleViewRogoBabyGuide.createGuide("Bật bài Bống bống bang bang", R.drawable.rh_ic_music));
        list.add(recycleViewRogoBabyGuide.createGuide("Bật bài Baby Shark", R.drawable.rh_ic_music));
        list.add(recycleViewRogoBabyGuide.createGuide("Bật các bài hát về gia đình", R.drawable.rh_ic_music));
        list.add(recycleViewRogoBabyGuide.createGuide("Hãy đọc một bài thơ", R.drawable.rh_ic_news));
        list.add(recycleViewRogoBabyGuide.createGuide("Đọc bài thơ truyện cổ tích về loài người", R.drawable.rh_ic_news));
        list.add(recycleViewRogoBabyGuide.createGuide("Đọc sách nói", R.drawable.rh_ic_news));
        list.add(recycleViewRogoBabyGuide.createGuide("Tiếng Anh", R.drawable.rh_ic_news));
        list.add(recycleViewRogoBabyGuide.createGuide("Luyện nghe Tiếng Anh", R.drawable.rh_ic_news));

        recycleViewRogoBabyGuide.setItems(list);
    }

    public void onBackPressRequest(View v) {
        onBackPressed();
    }

    /**
     * The dialog is built anew on each tap and kept in the field, so the callbacks dismiss this
     * same instance.
     */
    public void onRequestDeleted(View v) {
        alertDialog = DialogUtils.getDialogPositiveNegative(this, "Xoá thiết bị",
                "Bạn muốn xoá thiết bị này", new DialogUtils.DialogPositiveNegativeListener() {
                    @Override
                    public void onNegativePressed() {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onPositivePressed() {
                        // Deletes by the shown device's id. On success the screen closes. On
                        // failure the dialog is only dismissed, and the device stays listed.
                        dbDevice.deleteDevice(babyDevice.getId(), new DbDevice.OnDeleteDeviceListener() {
                            @Override
                            public void onDeleteDeviceSuccess() {
                                onBackPressed();
                            }

                            @Override
                            public void onDeleteDeviceFailure() {
                                alertDialog.dismiss();
                            }
                        });
                    }
                });
        alertDialog.show();
    }
}
