/*
 * Handles a button press in the update dialog. It installs or starts a manual download, but only
 * if the update the dialog was built for is still the latest one known.
 */
package app.core;

import android.content.DialogInterface;

import com.brirafen.client.MainActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String expectedVersion;
    public final UpdateChecker checker;
    public final boolean install;

    public UpdateDialogListener(MainActivity activity, String expectedVersion, UpdateChecker checker, boolean install) {
        this.activity = activity;
        this.expectedVersion = expectedVersion;
        this.checker = checker;
        this.install = install;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // latestInfo may have changed or been cleared while the dialog was open. For example, a
        // dialog built for 2.1 after a failure nulled latestInfo compares 2.1 with the empty
        // string and stops with a toast.
        String currentVersion = checker.latestInfo == null ? "" : checker.latestInfo.version;
        if (!expectedVersion.equals(currentVersion)) {
            activity.showToast("版本信息已变更，请重新检查");
            return;
        }
        if (install) activity.installUpdate();
        else checker.downloadUpdate(true);
    }
}
