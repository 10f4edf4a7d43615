/*
 * Runs one tunnel config's connection. It builds a ReconnectTask from the config, the decrypted
 * token, the client id, the socket factory and the reconnect preference, then runs it on the
 * calling thread. Traffic counters and log posts feed the shared TunnelStatus and the main
 * handler.
 */
package app.core;

import com.brirafen.client.TunnelService;

import tunnel.ReconnectTask;

public final class TunnelRunner implements Runnable {
    public final TunnelStatus state;
    public final TunnelService service;
    public volatile ReconnectTask connection;
    public volatile boolean stopped;
    public final String accountName;

    public TunnelRunner(TunnelService service, TunnelStatus state) {
        this.service = service;
        // The account is taken at construction, so switching accounts later does not change which
        // token this runner decrypts.
        this.accountName = service.app.settings.getSelectedAccount();
        this.state = state;
    }

    public void postLog(int code, String message) {
        service.app.mainHandler.post(new TunnelTask(this, code, message));
    }

    /**
     * The counters are updated with addAndGet, so concurrent calls do not lose increments.
     */
    public void addTraffic(int received, int sent, int activeChannels) {
        state.bytesReceived.addAndGet(received);
        state.bytesSent.addAndGet(sent);
        state.activeChannels.addAndGet(activeChannels);
    }

    @Override
    public void run() {
        try {
            this.connection =
                    new ReconnectTask(
                            this.state.config,
                            this.service.app.settings.decryptToken(this.accountName),
                            this.service.app.settings.clientId,
                            TunnelService.loadSocketFactory(this.service),
                            this.service.app.settings.prefs.getBoolean("reconnect", true),
                            this);
            // stopped can be set while the connection is being built; this check skips running it.
            if (this.stopped) {
                return;
            }
            this.connection.run();
        } catch (Exception e) {
            postLog(4, "无法初始化连接，请检查客户端证书或重新保存 Token");
        }
    }
}
