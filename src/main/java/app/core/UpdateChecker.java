/*
 * Holds the app's self-update state and drives the check, download and verify cycle.
 * checkForUpdate and downloadUpdate set checking and hand work to the executor. The tasks they
 * start post results back to the main handler and clear checking, so the checking guard keeps a
 * second check or download from starting. setStatus bumps the app's stateVersion on every change,
 * and the constructor schedules the hourly checker to start 3 s later.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.brirafen.client.ClientApp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import tunnel.UpdateManager;

public final class UpdateChecker {
    public final ClientApp context;
    public final PackageInfo packageInfo;
    /**
     * Uses the signing-certificate flag on API 28 and later and the legacy signatures flag before.
     * The same flag reads both the installed package and the candidate archive, so their signer
     * data can be compared.
     */
    public final int packageFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    public UpdateManager latestInfo;
    /**
     * Holds the sha256 of a cancelled update, not a version name. Empty means nothing has been
     * skipped.
     */
    public String skippedHash = "";
    public boolean checking;
    public String statusMessage = "启动时自动检查，每小时检查一次";
    /**
     * Set by the result tasks or the scheduler; cleared whenever a new check or download starts,
     * or when the dialog is cancelled.
     */
    public boolean pendingPrompt;
    public File cachedFile;
    /**
     * An elapsedRealtime deadline. UpdateScheduler kind 1 starts an automatic check only once this
     * time has passed.
     */
    public long nextCheckTime;

    public UpdateChecker(ClientApp context) {
        this.context = context;
        try {
            this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), packageFlags);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        // The first scheduled run comes 3 s after construction, and this deadline matches it, so
        // that run passes its time test.
        nextCheckTime = SystemClock.elapsedRealtime() + 3_000L;
        context.mainHandler.postDelayed(new UpdateScheduler(this, 1), 3_000L);
    }

    public final void checkForUpdate(boolean manual) {
        if (checking) return;
        // Every check, manual or scheduled, pushes the next automatic one an hour out. A manual
        // check at time t means the scheduler checks again no earlier than t + 3,600,000 ms.
        nextCheckTime = SystemClock.elapsedRealtime() + 60L * 60L * 1_000L;
        checking = true;
        pendingPrompt = false;
        setStatus("正在检查更新…");
        context.executor.execute(new UpdateResultTask(this, manual, 1));
    }

    public final void downloadUpdate(boolean manual) {
        // Does nothing while busy or before a check has produced an update.
        if (checking || latestInfo == null) return;
        checking = true;
        pendingPrompt = false;
        UpdateManager info = latestInfo;
        setStatus("正在下载 " + info.version);
        context.executor.execute(new UpdateJob(this, info, manual, 0));
    }

    public final File apkFileFor(UpdateManager info) {
        // The cache file is named by content hash, so an earlier download can be found and
        // verified by name alone.
        return new File(context.getCacheDir(), info.sha256 + ".apk");
    }

    public final boolean hasDownloadedFile() {
        return cachedFile != null && cachedFile.isFile();
    }

    public final void setStatus(String status) {
        statusMessage = status;
        context.stateVersion++;
    }

    public final Uri apkContentUri() {
        // Throws when the cached APK is unset or gone. Otherwise it builds a content URI under a
        // fixed authority, with the file name as its only path segment.
        if (!hasDownloadedFile()) throw new IllegalStateException("更新文件已过期");
        return new Uri.Builder().scheme("content").authority("com.brirafen.client.updates").appendPath(cachedFile.getName()).build();
    }

    public final void verifyPackage(File file, UpdateManager info) throws IOException {
        PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), packageFlags);
        // Rejects an archive that cannot be parsed, has another package name, or has a versionName
        // other than the advertised one. It also rejects a version code not above the installed
        // one, or a minSdkVersion above this device. For example, installed code 41 with candidate
        // code 41 fails.
        if (candidate == null || !packageInfo.packageName.equals(candidate.packageName) || !info.version.equals(candidate.versionName) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() <= packageInfo.getLongVersionCode() : candidate.versionCode <= packageInfo.versionCode) || candidate.applicationInfo == null || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("版本不匹配");
        // Signers come from signingInfo on API 28 and later, and from the signatures array before
        // that. A missing or empty expected set fails, and the two arrays must be equal element by
        // element in order.
        Signature[] expected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        Signature[] actual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.signingInfo == null ? null : candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        if (expected == null || expected.length == 0 || !Arrays.equals(expected, actual))
            throw new IOException("签名不匹配");
    }
}
