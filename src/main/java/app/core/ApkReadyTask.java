/*
 * Main-thread step that runs after a background download passes its checks. It records the APK on
 * the UpdateChecker, ends the busy state, logs the ready status and decides whether to show the
 * install prompt.
 */
package app.core;

import tunnel.UpdateManager;

import java.io.File;

public final class ApkReadyTask implements Runnable {
    public final UpdateChecker u;
    public final File apkFile;
    public final UpdateManager info;
    public final boolean manual;

    public ApkReadyTask(UpdateChecker u, File apkFile, UpdateManager info, boolean manual) {
        this.u = u;
        this.apkFile = apkFile;
        this.info = info;
        this.manual = manual;
    }

    @Override
    public final void run() {
        var u = this.u;
        u.checking = false;
        u.cachedFile = apkFile;
        u.setStatus(info.version + " 已下载并校验，可安装");
        u.context.addLog(u.statusMessage);
        // A manual request always prompts. An automatic one stays quiet when skippedVersion
        // already holds this update's sha256, which UpdateCancelListener stores on cancel.
        u.pendingPrompt = manual || !u.skippedVersion.equals(info.sha256);
    }
}
