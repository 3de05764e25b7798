/*
 * Checks the splash screen's routing. route() creates ActivitySplash and returns the class name of
 * the first activity it starts. That must be ActivitySignIn before any sign-in, and
 * ActivityDashboard once Harness.signIn has signed in on the same application.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private String route() {
        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        String next = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        System.out.println("ActivitySplash routed to " + next);
        return next;
    }

    @Test
    public void opensSignInWithoutStoredSignInAndDashboardAfterSignIn() throws Exception {
        assertEquals(ActivitySignIn.class.getName(), route());
        Harness.signIn(RuntimeEnvironment.getApplication(), "splash@example.com");
        assertEquals(ActivityDashboard.class.getName(), route());
    }
}
