/*
 * Robolectric tests of the single-device screen. It shows the device's label and twelve voice
 * prompts, closes when the id is unknown or missing, and deletes the device after a confirmation.
 * syncedDevice signs in, adds one device to the StandInServer and syncs the local cache. open
 * starts the screen with or without the id extra.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelnevex.ho.fti.iot.rogobaby.Harness.click;
import static pelnevex.ho.fti.iot.rogobaby.Harness.latestDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pelnevex.ho.fti.iot.rogobaby.cloud.CloudCallback;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityRogoBabyTest {

    /** Signs in with one device at the stand-in and syncs the cache; returns the device's id. */
    static long syncedDevice(String email, DbDevice[] dbDevice) throws Exception {
        // The one-slot array works as an out parameter, so the caller gets the DbDevice along with
        // the returned id.
        dbDevice[0] = new DbDevice(RuntimeEnvironment.getApplication(),
                Harness.signIn(RuntimeEnvironment.getApplication(), email));
        long id = Harness.standIn().addDevice(email, "Loa của bé").get("id").getAsLong();
        // A one-slot array, because the anonymous listener can only capture an effectively final
        // variable.
        boolean[] synced = {false};
        // onFailure does nothing, so after a failed sync the flag stays false and the wait below
        // never succeeds.
        dbDevice[0].syncDevices(new CloudCallback.OnBabyDeviceListener() {
            @Override
            public void onListDevice(List<BabyDevice> listDevice) {
                synced[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        Harness.waitFor(() -> synced[0]);
        return id;
    }

    static ActivityRogoBaby open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRogoBaby.class);
        // Passing -1 leaves the extra out, to test the missing-id case.
        if (id != -1)
            intent.putExtra(ActivityRogoBaby.KEY_DEVICEID, id);
        // setup runs create, start and resume before the activity is returned.
        return Robolectric.buildActivity(ActivityRogoBaby.class, intent).setup().get();
    }

    @Test
    public void showsTheLabelAndTheTwelveVoicePrompts() throws Exception {
        ActivityRogoBaby activity = open(syncedDevice("screen@example.com", new DbDevice[1]));
        // Lets the guide rows bind before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loa của bé", ((TextView) activity.findViewById(R.id.label_device)).getText().toString());
        RecyclerView guide = activity.findViewById(R.id.recycleview_baby_guide);
        assertEquals(12, guide.getAdapter().getItemCount());
        assertEquals("Kể chuyện cổ tích",
                ((TextView) guide.getChildAt(0).findViewById(R.id.label_guide)).getText().toString());
        // Robolectric records the resource each drawable came from, so row 0 and row 2 are checked
        // against their icons.
        assertEquals(R.drawable.rh_ic_story, shadowOf(((ImageView) guide.getChildAt(0)
                .findViewById(R.id.image_guide)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rh_ic_music, shadowOf(((ImageView) guide.getChildAt(2)
                .findViewById(R.id.image_guide)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownOrMissingIdClosesTheScreen() throws Exception {
        syncedDevice("unknown@example.com", new DbDevice[1]);
        // 424242 is not in the cache and -1 sends no extra, so both screens finish at once.
        assertTrue(open(424242).isFinishing());
        assertTrue(open(-1).isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesTheDeviceAndCloses() throws Exception {
        DbDevice[] dbDevice = new DbDevice[1];
        long id = syncedDevice("delete@example.com", dbDevice);
        ActivityRogoBaby activity = open(id);

        click(activity, R.id.button_delete);
        // Cancelling keeps the device and the screen.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestDialog().isShowing());
        assertFalse(activity.isFinishing());

        click(activity, R.id.button_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete finishes asynchronously, so the test polls until the screen closes. Then the
        // device must be gone from both the StandInServer and the cache.
        Harness.waitFor(activity::isFinishing);
        assertTrue(Harness.standIn().devicesOf("delete@example.com").isEmpty());
        assertTrue(dbDevice[0].getDevices().isEmpty());
    }
}
