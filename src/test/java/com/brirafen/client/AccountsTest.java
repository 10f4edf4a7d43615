/*
 * Drives the account dialog and tunnel refresh of a real MainActivity against the local WebServer
 * on port 443; its static save and refresh helpers are also used by TunnelsTest.
 */
package com.brirafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.MainActions;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.KeyStoreProvider;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The dialog's custom view holds the form as its first child; index 0 is the name field and 1
     * the token field, in the order showAccountDialog adds them.
     */
    static EditText field(AlertDialog dialog, int index) {
        return (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(index);
    }

    static void save(MainActivity activity, String name, String token) {
        save(activity, name, token, false);
    }

    static void save(MainActivity activity, String name, String token, boolean renaming) {
        activity.showAccountDialog(renaming);
        field(activity.openDialog, 0).setText(name);
        field(activity.openDialog, 1).setText(token);
        activity.openDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void refresh(MainActivity activity) throws InterruptedException {
        // Runs the same action as the tunnel page's refresh button, then polls up to 100 times,
        // about five seconds, while refreshing is set, advancing the main looper 50 ms per pass so
        // posted results land.
        new MainActions(activity, 6).run();
        for (int i = 0; i < 100 && activity.app.refreshing; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void accountsAreStoredEncryptedAndRefreshFetchesTheirTunnels() throws Exception {
        KeyStoreProvider.install();
        WebServer web = new WebServer(443);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            save(activity, "alice", "");
            // The empty token is refused with an error on the token field and the dialog stays
            // open, so it is dismissed by hand.
            assertEquals("请输入有效 Token，不能与名称相同", field(activity.openDialog, 1).getError());
            activity.openDialog.dismiss();
            save(activity, "alice", "tok-alice");
            String stored = activity.accounts.prefs.getString("account.alice", "");
            // Something is stored, but not the token in plain text, while currentToken still
            // returns it.
            assertFalse(stored.isEmpty() || stored.contains("tok-alice"));
            assertEquals("tok-alice", activity.accounts.currentToken());
            // Renaming keeps the same token and replaces alice, so one account remains.
            save(activity, "ally", "tok-alice", true);
            assertEquals(List.of("ally"), activity.accounts.listAccounts());

            refresh(activity);
            assertEquals(2, activity.app.groups.get("novip").configs.size());
            assertEquals(1, activity.app.groups.get("vip1").configs.size());

            // A token the server does not know makes the refresh fail and say so.
            save(activity, "eve", "tok-unknown");
            refresh(activity);
            assertTrue(activity.app.refreshMessage.contains("刷新失败"));
        } finally {
            web.stop();
        }
    }
}
