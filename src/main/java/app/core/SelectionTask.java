/*
 * Main-thread action carrying a string value. Kind 0 saves the value as the selected preference
 * and reloads, but only when every tunnel is disconnected. Kind 1 opens the account dialog for an
 * empty value and page 3 otherwise. Other kinds set the activity's filter and redraw.
 */
package app.core;

import com.brirafen.client.MainActivity;

public final class SelectionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public SelectionTask(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                if (!activity.ensureAllDisconnected())
                    return;
                activity.accounts.prefs.edit().putString("selected", value).apply();
                activity.reloadAndRender();
            }
            case 1 -> {
                if (value.isEmpty()) activity.showAccountDialog(false);
                else activity.selectPage(3);
            }
            default -> {
                activity.filter = value;
                activity.renderPage();
            }
        }
    }
}
