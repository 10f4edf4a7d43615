/*
 * Checks a custom server address typed into a dialog and stores it under the "custom" preference.
 * The format check reuses the ServerEndpoint constructor, which signals a bad host or port by
 * throwing IllegalArgumentException. An address equal to a built-in preset, ignoring case, is
 * refused.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brirafen.client.MainActivity;

import tunnel.ServerEndpoint;

public final class CustomEntryListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final EditText hostInput;

    public CustomEntryListener(MainActivity activity, EditText hostInput, AlertDialog dialog) {
        this.activity = activity;
        this.hostInput = hostInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String text = hostInput.getText().toString().trim();
        try {
            // Empty text skips the format check, and it is still compared with the presets and
            // stored as it is.
            if (!text.isEmpty()) {
                // 仅用于校验地址格式
                new ServerEndpoint("custom", "自建接入点", text);
            }
            for (ServerEndpoint endpoint : ServerEndpoint.presets) {
                if (endpoint.address.equalsIgnoreCase(text)) {
                    hostInput.setError("该地址已内置");
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            hostInput.setError("请输入有效的主机和端口");
            return;
        }
        // The preference is written and the screen reloaded before the dialog closes. If
        // ensureAllDisconnected returns false, the dialog stays open.
        if (activity.ensureAllDisconnected()) {
            activity.accounts.prefs.edit().putString("custom", text).apply();
            activity.reloadAndRender();
            dialog.dismiss();
        }
    }
}
