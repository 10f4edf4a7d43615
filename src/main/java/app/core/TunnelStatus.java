/*
 * Per-group state for one server endpoint: its status code and message, the tunnel configs last
 * loaded for it, and atomic traffic and channel counters. isAuthenticated decides whether
 * ConfigLoadedTask may replace configs.
 */
package app.core;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import tunnel.ServerEndpoint;
import tunnel.TunnelInfo;

public final class TunnelStatus {
    public final ServerEndpoint config;
    // 2 once authenticated, 4 once stopped
    public int status = 4;
    public String message = "";
    /**
     * Starts as an immutable empty list until a successful refresh assigns the parsed one.
     */
    public List<TunnelInfo> configs = Collections.emptyList();
    public final AtomicLong bytesReceived = new AtomicLong();
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicInteger activeChannels = new AtomicInteger();

    public TunnelStatus(ServerEndpoint config) {
        this.config = config;
    }

    public final boolean isAuthenticated() {
        return status == 2;
    }
}
