/*
 * Clears the activity's openDialog reference whenever the dialog is dismissed, so the activity
 * stops holding a closed dialog.
 */
package app.core;

import android.content.DialogInterface;

import com.brirafen.client.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.openDialog = null;
    }
}
