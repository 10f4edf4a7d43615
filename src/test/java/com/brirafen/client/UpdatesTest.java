/*
 * Exercises UpdateChecker through a real MainActivity: an automatic check against the local web
 * server prompts, downloads and verifies 1.1.0, and installUpdate hands it to the installer
 * through a content URI; the second test covers refusals for digest, signer and version and the
 * rule for skipped updates.
 */
package com.brirafen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import app.core.ConfirmClickListener;
import app.core.UpdateChecker;
import app.core.UpdateJob;
import app.core.UpdateScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebServer;
import tunnel.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /** Runs the main thread's tasks one by one, keeping each status, until the background work has ended. */
    static List<String> settle(UpdateChecker u) throws InterruptedException {
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                statuses.add(u.statusMessage);
            }
            if (!u.checking) break;
            Thread.sleep(50);
        }
        return statuses;
    }

    @Test
    public void checkPromptsDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        WebServer web = new WebServer(443);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            UpdateChecker u = activity.app.updateChecker;
            // The clock is advanced three seconds before and one second after settling for the
            // update prompt to appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            settle(u);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("当前版本 1.0.0，是否下载新版本？", shadowOf(prompt).getMessage().toString());

            // Accepting the prompt starts the download whose statuses are collected.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            List<String> statuses = settle(u);
            assertTrue(statuses.toString(), statuses.contains("正在下载 1.1.0  100%"));
            assertEquals("1.1.0 已下载并校验，可安装", u.statusMessage);

            activity.installUpdate();
            // The URI from installUpdate's intent is read back through the content resolver and
            // must equal the package file byte for byte.
            Uri uri = shadowOf(activity).getNextStartedActivity().getData();
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/client-1.1.0.apk")), in.readAllBytes());
            }
            // A path with an encoded "../" under the updates authority must be refused rather than
            // read.
            assertThrows(IllegalArgumentException.class, () -> activity.getContentResolver()
                    .openInputStream(Uri.parse("content://com.brirafen.client.updates/..%2Fshared_prefs%2Fx.xml")));
        } finally {
            web.stop();
        }
    }

    @Test
    public void badHashOtherSignerAndSkippedUpdatesAreRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateChecker u = activity.app.updateChecker;
        File other = new File("stubs/client-1.2.0.apk");
        // copyAndVerify gets an expected digest the file's does not equal, and the mismatch
        // surfaces as an IOException.
        IOException badHash = assertThrows(IOException.class, () -> UpdateManager.copyAndVerify(
                new FileInputStream(other), null, other.length(), "0".repeat(64), value -> { }));
        assertEquals("安装包摘要不匹配", badHash.getMessage());
        UpdateManager info = new UpdateManager("1.2.0", "0".repeat(64), null, false);
        // The 1.2.0 package checked against a 1.2.0 record fails on its signer; against a 1.1.0
        // record it fails on version.
        assertEquals("签名不匹配", assertThrows(IOException.class, () -> u.verifyPackage(other, info)).getMessage());
        UpdateManager older = new UpdateManager("1.1.0", "0".repeat(64), null, false);
        assertEquals("版本不匹配", assertThrows(IOException.class, () -> u.verifyPackage(other, older)).getMessage());

        // 稍后 records the update as skipped: an automatic check no longer prompts, a manual one does.
        u.latestInfo = info;
        new ConfirmClickListener(u, 2).onClick(null, DialogInterface.BUTTON_NEGATIVE);
        new UpdateJob(u, info, false, 1).run();
        assertFalse(u.pendingPrompt);
        new UpdateScheduler(u, 0).run();
        assertTrue(u.pendingPrompt);
    }
}
