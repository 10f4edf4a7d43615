/*
 * Thread body for one proxy channel: it hands the first matched route to the session's serveRoute
 * and, however that returns, removes the channel id from the session's proxy set.
 */
package tunnel;

import java.util.ArrayList;

import org.json.JSONObject;

/** 代理转发线程：独立 TLS 通道连本地目标做字节中继，结束后清理代理集合。 */
public final class ProxyTask implements Runnable {
	public final TunnelClient session;
	public final SecureChannel channel;
	public final JSONObject meta;
	public final ArrayList<TunnelInfo> matches;
	public final String channelId;

	public ProxyTask(TunnelClient session, SecureChannel channel, JSONObject meta, ArrayList<TunnelInfo> matches, String channelId) {
		this.session = session;
		this.channel = channel;
		this.meta = meta;
		this.matches = matches;
		this.channelId = channelId;
	}

	@Override
	public final void run() {
		try {
			session.serveRoute(channel, meta, matches.get(0));
		} finally {
			// Freeing the id here keeps the 32-channel limit and the duplicate check in
			// startProxyChannel accurate even if serveRoute throws.
			session.proxyChannels.remove(channelId);
		}
	}
}
