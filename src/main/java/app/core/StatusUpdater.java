/*
 * Poll that reposts itself on the app's main handler every 500 ms and keeps MainActivity in step
 * with the ClientApp state. It re-renders when the version counters differ, refreshes traffic on
 * page 0, and shows one update prompt each time pendingPrompt is set. Once started, it keeps
 * reposting itself; nothing in this class ends the loop.
 */
package app.core;

import android.app.AlertDialog;

import com.brirafen.client.ClientApp;
import com.brirafen.client.MainActivity;

import tunnel.UpdateManager;

public final class StatusUpdater implements Runnable {
    public final MainActivity activity;

    public StatusUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        int serverCount = activity.serverCount;
        ClientApp target = activity.app;
        // A stateVersion change, such as MultiTask publishing a tunnel list, always triggers
        // renderPage. A logRevision change does so only on page 2.
        if (serverCount != target.stateVersion
                || activity.page == 2 && activity.tunnelCount != target.logRevision) {
            activity.renderPage();
        }
        if (activity.page == 0) {
            activity.refreshTraffic();
        }
        // While a dialog is held in accountDialog or the activity is finishing, pendingPrompt
        // stays true and a later tick tries again.
        if (activity.app.store.pendingPrompt
                && activity.accountDialog == null
                && !activity.isFinishing()) {
            UpdateChecker target2 = activity.app.store;
            boolean downloaded = target2.hasDownloadedFile();
            UpdateManager latestInfo = target2.latestInfo;
            String newVersion = latestInfo == null ? "" : latestInfo.version;
            // The flag is cleared before the dialog is shown, so the next tick cannot stack a
            // second prompt.
            target2.pendingPrompt = false;
            activity.accountDialog =
                    new AlertDialog.Builder(activity)
                            .setTitle("小米球 ".concat(newVersion))
                            .setMessage(
                                    downloaded
                                            ? "安装包已通过校验。安装会中断当前隧道，完成后请重新打开应用。"
                                            : "当前版本 " + target2.packageInfo.versionName + "，是否下载新版本？")
                            .setNegativeButton("稍后", new ConfirmClickListener(target2, 2))
                            .setOnCancelListener(new UpdateCancelListener(target2))
                            .setPositiveButton(
                                    downloaded ? "安装更新" : "下载",
                                    new UpdateDialogListener(
                                            activity, newVersion, target2, downloaded))
                            .create();
            activity.accountDialog.setOnDismissListener(new DialogDismissListener(activity));
            activity.accountDialog.show();
        }
        // The same instance reposts itself, so each tick starts 500 ms after the previous one
        // ends.
        activity.app.mainHandler.postDelayed(this, 500L);
    }
}
