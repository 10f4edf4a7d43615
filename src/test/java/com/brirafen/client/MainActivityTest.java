/*
 * Builds MainActivity, shows each page from 3 down to 0, then checks that after destroy the screen
 * no longer reacts to a pending update prompt.
 */
package com.brirafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEveryPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.app.groups.containsKey("vip1"));
        for (int page = 3; page >= 0; page--) {
            activity.selectPage(page);
            ShadowLooper.idleMainLooper();
            assertEquals(page, activity.page);
        }
        // Ending on page 0, the test expects the traffic text at child 2, where the vip1 group's
        // label appears.
        assertTrue(((TextView) activity.content.getChildAt(2)).getText().toString().contains("VIP 1"));

        // A destroyed screen no longer polls, so it raises no update prompt.
        controller.destroy();
        // Even with a prompt pending, a second of looper time after destroy opens no dialog.
        activity.app.updateChecker.pendingPrompt = true;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
