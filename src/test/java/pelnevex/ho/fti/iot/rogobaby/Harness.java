/*
 * Static helpers for the Robolectric tests. They provide a lazily created StandInServer, a
 * mosquitto broker process started and stopped on demand, a polling wait that drives the main
 * looper, and shortcuts for typing, clicking and reading the latest dialog. signIn chains sign-up
 * and login through FptIdAuth and returns only once that instance reports authenticated. The
 * server and broker sit in static fields guarded by synchronized methods, so every test in a JVM
 * shares them.
 */
package pelnevex.ho.fti.iot.rogobaby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdToken;

import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the tests share: the identity and cloud stand-in, the MQTT broker, and bounded waits. */
public final class Harness {
    /**
     * Every account made by signIn gets this password, so sign-in tests can log in to accounts
     * that earlier setup created.
     */
    public static final String PASSWORD = "secret-1";
    private static StandInServer standIn;
    private static Process broker;

    /**
     * Created once per JVM on the port from system property standin.port, and Harness never stops
     * it. Integer.getInteger gives null when the property is missing, and unboxing that throws
     * NullPointerException.
     */
    public static synchronized StandInServer standIn() throws Exception {
        if (standIn == null)
            standIn = new StandInServer(Integer.getInteger("standin.port"));
        return standIn;
    }

    /**
     * Returns at once when a broker is already running. Otherwise it needs broker.port set and a
     * mosquitto executable that ProcessBuilder can find on the PATH.
     */
    public static synchronized void startBroker() throws Exception {
        if (broker != null)
            return;
        int port = Integer.getInteger("broker.port");
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).inheritIO().start();
        // The shutdown hook kills the process if the JVM exits without stopBroker having been
        // called.
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        // Readiness means a TCP connect succeeds. It is retried through waitFor, so every 20 ms
        // for up to 15 s, and each probe socket is closed at once.
        waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Must follow startBroker, since with no broker the field is null and destroy throws. Waiting
     * for the exit frees the port before the field is cleared for a later start.
     */
    public static synchronized void stopBroker() throws Exception {
        broker.destroy();
        broker.waitFor();
        broker = null;
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 15_000_000_000 ns is 15 s. nanoTime is used because it does not jump with wall-clock
        // changes.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each round, so a condition that already holds returns
            // without idling. A timeout fails the test with the message "timed out".
            assertTrue("timed out", System.nanoTime() < end);
            // Idling runs callbacks that other threads posted to the main looper, and the 20 ms
            // sleep lets work on those threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Creates the account at the stand-in and signs in through FptIdAuth, as the app does. */
    public static FptIdAuth signIn(Context context, String email) throws Exception {
        standIn();
        FptIdAuth auth = new FptIdAuth(context);
        // A one-element array, because the anonymous callbacks can only capture effectively final
        // locals. Both sign-up outcomes set it, so an account that already exists still goes on to
        // login.
        boolean[] done = new boolean[1];
        auth.signUp(email, "Mẹ Bé", PASSWORD, "0912345678", new FptIdAuth.SignUpCallback() {
            @Override
            public void onSignUpUserError() {
                done[0] = true;
            }

            @Override
            public void onSignUpSuccessful() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // Both login callbacks are empty because success is detected by polling isAuthenticated. A
        // refused login therefore ends in the 15 s timeout, not an early failure.
        auth.login(email, PASSWORD, new FptIdAuth.OnLoginCallback() {
            @Override
            public void onLoginSuccess(FptIdToken fptIdToken) {
            }

            @Override
            public void onLoginFailure() {
            }
        });
        waitFor(auth::isAuthenticated);
        return auth;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast expects an androidx AlertDialog. When no dialog has been shown, getLatestDialog
     * gives null, and so does this.
     */
    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
