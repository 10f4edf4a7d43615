/*
 * Saves the reconnect switch state in the shared preferences on every change. TunnelRunner reads
 * this flag only when it builds a connection, so a toast warns that the change applies on the next
 * connection.
 */
package app.core;

import android.widget.CompoundButton;

import com.brirafen.client.MainActivity;

public final class ReconnectListener
        implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public ReconnectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.accounts.prefs.edit().putBoolean("reconnect", checked).apply();
        if (activity.app.hasActiveEntries()) {
            activity.showToast("下次连接时生效");
        }
    }
}
