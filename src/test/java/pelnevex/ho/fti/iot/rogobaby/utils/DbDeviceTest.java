/*
 * Tests DbDevice's local device cache and its cloud calls. The first test reads an absent and then
 * a truncated PREF_DEVICES value. The second signs in an account whose network already holds one
 * device in StandInServer. It asks to add a device to network 1 and to delete device id 1, and
 * StandInServer answers 404 to both, because network 1 is not the caller's and no device has id 1.
 * Both requests must report failure, and a following sync must leave exactly one device in the
 * cache and on the server.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import pelnevex.ho.fti.iot.rogobaby.Harness;
import pelnevex.ho.fti.iot.rogobaby.cloud.CloudCallback;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbDeviceTest {

    @Test
    public void missingOrBrokenCacheReadsAsNoDevices() {
        // The second argument, an FptIdAuth in the other test, is null here, and only cache reads
        // follow.
        DbDevice dbDevice = new DbDevice(RuntimeEnvironment.getApplication(), null);
        assertTrue(dbDevice.getDevices().isEmpty());
        // Truncated JSON under PREF_DEVICES must read as an empty list rather than throw, and
        // getDevice for an id that is not cached gives null.
        dbDevice.setString("PREF_DEVICES", "[{\"id\":");
        assertTrue(dbDevice.getDevices().isEmpty());
        assertEquals(null, dbDevice.getDevice(1));
    }

    @Test
    public void refusedAddOrDeleteReportsFailureAndKeepsTheCache() throws Exception {
        String email = "refused@example.com";
        DbDevice dbDevice = new DbDevice(RuntimeEnvironment.getApplication(),
                Harness.signIn(RuntimeEnvironment.getApplication(), email));
        // Puts one device straight into the account's network at StandInServer. It reaches the
        // cache only through the sync below.
        Harness.standIn().addDevice(email, "Loa");
        List<String> reported = new ArrayList<>();
        BabyDevice foreign = new BabyDevice();
        foreign.setLabel("Loa lạ");
        foreign.setNetworkId(1);
        dbDevice.addDevice(foreign, new DbDevice.OnAddDeviceListener() {
            @Override
            public void onAddDeviceSuccess() {
                reported.add("add");
            }

            @Override
            public void onAddDeviceFailure() {
                reported.add("add failure");
            }
        });
        dbDevice.deleteDevice(1, new DbDevice.OnDeleteDeviceListener() {
            @Override
            public void onDeleteDeviceSuccess() {
                reported.add("delete");
            }

            @Override
            public void onDeleteDeviceFailure() {
                reported.add("delete failure");
            }
        });
        // AsyncTasks run one after another, so this sync ends after both answers were handled.
        dbDevice.syncDevices(new CloudCallback.OnBabyDeviceListener() {
            @Override
            public void onListDevice(List<BabyDevice> listDevice) {
                reported.add("sync");
            }

            @Override
            public void onFailure() {
                reported.add("sync failure");
            }
        });
        Harness.waitFor(() -> reported.contains("sync"));
        // Callbacks arrive in call order, so a refused add or delete must report failure, not
        // success.
        assertEquals(List.of("add failure", "delete failure", "sync"), reported);
        // The single cached device comes from the sync, and the single server device shows that
        // neither refused request changed the network.
        assertEquals(1, dbDevice.getDevices().size());
        assertEquals(1, Harness.standIn().devicesOf(email).size());
    }
}
