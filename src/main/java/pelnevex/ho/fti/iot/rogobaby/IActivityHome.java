/*
 * Abstract base activity that declares no members and only extends AppCompatActivity.
 */
package pelnevex.ho.fti.iot.rogobaby;

import androidx.appcompat.app.AppCompatActivity;

public abstract class IActivityHome extends AppCompatActivity {
}
