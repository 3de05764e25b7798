/*
 * Robolectric tests of the sign-up screen against StandInServer. fill opens a fresh ActivitySignUp
 * and types a name, a local phone number, an email and a password. Each test then clicks sign-up
 * and checks the dialog, the form views and what the server stored. Server results are awaited
 * with Harness.waitFor. The local-check test asserts right after Harness.click, because no request
 * may be sent.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelnevex.ho.fti.iot.rogobaby.Harness.click;
import static pelnevex.ho.fti.iot.rogobaby.Harness.latestDialog;
import static pelnevex.ho.fti.iot.rogobaby.Harness.type;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignUpTest {

    private ActivitySignUp fill(String email, String password) {
        ActivitySignUp activity = Robolectric.setupActivity(ActivitySignUp.class);
        type(activity, R.id.df_edittext_username, "Mẹ Bé");
        type(activity, R.id.df_edittext_phone_number, "0912345678");
        type(activity, R.id.df_edittext_email, email);
        type(activity, R.id.df_edittext_password, password);
        return activity;
    }

    @Test
    public void createsAccountAndLeavesWhenSuccessDialogCloses() throws Exception {
        // Starts StandInServer if no earlier test in this JVM has done so. The reference is kept
        // to read back the stored account.
        StandInServer standIn = Harness.standIn();
        ActivitySignUp activity = fill("new@example.com", Harness.PASSWORD);
        click(activity, R.id.df_button_signup);
        Harness.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // The local number 0912345678 must arrive as +84912345678, with the leading 0 replaced by
        // +84. StandInServer stores the register body exactly as sent, so this checks the app's
        // own conversion.
        assertEquals("+84912345678", standIn.user("new@example.com").get("phone").getAsString());
        // The activity may finish only after the success dialog's positive button is pressed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(activity::isFinishing);
    }

    @Test
    public void takenEmailShowsErrorAndTheFormAgain() throws Exception {
        Harness.signIn(RuntimeEnvironment.getApplication(), "taken@example.com");
        ActivitySignUp activity = fill("taken@example.com", Harness.PASSWORD);
        click(activity, R.id.df_button_signup);
        Harness.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.df_view_signup_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.df_view_form_waiting).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void localChecksMarkTheFieldsAndSendNothing() throws Exception {
        StandInServer standIn = Harness.standIn();
        // Three spaces must count as no password on the device. StandInServer alone would accept
        // them, since it refuses only an exactly empty password.
        ActivitySignUp activity = fill("blank@example.com", "   ");
        click(activity, R.id.df_button_signup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.df_view_incorrect_password).getVisibility());
        assertEquals(activity.getString(R.string.df_notify_please_input_password),
                ((TextView) activity.findViewById(R.id.df_textview_message)).getText().toString());

        // Retypes both fields in the same activity. With a valid password and a malformed email,
        // the email becomes the marked field.
        type(activity, R.id.df_edittext_email, "not-an-email");
        type(activity, R.id.df_edittext_password, Harness.PASSWORD);
        click(activity, R.id.df_button_signup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_rh_incorrect_email).getVisibility());
        assertEquals(activity.getString(R.string.df_notify_please_input_correct_email),
                ((TextView) activity.findViewById(R.id.df_textview_message)).getText().toString());
        // No dialog and no account under either email show that both attempts stopped before any
        // register reached the server.
        assertNull(latestDialog());
        assertNull(standIn.user("blank@example.com"));
        assertNull(standIn.user("not-an-email"));

        // The sign-in link starts ActivitySignIn and also finishes this screen.
        click(activity, R.id.df_button_signin);
        assertEquals(ActivitySignIn.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
