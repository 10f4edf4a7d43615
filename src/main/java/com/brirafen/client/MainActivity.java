/*
 * The main screen, built in code through LayoutHelper: a page area (traffic, tunnels, log,
 * accounts and settings) above a bottom navigation row. Every button hands on to the existing
 * listeners and tasks in app.core; StatusUpdater keeps the page in step with ClientApp.
 */
package com.brirafen.client;

import app.core.AccountStore;
import app.core.ConfirmClickListener;
import app.core.DialogDismissListener;
import app.core.InsetsPaddingListener;
import app.core.LayoutHelper;
import app.core.MainActions;
import app.core.MultiTask;
import app.core.NotificationHelper;
import app.core.ReconnectListener;
import app.core.RefreshFailedTask;
import app.core.SaveAccountListener;
import app.core.SelectionTask;
import app.core.StatusUpdater;
import app.core.TunnelStatus;
import app.core.UpdateJob;
import app.core.UpdateResultTask;
import app.core.UpdateScheduler;
import tunnel.TunnelInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tunnel and account data are read from ClientApp and AccountStore each time a page is built, so a
 * rebuild through renderPage is how a change reaches the screen; the tests read public fields such
 * as page, content and openDialog directly.
 */
public final class MainActivity extends Activity {
    public LayoutHelper ui;
    public AccountStore accounts;
    public ClientApp app;
    /**
     * The account dialog most recently opened by showAccountDialog, kept so code outside this
     * class can reach its fields and buttons; it is null until the first dialog has been shown.
     */
    public AlertDialog openDialog;
    /**
     * Lower-cased substring test applied to each tunnel line on page 1; the empty default lets
     * every tunnel through.
     */
    public String filter = "";
    /** stateVersion and logRevision as last rendered. */
    public int renderedStateVersion = -1;
    public int renderedLogRevision = -1;
    /**
     * Selected page: 0 traffic, 1 tunnels, 2 log, and 3 or any other value the accounts and
     * settings page.
     */
    public int page;
    public LinearLayout content;
    /**
     * Page 0's text view, rewritten in place by refreshTraffic; it still points at the removed
     * view after another page is shown, which is why refreshTraffic also checks page.
     */
    public TextView traffic;
    /**
     * Kept so onDestroy can remove the same Runnable that onCreate posted.
     */
    public StatusUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ClientApp) getApplication();
        accounts = app.settings;
        ui = new LayoutHelper(this);
        LinearLayout root = ui.addRow(null, false);
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        ScrollView scroll = new ScrollView(this);
        content = ui.addRow(null, false);
        ui.setPaddingDp(content, 16, 12);
        scroll.addView(content);
        // Width -1 is MATCH_PARENT; a zero height with weight 1 lets the scroll area take all the
        // height the navigation row leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout nav = ui.addRow(root, true);
        String[] names = {"流量", "隧道", "日志", "账号"};
        // Each of the four tabs gets equal weight and a RefreshFailedTask carrying its index, 0 to
        // 3, the same numbers renderPage switches on.
        for (int i = 0; i < names.length; i++) {
            LayoutHelper.setWeight(ui.addButton(nav, names[i], ui.accentColor, ui.tintColor, new RefreshFailedTask(this, i, 1)));
        }
        setContentView(root);
        renderPage();
        // The updater is posted only after the first render, so the page and its fields exist
        // before it first runs.
        app.mainHandler.post(updater = new StatusUpdater(this));
    }

    @Override
    protected void onDestroy() {
        // StatusUpdater reposts itself for ever; a destroyed screen must not render or prompt.
        app.mainHandler.removeCallbacks(updater);
        super.onDestroy();
    }

    public void selectPage(int page) {
        this.page = page;
        renderPage();
    }

    /**
     * Rebuilds the whole content area: the account button and any refresh message sit above every
     * page, then the switch adds the selected page's views.
     */
    public void renderPage() {
        renderedStateVersion = app.stateVersion;
        renderedLogRevision = app.logRevision;
        content.removeAllViews();
        String selected = accounts.getSelectedAccount();
        // An empty selection means no account exists yet, so the button offers to add one instead
        // of naming one.
        ui.addButton(content, selected.isEmpty() ? "添加账号" : "账号：" + selected, ui.inkColor, ui.cardColor, new SelectionTask(this, selected, 1));
        // Added only when non-empty, which shifts the index of every later child by one.
        if (!app.refreshMessage.isEmpty()) ui.addText(content, app.refreshMessage, 13, ui.mutedColor, false);
        ui.addSpacer(content, 8);
        switch (page) {
            case 0 -> {
                traffic = ui.addText(content, "", 15, ui.inkColor, false);
                // Filled at once instead of waiting for the next status update.
                refreshTraffic();
                ui.addButton(content, "查看隧道", ui.cardColor, ui.accentColor, new MainActions(this, 5));
            }
            case 1 -> {
                LinearLayout row = ui.addRow(content, true);
                ui.addButton(row, "刷新列表", ui.cardColor, ui.accentColor, new MainActions(this, 6));
                ui.addButton(row, "全部连接", ui.cardColor, ui.successColor, new UpdateResultTask(this, false, 4));
                // Connect-all goes through UpdateResultTask, while disconnect-all calls
                // connectGroup with a null group, which stands for every group.
                ui.addButton(row, "全部断开", ui.cardColor, ui.dangerColor, () -> connectGroup(null, false));
                LinearLayout filterRow = ui.addRow(content, true);
                // The field is rebuilt on each render and refilled from filter; typed text takes
                // effect only when the filter button hands it, trimmed, to SelectionTask.
                EditText filterField = addInputField(filterRow, "筛选", 60);
                filterField.setText(filter);
                LayoutHelper.setWeight(filterField);
                ui.addButton(filterRow, "筛选", ui.accentColor, ui.tintColor,
                        () -> new SelectionTask(this, filterField.getText().toString().trim(), 2).run());
                // One card per group; a card is still shown, with its connect button, when the
                // filter hides all of its tunnels.
                for (TunnelStatus group : app.groups.values()) {
                    LinearLayout card = ui.addCard(content);
                    ui.addText(card, group.config.label + "  " + group.config.address, 16, ui.inkColor, true);
                    ui.addText(card, statusText(group) + (group.message.isEmpty() ? "" : "  " + group.message), 13,
                            group.isAuthenticated() ? ui.successColor : ui.mutedColor, false);
                    for (TunnelInfo info : group.configs) {
                        String line = info.protocol + "  " + info.publicUrl + " → " + info.localAddress + "  " + info.remark;
                        // Both sides are lower-cased, so the filter "TCP" keeps a line that starts
                        // "tcp  "; protocol, URL, address and remark are all searched.
                        if (!filter.isEmpty() && !line.toLowerCase().contains(filter.toLowerCase())) continue;
                        LinearLayout tunnelRow = ui.addRow(card, true);
                        LayoutHelper.setWeight(ui.addText(tunnelRow, line, 13, ui.inkColor, false));
                        ui.addButton(tunnelRow, "复制", ui.accentColor, ui.tintColor, new MultiTask(this, info, 0));
                    }
                    // Only status 4, labelled not connected, counts as stopped; 1, 2 and any other
                    // value, the reconnecting case included, get a disconnect button.
                    boolean running = group.status != 4;
                    ui.addButton(card, running ? "断开" : "连接", ui.cardColor, running ? ui.dangerColor : ui.successColor,
                            running ? () -> connectGroup(group.config.name, false) : new UpdateJob(this, group, false, 2));
                    // Added to content rather than to the card, so it separates consecutive cards.
                    ui.addSpacer(content, 8);
                }
            }
            case 2 -> {
                ui.addButton(content, "清空日志", ui.cardColor, ui.dangerColor, new MainActions(this, 4));
                for (String line : app.logs) ui.addText(content, line, 12, ui.inkColor, false);
            }
            // Also reached for any page value outside 0 to 2.
            default -> {
                for (String name : accounts.listAccounts()) {
                    // A filled dot marks the selected account; the account buttons must be clicked
                    // by this full text, dot included.
                    ui.addButton(content, (name.equals(selected) ? "● " : "○ ") + name, ui.inkColor, ui.cardColor, new SelectionTask(this, name, 0));
                }
                LinearLayout row = ui.addRow(content, true);
                ui.addButton(row, "添加", ui.cardColor, ui.accentColor, new MainActions(this, 0));
                // Edit and delete need a selected account, so both are left out when none is
                // selected.
                if (!selected.isEmpty()) {
                    ui.addButton(row, "修改", ui.accentColor, ui.tintColor, new MainActions(this, 1));
                    // The title reads the selection when the button is clicked, not the selected
                    // value captured when the page was built.
                    ui.addButton(row, "删除", ui.cardColor, ui.dangerColor, () -> new AlertDialog.Builder(this)
                            .setTitle("删除账号 " + accounts.getSelectedAccount())
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", new ConfirmClickListener(this, 0)).show());
                }
                ui.addDivider(content);
                ui.addButton(content, "自建接入点：" + accounts.prefs.getString("custom", ""), ui.inkColor, ui.cardColor, new MainActions(this, 2));
                Switch reconnect = new Switch(this);
                reconnect.setText("断线自动重连");
                // Defaults to on when the preference has never been written.
                reconnect.setChecked(accounts.prefs.getBoolean("reconnect", true));
                reconnect.setOnCheckedChangeListener(new ReconnectListener(this));
                content.addView(reconnect);
                ui.addButton(content, "打开管理后台", ui.accentColor, ui.tintColor, new MainActions(this, 3));
                ui.addDivider(content);
                ui.addText(content, app.updateChecker.statusMessage, 13, ui.mutedColor, false);
                ui.addButton(content, "检查更新", ui.cardColor, ui.accentColor, new UpdateScheduler(app.updateChecker, 0));
            }
        }
    }

    /**
     * Maps the numeric status to its label: 1 connecting, 2 online, 4 not connected; any other
     * value reads as reconnecting.
     */
    public static String statusText(TunnelStatus group) {
        return switch (group.status) {
            case 1 -> "连接中";
            case 2 -> "在线";
            case 4 -> "未连接";
            default -> "重连中";
        };
    }

    /**
     * Updates only the traffic text, without a page rebuild: one line per group, such as label,
     * status, received and sent byte counts and active channel count, separated by newlines.
     */
    public void refreshTraffic() {
        if (traffic == null || page != 0) return;
        StringBuilder text = new StringBuilder();
        for (TunnelStatus group : app.groups.values()) {
            text.append(group.config.label).append("  ").append(statusText(group))
                    .append("  收 ").append(group.bytesReceived.get()).append(" B  发 ").append(group.bytesSent.get())
                    .append(" B  通道 ").append(group.activeChannels.get()).append('\n');
        }
        // The trim drops the newline after the last group; with no groups the text is empty.
        traffic.setText(text.toString().trim());
    }

    /**
     * Builds the name and token form in that order; when renaming, only the name is prefilled,
     * from the selected account.
     */
    public void showAccountDialog(boolean renaming) {
        LinearLayout form = ui.addRow(null, false);
        ui.setPaddingDp(form, 20, 8);
        EditText nameField = addInputField(form, "名称", 40);
        EditText tokenField = addInputField(form, "Token", 200);
        if (renaming) nameField.setText(accounts.getSelectedAccount());
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(renaming ? "修改账号" : "添加账号").setView(form)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).show();
        openDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this));
        // The positive button got a null listener in the builder and its own click listener here,
        // after show(), because getButton only returns the button once the dialog is shown and a
        // listener set on the view does not dismiss the dialog, so a refused save can leave it
        // open with an error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new SaveAccountListener(this, nameField, tokenField, renaming, dialog));
    }

    /**
     * Single-line field whose LengthFilter drops input past maxLength; -1 and -2 are MATCH_PARENT
     * width and WRAP_CONTENT height.
     */
    public EditText addInputField(LinearLayout parent, String hint, int maxLength) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        NotificationHelper.disableAutofill(input);
        parent.addView(input, -1, -2);
        return input;
    }

    /**
     * Returns true silently when no entry is active; otherwise shows a toast asking to disconnect
     * everything first and returns false, leaving the caller to stop.
     */
    public boolean ensureAllDisconnected() {
        if (!app.hasActiveEntries()) return true;
        showToast("请先断开所有接入点");
        return false;
    }

    public void reloadAndRender() {
        // Reloading first means the rebuilt page reads the new entries.
        app.reloadEntries();
        renderPage();
    }

    /**
     * Static and handed the activity; opens the management site in whichever app handles
     * ACTION_VIEW for it.
     */
    public static void openManagerSite(MainActivity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://manager.brirafen.com/")));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void installUpdate() {
        try {
            // The read grant lets the package installer open the content URI; an
            // IllegalStateException from this step is shown as a toast of its message instead of
            // escaping.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(app.updateChecker.apkContentUri(), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IllegalStateException e) {
            showToast(e.getMessage());
        }
    }

    /** Connects (connect true) or disconnects the named group; null means every group. */
    public void connectGroup(String group, boolean connect) {
        // Connecting uses the literal action "connect" and starts through
        // NotificationHelper.startForeground, while disconnecting is a plain startService with
        // ACTION_DISCONNECT; the group extra is put even when it is null.
        Intent intent = new Intent(this, TunnelService.class).setAction(connect ? "connect" : TunnelService.ACTION_DISCONNECT)
                .putExtra(TunnelService.EXTRA_GROUP, group);
        if (connect) NotificationHelper.startForeground(this, intent);
        else startService(intent);
    }
}
