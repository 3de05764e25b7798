/*
 * Robolectric tests of the dashboard. The first resume syncs with the StandInServer and lists the
 * devices, and tapping a row opens the device screen with its id. Later resumes, and a start whose
 * sync fails, show the local cache. Sign-out asks first, then clears both the sign-in and the
 * cache. The labels helper turns the list's rows into their texts for comparison.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.utils.DbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardTest {

    /**
     * Drains the main looper first, so posted list updates are laid out before the rows are read.
     * Each row is expected to be a TextView.
     */
    static List<String> labels(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        return labels;
    }

    @Test
    public void firstResumeSyncsAndListsTheDevicesAndATapOpensOne() throws Exception {
        StandInServer standIn = Harness.standIn();
        FptIdAuth auth = Harness.signIn(RuntimeEnvironment.getApplication(), "list@example.com");
        // The first device's cloud id is kept to check the intent extra later.
        long first = standIn.addDevice("list@example.com", "Loa phòng ngủ").get("id").getAsLong();
        standIn.addDevice("list@example.com", "Loa phòng khách");
        ActivityDashboard activity = Robolectric.setupActivity(ActivityDashboard.class);
        RecyclerView list = activity.findViewById(R.id.recycleview_baby_devices);
        Harness.waitFor(() -> labels(list).size() == 2);
        // Rows appear in the order the devices were added.
        assertEquals(List.of("Loa phòng ngủ", "Loa phòng khách"), labels(list));
        // The sync also filled the local cache with both devices.
        assertEquals(2, new DbDevice(activity, auth).getDevices().size());

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRogoBaby.class.getName(), intent.getComponent().getClassName());
        // -1 is the fallback, so a missing extra fails this check.
        assertEquals(first, intent.getLongExtra(ActivityRogoBaby.KEY_DEVICEID, -1));
    }

    @Test
    public void laterResumesAndFailedSyncsListTheCache() throws Exception {
        StandInServer standIn = Harness.standIn();
        Harness.signIn(RuntimeEnvironment.getApplication(), "cache@example.com");
        standIn.addDevice("cache@example.com", "Loa 1");
        ActivityController<ActivityDashboard> controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycleview_baby_devices);
        Harness.waitFor(() -> labels(list).size() == 1);

        // Added after the first sync, so it shows only if a later resume fetches again.
        standIn.addDevice("cache@example.com", "Loa 2");
        // Pausing and resuming the same activity still lists one row, so only the first resume
        // synced.
        controller.pause().resume();
        assertEquals(List.of("Loa 1"), labels(list));

        // Saved so the finally block can restore it. CloudCallback reads the property on every
        // call, so the change reaches the next sync.
        String cloud = System.getProperty("rogobaby.cloud");
        // Points the cloud at a local port where the request fails.
        System.setProperty("rogobaby.cloud", "http://127.0.0.1:9");
        try {
            ActivityDashboard activity = Robolectric.setupActivity(ActivityDashboard.class);
            RecyclerView offline = activity.findViewById(R.id.recycleview_baby_devices);
            Harness.waitFor(() -> labels(offline).size() == 1);
            // A new activity whose sync failed still lists the cached device.
            assertEquals(List.of("Loa 1"), labels(offline));
        } finally {
            System.setProperty("rogobaby.cloud", cloud);
        }
    }

    @Test
    public void signOutAsksThenClearsTheSignInAndTheCache() throws Exception {
        FptIdAuth auth = Harness.signIn(RuntimeEnvironment.getApplication(), "signout@example.com");
        Harness.standIn().addDevice("signout@example.com", "Loa");
        ActivityDashboard activity = Robolectric.setupActivity(ActivityDashboard.class);
        // A second DbDevice over the same auth reads the cache the activity fills.
        DbDevice dbDevice = new DbDevice(activity, auth);
        Harness.waitFor(() -> !dbDevice.getDevices().isEmpty());

        click(activity, R.id.button_sign_out);
        // The negative button only closes the dialog: the user stays signed in and the screen
        // stays open.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestDialog().isShowing());
        assertTrue(auth.isAuthenticated());
        assertFalse(activity.isFinishing());

        click(activity, R.id.button_sign_out);
        // The positive button clears the sign-in and the cache, starts the sign-in screen and
        // finishes.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(auth.isAuthenticated());
        assertTrue(dbDevice.getDevices().isEmpty());
        assertEquals(ActivitySignIn.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
