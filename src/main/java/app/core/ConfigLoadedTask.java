/*
 * Main-thread step that applies a finished tunnel-list fetch. It discards results from an outdated
 * request and stores each server's parsed list on its TunnelStatus. It then reports the row count
 * through refreshMessage, the log and a toast, and bumps stateVersion.
 */
package app.core;

import android.widget.Toast;

import com.brirafen.client.ClientApp;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import tunnel.TunnelInfo;

public final class ConfigLoadedTask implements Runnable {
    public final ClientApp app;
    public final int requestId;
    public final LinkedHashMap<String, List<TunnelInfo>> configs;
    public final JSONArray array;

    public ConfigLoadedTask(ClientApp app, int requestId, LinkedHashMap<String, List<TunnelInfo>> configs, JSONArray array) {
        this.app = app;
        this.requestId = requestId;
        this.configs = configs;
        this.array = array;
    }

    @Override
    public final void run() {
        // resetCount has changed since the fetch was started, so this result belongs to an earlier
        // refresh.
        if (app.resetCount != requestId) return;
        for (var entry : configs.entrySet()) {
            TunnelStatus status = app.groups.get(entry.getKey());
            // An authenticated group keeps its current list, so a refresh never swaps the configs
            // of a live tunnel.
            if (!status.isAuthenticated())
                status.configs = entry.getValue();
        }
        app.refreshMessage = "已获取 " + array.length() + " 条配置，在线地址以认证结果为准";
        // Clearing refreshing lets the next refresh in MainActions start a new fetch.
        app.refreshing = false;
        app.addLog(app.refreshMessage);
        app.stateVersion++;
        Toast.makeText(app, app.refreshMessage, Toast.LENGTH_SHORT).show();
    }
}
