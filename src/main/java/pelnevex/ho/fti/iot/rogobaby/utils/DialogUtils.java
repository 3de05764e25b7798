/*
 * Builds confirmation and acknowledgement alert dialogs with fixed button labels and routes button
 * taps to a small listener interface. The dialogs are returned unshown, so callers must call
 * show().
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    public static AlertDialog getDialogPositiveNegative(Context ct, String title, String message, DialogPositiveNegativeListener dialogPositiveNegativeListener){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog closes after either button's callback runs.
        builder.setPositiveButton("Đồng ý", (dialog, id) -> {
            dialogPositiveNegativeListener.onPositivePressed();
        });
        builder.setNegativeButton("Huỷ", (dialog, id) -> {
            dialogPositiveNegativeListener.onNegativePressed();
        });
        return builder.create();
    }

    /**
     * One-button variant with no negative handler, so closing it by back or by tapping outside
     * calls no listener method.
     */
    public static AlertDialog getDialogPositive(Context ct, String title, String message, DialogPositiveListener dialogPositiveListener){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Đồng ý", (dialog, id) -> {
            dialogPositiveListener.onPositivePressed();
        });

        return builder.create();
    }
    /**
     * Extends the positive listener so that one object handles both buttons.
     */
    public interface DialogPositiveNegativeListener extends DialogPositiveListener {
        public void onNegativePressed();
    }

    public interface DialogPositiveListener {
        public void onPositivePressed();
    }
}
