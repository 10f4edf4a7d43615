/*
 * Handles dialog button clicks, chosen by mode. Mode 0 opens a second confirmation before deleting
 * the local account, mode 1 performs the deletion, and any other mode marks the offered update as
 * skipped. Mode 0 leads to mode 1 by giving the confirm button a new listener with the same
 * activity.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirafen.client.MainActivity;

import java.util.ArrayList;

import tunnel.UpdateManager;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public ConfirmClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // Only the delete button leads to mode 1; the cancel button has no listener and
                // just closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("删除本机账号？")
                        .setMessage("将清除本机保存的 Token，云端配置不会改变。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(
                                "删除", new ConfirmClickListener(activity, 1))
                        .show();
                break;
            case 1:
                MainActivity deletingActivity = (MainActivity) this.target;
                // If ensureAllDisconnected returns false, nothing is deleted and the click does
                // nothing.
                if (deletingActivity.ensureAllDisconnected()) {
                    AccountStore accounts = deletingActivity.accounts;
                    String name = accounts.getSelectedAccount();
                    // This removes the encrypted token and the selection. The first remaining name
                    // in sorted order becomes selected: deleting "b" from {a, b, c} selects "a".
                    // With no accounts left, "selected" stays absent.
                    accounts.prefs.edit().remove("account." + name).remove("selected").apply();
                    ArrayList<String> listAccounts = accounts.listAccounts();
                    if (!listAccounts.isEmpty()) {
                        String account = listAccounts.get(0);
                        accounts.prefs.edit().putString("selected", account).apply();
                    }
                    deletingActivity.reloadAndRender();
                }
                break;
            default:
                UpdateChecker checker = (UpdateChecker) this.target;
                UpdateManager updateManager = checker.latestInfo;
                if (updateManager != null) {
                    // The skipped update is recorded by the package's sha256, not its version
                    // string. pendingPrompt is cleared even when latestInfo is null, so the prompt
                    // is not reopened.
                    checker.skippedHash = updateManager.sha256;
                }
                checker.pendingPrompt = false;
        }
    }
}
