/*
 * Routes the app launch. FptIdAuth.isAuthenticated decides whether the dashboard or the sign-in
 * screen opens, and this activity finishes in both cases, so going back never returns to it.
 */
package pelnevex.ho.fti.iot.rogobaby;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;

public class ActivitySplash extends AppCompatActivity {
    private final String TAG = ActivitySplash.class.getSimpleName();

    private FptIdAuth fptIdAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        fptIdAuth = new FptIdAuth(this);

        if (fptIdAuth.isAuthenticated()) {
            startActivity(new Intent(this, ActivityDashboard.class));
            finish();
        } else {
            startActivity(new Intent(this, ActivitySignIn.class));
            finish();
        }
    }
}
