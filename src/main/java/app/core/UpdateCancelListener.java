/*
 * Cancelling the update dialog records the offered update's sha256 as skipped, so automatic checks
 * do not prompt again for that build. It also clears the pending prompt.
 */
package app.core;

import android.content.DialogInterface;

import tunnel.UpdateManager;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateChecker checker;

    public UpdateCancelListener(UpdateChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        UpdateManager info = checker.latestInfo;
        if (info != null)
            checker.skippedHash = info.sha256;
        checker.pendingPrompt = false;
    }
}
