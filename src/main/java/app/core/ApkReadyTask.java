/*
 * Main-thread step that runs after a background download passes its checks. It records the APK on
 * the UpdateChecker, ends the busy state, logs the ready status and decides whether to show the
 * install prompt.
 */
package app.core;

import tunnel.UpdateManager;

import java.io.File;

public final class ApkReadyTask implements Runnable {
    public final UpdateChecker checker;
    public final File apkFile;
    public final UpdateManager info;
    public final boolean manual;

    public ApkReadyTask(UpdateChecker checker, File apkFile, UpdateManager info, boolean manual) {
        this.checker = checker;
        this.apkFile = apkFile;
        this.info = info;
        this.manual = manual;
    }

    @Override
    public final void run() {
        checker.checking = false;
        checker.cachedFile = apkFile;
        checker.setStatus(info.version + " 已下载并校验，可安装");
        checker.context.addLog(checker.statusMessage);
        // A manual request always prompts. An automatic one stays quiet when skippedHash
        // already holds this update's sha256, which UpdateCancelListener stores on cancel.
        checker.pendingPrompt = manual || !checker.skippedHash.equals(info.sha256);
    }
}
