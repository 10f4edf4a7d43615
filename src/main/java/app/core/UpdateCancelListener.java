/*
 * Cancelling the update dialog records the offered update's sha256 as skipped, so automatic checks
 * do not prompt again for that build. It also clears the pending prompt.
 */
package app.core;

import android.content.DialogInterface;

import tunnel.UpdateManager;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateChecker u;

    public UpdateCancelListener(UpdateChecker u) {
        this.u = u;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        var u = this.u;
        UpdateManager info = u.latestInfo;
        if (info != null)
            u.skippedVersion = info.sha256;
        u.pendingPrompt = false;
    }
}
