/*
 * Runnable whose branch is chosen by kind. Kind 0 runs on the executor: it reuses a hash-named APK
 * that verifyFile accepts, or downloads to a temp file and renames it. It then checks the package
 * against the installed app and posts ApkReadyTask or a failing UpdateResultTask. Kind 1 runs on
 * the main thread with the fetched update, or null: it reports up to date, raises a prompt or
 * starts a silent download. Other kinds connect a TunnelStatus group on a MainActivity.
 */
package app.core;

import android.widget.Toast;

import com.brirafen.client.ClientApp;
import com.brirafen.client.MainActivity;

import java.io.File;
import java.io.IOException;

import tunnel.UpdateManager;

public final class UpdateJob implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean manual;

    public UpdateJob(Object target, Object payload, boolean manual, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.manual = manual;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var checker = (UpdateChecker) target; var info = (UpdateManager) payload;
                ClientApp app = checker.context;
                File cacheDir = app.getCacheDir();
                var handler = app.mainHandler;
                // A partial download lives under this fixed name, so the hash-named path is only
                // ever a fully downloaded file.
                File temp = new File(cacheDir, "update.part");
                File apkFile = checker.apkFileFor(info);
                try {
                    // When verifyFile accepts the existing hash-named file, nothing is downloaded
                    // again.
                    if (!info.verifyFile(apkFile)) {
                        info.download(temp, new DownloadProgressListener(checker, info));
                        if (!temp.renameTo(apkFile))
                            throw new IOException("无法保存安装包");

                    }
                    try {
                        // A package mismatch deletes the file so the cache cannot offer it again,
                        // and reports kind 3 rather than the generic failure.
                        checker.verifyPackage(apkFile, info);
                    } catch (Exception ex) {
                        apkFile.delete();
                        handler.post(new UpdateResultTask(checker, manual, 3)); return;
                    }
                    handler.post(new ApkReadyTask(checker, apkFile, info, manual));
                } catch (Exception ex) {
                    handler.post(new UpdateResultTask(checker, manual, 0));
                } finally {
                    // Runs on every exit path. After a successful rename, temp no longer exists.
                    temp.delete();
                }
            }
            case 1 -> {
                var checker = (UpdateChecker) target; var info = (UpdateManager) payload;
                // This must be cleared before the downloadUpdate call below, which returns early
                // while checking is true.
                checker.checking = false;
                checker.latestInfo = info;
                if (info == null) {
                    checker.cachedFile = null;
                    checker.setStatus("已是最新版本");
                    if (manual)
                        Toast.makeText(checker.context, checker.statusMessage, Toast.LENGTH_SHORT).show();

                } else {
                    // cachedFile is kept only if it is the file for this exact sha256; a file for
                    // another hash belongs to a different build.
                    if (!checker.apkFileFor(info).equals(checker.cachedFile))
                        checker.cachedFile = null;
                    // Prompts when the APK is already present, when autoUpgrade is off, or when
                    // the user asked. Otherwise it downloads silently: autoUpgrade true, manual
                    // false and no cached file lead to downloadUpdate(false).
                    if (checker.hasDownloadedFile() || !info.autoUpgrade || manual) {
                        checker.setStatus("发现新版本 " + info.version + (checker.hasDownloadedFile() ? "，已校验" : ""));
                        checker.pendingPrompt = manual || !checker.skippedHash.equals(info.sha256);
                    } else {
                        checker.downloadUpdate(false);
                    }

                }
            }
            default -> {
                var activity = (MainActivity) target; var status = (TunnelStatus) payload;
                // The payload's config name is the group to connect, and the second argument is
                // the inverse of manual.
                activity.connectGroup(status.config.name, !manual);
            }
        }
    }
}
