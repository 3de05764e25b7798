/*
 * Checks that FptIdAuth refreshes an access token that has already expired before using it. The
 * account signs in while StandInServer issues tokens with a zero lifetime, so the stored access
 * token is rejected at once by userOf. getNetworkId must still return the account's network id.
 */
package pelnevex.ho.fti.iot.rogobaby.cloud.fptid;

import static org.junit.Assert.assertEquals;

import pelnevex.ho.fti.iot.rogobaby.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FptIdAuthTest {

    @Test
    public void expiredAccessTokenIsRefreshedBeforeItIsHandedOn() throws Exception {
        StandInServer standIn = Harness.standIn();
        standIn.tokenLifetimeSeconds = 0;
        FptIdAuth auth;
        try {
            auth = Harness.signIn(RuntimeEnvironment.getApplication(), "refresh@example.com");
        } finally {
            // Restored in finally, so later tests in the same JVM get hour-long tokens even if
            // sign-in fails.
            standIn.tokenLifetimeSeconds = 3600;
        }
        // 0 means no answer yet and -1 means failure, so the wait ends on either one.
        // StandInServer's network ids start at 1002 and only grow, so a real id is never 0 or -1.
        long[] networkId = {0};
        auth.getNetworkId(new FptIdAuth.OnGetNetworkIdCallback() {
            @Override
            public void onGetNetworkId(long id) {
                networkId[0] = id;
            }

            @Override
            public void onGetNetworkIdFailure() {
                networkId[0] = -1;
            }
        });
        Harness.waitFor(() -> networkId[0] != 0);
        assertEquals(standIn.user("refresh@example.com").get("networkId").getAsLong(), networkId[0]);
    }
}
