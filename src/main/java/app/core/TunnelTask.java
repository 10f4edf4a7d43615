/*
 * Runnable with three modes. Kind 0 runs on the executor: it fetches the tunnel list for a token,
 * parses the rows once per preset server, and posts ConfigLoadedTask or RefreshFailedTask tagged
 * with the request id. Kind 1 runs on the main thread and applies a status report from a
 * TunnelRunner to that runner's TunnelStatus. Other kinds write a download percentage into an
 * UpdateChecker's status.
 */
package app.core;

import com.brirafen.client.ClientApp;
import com.brirafen.client.TunnelService;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import tunnel.ServerEndpoint;
import tunnel.TunnelHttp;
import tunnel.TunnelInfo;
import tunnel.UpdateManager;

public final class TunnelTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    /**
     * Holds the request id, status code or percentage, depending on kind.
     */
    public final int arg;

    public TunnelTask(Object owner, Object payload, int arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * Shortcut for kind 1: arg is the new status code and payload is the message.
     */
    public TunnelTask(TunnelRunner owner, int arg, String payload) {
        kind = 1;
        this.owner = owner;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var token = (String) payload; var requestId = arg; ClientApp app = (ClientApp) owner;
                var handler = app.mainHandler;
                LinkedHashMap<String, List<TunnelInfo>> result = new LinkedHashMap<>();
                try {
                    JSONArray rows = TunnelHttp.fetchTunnelList(token);
                    // The LinkedHashMap keeps the preset order, and each server gets its own list
                    // parsed from the same rows.
                    for (ServerEndpoint server : ServerEndpoint.presets)
                        result.put(server.name, TunnelInfo.parseList(server, rows, true));
                    // The request id lets the receiver drop results from a refresh that has since
                    // been reset.
                    handler.post(new ConfigLoadedTask(app, requestId, result, rows));
                } catch (Exception ex) {
                    handler.post(new RefreshFailedTask(app, requestId, 0));
                }
            }
            case 1 -> {
                var runner = (TunnelRunner) owner;
                TunnelService service = runner.service;
                // Ignores reports from a runner no longer registered under its name, so a replaced
                // or removed runner cannot overwrite the current state.
                if (service.tunnels.get(runner.state.config.name) != runner) return;
                int status = arg;
                var endpoint = runner.state.config;
                runner.state.status = status;
                runner.state.message = (String) payload;
                // Status 4 unregisters the runner, so any later report from it fails the check
                // above.
                if (status == 4) service.tunnels.remove(endpoint.name);
                // Status 2 logs a fixed success text; every other status logs the reported
                // message.
                service.app.addLog(endpoint.label + "  " + (status == 2 ? "认证成功" : runner.state.message));
                service.app.stateVersion++;
                service.updateForeground();
            }
            default -> {
                var updater = (UpdateChecker) owner; var update = (UpdateManager) payload; var value = arg;
                updater.setStatus("正在下载 " + update.version + "  " + value + "%");
            }
        }
    }
}
