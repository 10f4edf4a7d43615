/*
 * Main-thread runnable with two modes. Kind 0 reports a failed tunnel-list fetch on the ClientApp,
 * and does nothing when resetCount no longer equals the request id. Any other kind treats the
 * context as a MainActivity and selects the page whose index is stored in requestId.
 */
package app.core;

import android.content.ContextWrapper;
import android.widget.Toast;

import com.brirafen.client.ClientApp;
import com.brirafen.client.MainActivity;

public final class RefreshFailedTask implements Runnable {
    public final int kind;
    public final int requestId;
    public final ContextWrapper context;

    public RefreshFailedTask(ContextWrapper context, int requestId, int kind) {
        this.kind = kind;
        this.context = context;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                ClientApp app = (ClientApp) context;
                if (app.resetCount != requestId) return;
                app.refreshMessage = "刷新失败，请检查网络和 Token";
                // Clearing refreshing ends the in-flight state, so the refresh action can start another
                // fetch.
                app.refreshing = false;
                app.addLog(app.refreshMessage);
                app.stateVersion++;
                Toast.makeText(app, app.refreshMessage, Toast.LENGTH_SHORT).show();
            }
            default -> {
                MainActivity activity = (MainActivity) context;
                activity.selectPage(requestId);
            }
        }
    }
}
