/*
 * Poll that reposts itself on the app's main handler every 500 ms and keeps MainActivity in step
 * with the ClientApp state. It re-renders when the version counters differ, refreshes traffic on
 * page 0, and shows one update prompt each time pendingPrompt is set. Once started, it keeps
 * reposting itself; nothing in this class ends the loop.
 */
package app.core;

import android.app.AlertDialog;

import com.brirafen.client.MainActivity;

import tunnel.UpdateManager;

public final class StatusUpdater implements Runnable {
    public final MainActivity activity;

    public StatusUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A stateVersion change, such as MultiTask publishing a tunnel list, always triggers
        // renderPage. A logRevision change does so only on page 2.
        if (activity.renderedStateVersion != activity.app.stateVersion
                || activity.page == 2 && activity.renderedLogRevision != activity.app.logRevision) {
            activity.renderPage();
        }
        if (activity.page == 0) {
            activity.refreshTraffic();
        }
        // While a dialog is held in openDialog or the activity is finishing, pendingPrompt
        // stays true and a later tick tries again.
        if (activity.app.updateChecker.pendingPrompt
                && activity.openDialog == null
                && !activity.isFinishing()) {
            UpdateChecker checker = activity.app.updateChecker;
            boolean downloaded = checker.hasDownloadedFile();
            UpdateManager latestInfo = checker.latestInfo;
            String newVersion = latestInfo == null ? "" : latestInfo.version;
            // The flag is cleared before the dialog is shown, so the next tick cannot stack a
            // second prompt.
            checker.pendingPrompt = false;
            activity.openDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle("小米球 ".concat(newVersion))
                            .setMessage(
                                    downloaded
                                            ? "安装包已通过校验。安装会中断当前隧道，完成后请重新打开应用。"
                                            : "当前版本 " + checker.packageInfo.versionName + "，是否下载新版本？")
                            .setNegativeButton("稍后", new ConfirmClickListener(checker, 2))
                            .setOnCancelListener(new UpdateCancelListener(checker))
                            .setPositiveButton(
                                    downloaded ? "安装更新" : "下载",
                                    new UpdateDialogListener(
                                            activity, newVersion, checker, downloaded))
                            .create();
            activity.openDialog.setOnDismissListener(new DialogDismissListener(activity));
            activity.openDialog.show();
        }
        // The same instance reposts itself, so each tick starts 500 ms after the previous one
        // ends.
        activity.app.mainHandler.postDelayed(this, 500L);
    }
}
