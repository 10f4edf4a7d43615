/*
 * Main-thread actions for the activity, chosen by kind. They cover opening the account dialog in
 * two modes, editing a custom access point, opening the manager site, clearing the log and
 * switching pages. The default kind opens the account dialog or refreshes the tunnel list and
 * redraws.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brirafen.client.MainActivity;

public final class MainActions implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActions(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 0 and 1 differ only in the flag passed to showAccountDialog.
            case 0 -> {
                activity.showAccountDialog(false);
            }
            case 1 -> {
                activity.showAccountDialog(true);
            }
            case 2 -> {
                // Editing the access point requires every tunnel to be disconnected; when
                // ensureAllDisconnected returns false, nothing opens.
                if (!activity.ensureAllDisconnected())
                    return;
                LinearLayout content = activity.ui.addRow(null, false);
                activity.ui.setPaddingDp(content, 20, 8);
                EditText input = activity.addInputField(content, "host:port，留空可移除", 260);
                input.setText(activity.accounts.prefs.getString("custom", ""));
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("自建接入点").setView(content).setNegativeButton("取消", null).setPositiveButton("保存", null).show();
                // The listener is attached after show, so the positive button runs
                // CustomEntryListener instead of the builder's default click, which would dismiss
                // the dialog at once. Closing is left to that listener.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CustomEntryListener(activity, input, dialog));
            }
            case 3 -> {
                MainActivity.openManagerSite(activity);
            }
            case 4 -> {
                activity.app.logs.clear();
                // logRevision is bumped along with the clear, so readers of the log can tell that
                // it changed.
                activity.app.logRevision++;
                activity.renderPage();
            }
            case 5 -> {
                activity.selectPage(1);
            }
            default -> {
                // With no token, the account dialog opens instead of a refresh.
                if (activity.accounts.currentToken().isEmpty())
                    activity.showAccountDialog(false);
                else {
                    var app = activity.app;
                    // refreshing is the in-flight flag: it is set here and cleared by
                    // ConfigLoadedTask or RefreshFailedTask, so repeated taps start only one
                    // fetch.
                    if (!app.refreshing && !app.settings.currentToken().isEmpty()) {
                        app.refreshing = true;
                        // Captures resetCount as the request id. If it changes before the result
                        // arrives, both result tasks discard the result.
                        int requestId = app.resetCount;
                        String token = app.settings.currentToken();
                        app.stateVersion++;
                        app.executor.execute(new TunnelTask(app, token, requestId, 0));
                    }
                    activity.renderPage();
                }
            }
        }
    }
}
