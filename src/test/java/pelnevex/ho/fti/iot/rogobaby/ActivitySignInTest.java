/*
 * Robolectric tests of the sign-in screen. Each test builds ActivitySignIn, fills the email and
 * password fields and clicks sign-in through Harness, then checks where the screen goes. Before
 * every test, Harness.signIn creates the account and signOut is called on it, so each test starts
 * from one known account. Tests that talk to the server poll the main looper with Harness.waitFor.
 * The timeout test instead sets the system property rogobaby.identity to a local socket that never
 * replies and advances the looper clock by ten seconds.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelnevex.ho.fti.iot.rogobaby.Harness.click;
import static pelnevex.ho.fti.iot.rogobaby.Harness.latestDialog;
import static pelnevex.ho.fti.iot.rogobaby.Harness.type;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignInTest {

    /**
     * Repeating this for every test works even though the account already exists after the first
     * run. StandInServer answers a second /user/register for the same email with 409, and
     * Harness.signIn waits for either sign-up callback before it logs in.
     */
    @Before
    public void createAccount() throws Exception {
        Harness.signIn(RuntimeEnvironment.getApplication(), "signin@example.com").signOut();
    }

    /**
     * Opens a fresh ActivitySignIn, types both fields and clicks sign-in. Harness.click idles the
     * main looper once, so work the click posted there has run on return, but server answers may
     * still be pending.
     */
    private ActivitySignIn signIn(String email, String password) {
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        type(activity, R.id.df_edittext_email, email);
        type(activity, R.id.df_edittext_password, password);
        click(activity, R.id.df_button_signin);
        return activity;
    }

    @Test
    public void rightCredentialsOpenTheDashboardAndStoreTheSignIn() throws Exception {
        ActivitySignIn activity = signIn("signin@example.com", Harness.PASSWORD);
        // Finishing is the sign of success. The started Intent is read only after that, since
        // getNextStartedActivity removes the queued Intent and gives null if none was started.
        Harness.waitFor(activity::isFinishing);
        assertEquals(ActivityDashboard.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new FptIdAuth on the same context must report authenticated, so the sign-in has to be
        // stored, not only held by the activity's own instance.
        assertTrue(new FptIdAuth(activity).isAuthenticated());
    }

    @Test
    public void wrongPasswordShowsToastAndTheFormAgain() throws Exception {
        ActivitySignIn activity = signIn("signin@example.com", "wrong");
        // A wrong password gets 401 from StandInServer's /oauth/token. The test waits for any
        // toast and only then compares its text, so a different toast fails on the equality
        // instead of timing out.
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.df_notify_signin_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.df_view_signin_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.df_view_form_waiting).getVisibility());
    }

    @Test
    public void noAnswerWithinTenSecondsShowsTheErrorDialog() throws Exception {
        // The old value is saved so finally can restore it. System.setProperty rejects null, so
        // the restore needs rogobaby.identity to be set before the test starts.
        String identity = System.getProperty("rogobaby.identity");
        // Port 0 lets the OS choose a free port. The socket is bound but never accepts or writes,
        // so a request sent there gets no HTTP reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("rogobaby.identity", "http://127.0.0.1:" + silent.getLocalPort());
            ActivitySignIn activity = signIn("signin@example.com", Harness.PASSWORD);
            // Advances the main looper's clock by ten seconds and runs whatever becomes due, so
            // delayed work posted there runs without a real ten-second wait. The activity must
            // then show a dialog and stay open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(latestDialog().isShowing());
            assertFalse(activity.isFinishing());
        } finally {
            System.setProperty("rogobaby.identity", identity);
        }
    }

    @Test
    public void localChecksMarkTheFields() {
        ActivitySignIn activity = Robolectric.setupActivity(ActivitySignIn.class);
        TextView message = activity.findViewById(R.id.df_textview_message);
        // With both fields empty, the password is the field that gets marked, and the message line
        // holds the please-input-password text.
        click(activity, R.id.df_button_signin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.df_view_incorrect_password).getVisibility());
        assertEquals(activity.getString(R.string.df_notify_please_input_password), message.getText().toString());

        EditText email = activity.findViewById(R.id.df_edittext_email);
        email.setText("not-an-email");
        // Focus loss is simulated by calling the field's own focus listener with hasFocus false.
        // After that call the email marks change, while setText alone is not relied on.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_rh_incorrect_email).getVisibility());
        assertEquals(activity.getString(R.string.df_notify_please_input_correct_email), message.getText().toString());
        email.setText("me@example.com");
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_rh_correct_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_rh_incorrect_email).getVisibility());
        // An empty email on focus loss hides the message line altogether instead of marking the
        // email incorrect.
        email.setText("");
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(View.GONE, message.getVisibility());

        // The sign-up button starts ActivitySignUp. Unlike the sign-up screen's sign-in link, this
        // test does not check that the current screen finishes.
        click(activity, R.id.df_button_signup);
        assertEquals(ActivitySignUp.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
