/*
 * Runnable whose branch is chosen by kind. Kind 1 runs on the executor: it fetches update
 * metadata, prunes cached APKs and posts UpdateJob kind 1, or this class's kind 2 on error, to the
 * main handler. Kinds 0, 2 and 3 run on the main thread: each ends the busy state with a failure
 * status, logs it and toasts it when notify is set. Any other kind reconnects through a
 * MainActivity.
 */
package app.core;

import android.widget.Toast;

import com.brirafen.client.ClientApp;
import com.brirafen.client.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import tunnel.UpdateManager;

public final class UpdateResultTask implements Runnable {
    /**
     * Picks the branch in run and fixes target's type: UpdateChecker for kinds 0 to 3,
     * MainActivity otherwise.
     */
    public final int kind;
    public final Object target;
    /**
     * Controls the failure toasts; the default branch reads it as the manual flag.
     */
    public final boolean notify;

    public UpdateResultTask(Object target, boolean notify, int kind) {
        this.kind = kind;
        this.target = target;
        this.notify = notify;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var checker = (UpdateChecker) target;
                // Clearing latestInfo makes downloadUpdate a no-op until the next successful
                // check, so a failed download is not retried by itself.
                checker.latestInfo = null;
                checker.cachedFile = null;
                checker.checking = false;
                checker.setStatus("更新下载或 SHA-256 校验失败，请重试");
                checker.context.addLog(checker.statusMessage);
                if (notify)
                    Toast.makeText(checker.context, checker.statusMessage, Toast.LENGTH_SHORT).show();

            }
            case 1 -> {
                var checker = (UpdateChecker) target;
                ClientApp app = checker.context;
                try (var reader = new BufferedReader(
                        new InputStreamReader(app.getAssets().open("update.header"), StandardCharsets.US_ASCII))) {
                    // The first line of the update.header asset, trimmed, goes to fetchUpdate
                    // along with the installed versionName. If the asset has no line, readLine
                    // returns null and trim throws, which lands in the catch below.
                    UpdateManager info = UpdateManager.fetchUpdate(checker.packageInfo.versionName, reader.readLine().trim());
                    File[] cached = app.getCacheDir().listFiles();
                    if (cached != null)
                        for (var file : cached)
                            if (file.getName().matches("[0-9a-f]{64}\\.apk") && (info == null || !file.equals(
                                    checker.apkFileFor(info))))
                                file.delete();
                    // Hands the result to UpdateJob kind 1 on the main thread; a null info there
                    // means the app is up to date.
                    app.mainHandler.post(new UpdateJob(checker, info, notify, 1));
                } catch (Exception ex) {
                    app.mainHandler.post(new UpdateResultTask(checker, notify, 2));
                }
            }
            case 2 -> {
                var checker = (UpdateChecker) target;
                checker.checking = false;
                checker.setStatus("检查更新失败，请检查网络或后台配置");
                checker.context.addLog(checker.statusMessage);
                if (notify)
                    Toast.makeText(checker.context, checker.statusMessage, Toast.LENGTH_SHORT).show();

            }
            // The APK failed the package or signature check. UpdateJob has already deleted it, and
            // the checker's state is cleared as in kind 0.
            case 3 -> {
                var checker = (UpdateChecker) target;
                checker.latestInfo = null;
                checker.cachedFile = null;
                checker.checking = false;
                checker.setStatus("安装包的签名、包名或版本不匹配，已拒绝安装");
                checker.context.addLog(checker.statusMessage);
                if (notify)
                    Toast.makeText(checker.context, checker.statusMessage, Toast.LENGTH_SHORT).show();

            }
            default -> {
                var activity = (MainActivity) target; var manual = notify;
                // The group name is null, and the second argument is the inverse of notify.
                activity.connectGroup(null, !manual);
            }
        }
    }
}
