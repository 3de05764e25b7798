/*
 * Checks and requests runtime permissions through the AndroidX compat helpers.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    // Any denied permission returns false, but a denied fine location is accepted when coarse
    // location was granted earlier in the list
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean statusCoarse = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    statusCoarse = true;
            } else if (!permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || !statusCoarse) {
                return false;
            }
        }
        // An empty permission list returns true.
        return true;
    }

    public static void RequestPermision(Activity ct, String[] permission, int requesstCode) {
        // The outcome arrives later in the activity's onRequestPermissionsResult with the same
        // request code.
        ActivityCompat.requestPermissions(ct, permission, requesstCode);
    }
}
