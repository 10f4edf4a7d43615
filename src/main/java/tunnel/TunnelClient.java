/*
 * Runs one client session against the relay server. authenticate opens a TLS control channel,
 * sends the auth frame and loops reading frames. A successful type 2 reply stores the assigned
 * routes and marks the session authenticated. Each type 3 request is checked by startProxyChannel
 * and served on its own thread through serveRoute, which opens a separate TLS channel. Sockets and
 * transports are registered through track, and close sets closed before closing them, releasing
 * threads blocked on I/O.
 */
package tunnel;

import app.core.ConnectionCleaner;
import app.core.MultiTask;
import app.core.TunnelRunner;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

/** 隧道客户端会话：与中转服务器 TLS 长连接的建立、认证与代理任务调度。 */
public final class TunnelClient implements Closeable {
	public final ReconnectTask config;                                        // 隧道连接所需的用户配置
	public final ConcurrentHashMap.KeySetView<Closeable, Boolean> activeSockets;          // 全部 TCP/TLS 套接字与传输层（关闭时级联释放）
	public final ConcurrentHashMap.KeySetView<String, Boolean> proxyChannels;           // 正在代理的 channelId
	public final ScheduledExecutorService scheduler;                  // 定时任务
	/**
	 * Set by close and read by other threads; once true, track refuses new resources and the read
	 * loop stops.
	 */
	public volatile boolean closed;
	public List<TunnelInfo> remoteConfigs = Collections.emptyList();                   // 服务端最近一次分配
	/**
	 * Decides whether type 3 requests start at once or are buffered, and whether the 20 s auth
	 * deadline still applies.
	 */
	public boolean authenticated;

	public TunnelClient(ReconnectTask config) {
		this.config = config;
		activeSockets = ConcurrentHashMap.newKeySet();
		proxyChannels = ConcurrentHashMap.newKeySet();
		scheduler = Executors.newScheduledThreadPool(2);
	}

	/** 阻塞运行到会话关闭；认证失败或服务端断开时抛出 TunnelException。 */
	public final void authenticate() throws TunnelException, IOException, JSONException {
		SecureChannel channel = openControlChannel();
		// A close that happened during the handshake ends the session quietly here.
		if (closed) return;
		scheduler.scheduleWithFixedDelay(new ConnectionCleaner(this, 1), 5, 5, TimeUnit.SECONDS);

		// 认证帧
		JSONObject authMeta = new JSONObject()
				.put("clientKey", config.clientKey)
				.put("clientId", config.nodeName)
				.put("connection", false);
		channel.send(new Frame(1, authMeta));
		// A 20 s read timeout bounds the wait for the auth reply; it is raised to 90 s once
		// authenticated.
		channel.tlsSocket.setSoTimeout(20000);

		long authStart = System.nanoTime();
		ArrayList<JSONObject> pendingChannels = new ArrayList<>(); // 认证完成前收到的代理通道
		while (!closed) {
			Frame frame = Frame.read(channel.input);
			// The deadline is checked after each frame arrives, so a stream of other frames cannot
			// keep the session unauthenticated past 20 s; silence is covered by the socket
			// timeout.
			if (!authenticated && System.nanoTime() - authStart > 20L * 1000000000L) throw new IOException("认证超时");
			switch (frame.type) {
				case 2: {
					if (!frame.meta.optBoolean("connection")) {
						throw new TunnelException(failureMessage(frame));
					}
					// 认证响应或运行中重新分配：刷新分配配置
					remoteConfigs = TunnelInfo.parseList(config.endpoint, frame.meta.optJSONArray("remoteConfigList"), false);
					TunnelRunner runner = config.events;
					runner.service.app.mainHandler.post(new MultiTask(runner, remoteConfigs, 1));
					if (!authenticated) {
						authenticated = true;
						config.events.postLog(2, "");
						channel.tlsSocket.setSoTimeout(90000);
						scheduler.scheduleWithFixedDelay(new ConnectionCleaner(channel, 2), 15,   15, TimeUnit.SECONDS);
						// Buffered requests run only now, after remoteConfigs is filled, in
						// arrival order.
						for (JSONObject pending : pendingChannels) startProxyChannel(channel, pending);
						pendingChannels.clear();
					}
					break;
				}
				case 3: {
					if (authenticated) {
						startProxyChannel(channel, frame.meta);
					} else if (pendingChannels.size() < 64 && frame.meta.toString().length() <= 16384) {
						pendingChannels.add(frame.meta); // 认证完成前无法确认远端配置，先缓存
					} else {
						throw new IOException("过多待认证通道");
					}
					break;
				}
				case 11:
					throw new TunnelException(failureMessage(frame));
				default:
					break; // 其他类型忽略
			}
		}
	}

	/** 认证失败或服务端断开的原因：隐去 clientKey，换行替换为空格，最多保留 160 个字符。 */
	private String failureMessage(Frame frame) {
		// The reason falls back from kickReason to the payload text, then to remoteResult; a
		// 300-character reason keeps only its first 160 characters after the prefix.
		String reason = frame.meta.optString("kickReason", "");
		if (reason.isEmpty()) reason = new String(frame.payload, StandardCharsets.UTF_8);
		String detail = (reason.isEmpty() ? frame.meta.optString("remoteResult", "") : reason).replace(config.clientKey, "***").replace('\n', ' ');
		return (frame.type == 11 ? "服务端断开 " : "认证失败 ") + detail.substring(0, Math.min(160, detail.length()));
	}

	/** 建立 TCP 套接字与 TLS 通道。所有套接字加入活跃集合便于关闭时释放。 */
	public final SecureChannel openControlChannel() throws IOException {
		Socket socket = new Socket();
		// Tracking before connect lets close abort a connect that is still pending.
		track(socket);
		boolean connected = false;
		try {
			socket.connect(new InetSocketAddress(config.endpoint.host, config.endpoint.port), 8000);
			socket.setTcpNoDelay(true);
			// With autoClose true, closing the TLS socket also closes the underlying socket.
			SSLSocket tls = (SSLSocket) config.tlsFactory.createSocket(socket, config.endpoint.host, config.endpoint.port, true);
			tls.setSoTimeout(12000);
			ArrayList<String> protocols = new ArrayList<>(); // 只启用 TLSv1.2 与 TLSv1.3
			// Only TLSv1.2 and TLSv1.3 are kept from the platform's supported list.
			for (String protocol : tls.getSupportedProtocols()) if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) protocols.add(protocol);
			tls.setEnabledProtocols(protocols.toArray(new String[0]));
			tls.startHandshake();
			// 12 s covers the handshake only; afterwards reads wait up to 90 s.
			tls.setSoTimeout(90000);
			SecureChannel secure = new SecureChannel(tls, socket);
			track(secure);
			connected = true;
			return secure;
		} finally {
			if (!connected) ReconnectTask.closeQuietly(socket);
			// The raw socket is untracked in every case: on success the tracked SecureChannel
			// closes it, on failure it was closed just above.
			activeSockets.remove(socket);
		}
	}

	/** 校验代理请求（channelId 唯一、remoteConfigList 命中现有配置、数量限制），合法才开线程转发。 */
	public final void startProxyChannel(SecureChannel controlChannel, JSONObject meta) throws IOException, JSONException {
		String channelId = meta.optString("channelId");
		// Empty or already active ids are ignored without any reply to the server.
		if (channelId.isEmpty() || proxyChannels.contains(channelId)) return;
		ArrayList<TunnelInfo> matches = TunnelInfo.parseList(config.endpoint, meta.optJSONArray("remoteConfigList"), false);
		// A refusal answers with a type 4 frame echoing the request meta: no parsable route, 32
		// channels already running, or the first requested route absent from the current
		// assignment.
		if (matches.isEmpty() || proxyChannels.size() >= 32 || remoteConfigs.stream().noneMatch(new RouteMatcher(matches))) {
			controlChannel.send(new Frame(4, meta));
			return;
		}
		proxyChannels.add(channelId);
		new Thread(new ProxyTask(this, controlChannel, meta, matches, channelId), "xmq-proxy").start();
	}

	/** 关闭会话：停止调度并关闭全部活跃套接字。 */
	@Override
	public final void close() {
		// closed is set before the sweep so that any track call after this point closes its own
		// resource.
		closed = true;
		// shutdownNow stops the periodic ConnectionCleaner tasks.
		scheduler.shutdownNow();
		for (Closeable closeable : activeSockets) ReconnectTask.closeQuietly(closeable);
	}

	// ── 内部任务方法（由代理线程调用）────────────

	/** 单条代理通道：连接本地目标 → 独立 TLS 通道回连 → 转发直到任一端结束。 */
	public final void serveRoute(SecureChannel controlChannel, JSONObject meta, TunnelInfo route) {
		Transport transport = null;
		SecureChannel proxyChannel = null;
		try {
			// Any protocol other than "UDP" gets a TCP transport.
			transport = new Transport(route.protocol.equals("UDP"));
			track(transport);
			transport.connect(route.localPort, route.localIp);
			proxyChannel = openControlChannel();
			// The type 3 frame with the original meta tells the server which channel this new
			// connection serves.
			proxyChannel.send(new Frame(3, meta));
			transport.relay(proxyChannel, meta, config.events);
		} catch (IOException e) {
			// Only failures before the proxy channel exists are reported; later ones end without a
			// message.
			if (!closed && proxyChannel == null) {
				// cannotConnect is true when the transport could not be created or its socket
				// never connected, pointing at the local target rather than the relay.
				boolean cannotConnect = (transport==null)||(transport.tcpSocket != null ?!transport.tcpSocket.isConnected():!transport.udpSocket.isConnected());
				TunnelRunner runner = config.events;
				runner.service.app.mainHandler.post(new MultiTask(runner, cannotConnect ? "本地服务不可达 " + route.localAddress : "代理通道连接失败", 2));
				// Type 5 reports an unreachable local target and type 4 a failed proxy connection;
				// if even that send fails, the control channel is closed.
				try {controlChannel.send(new Frame(cannotConnect ? 5 : 4, meta));} 
				catch (IOException sendFailure) {controlChannel.close();}
			}
		} finally {
			// Untracking finished resources keeps activeSockets from growing across channels.
			if (proxyChannel != null) {proxyChannel.close();activeSockets.remove(proxyChannel);}
			if (transport != null) {transport.close();activeSockets.remove(transport);}
		}
	}

	// ── 内部工具 ──────────────────────────────────────────────────────────────

	/** 将套接字加入活跃集合；会话已关闭则立即关闭并抛出，杜绝关闭竞态遗漏。 */
	public final void track(Closeable closeable) throws IOException {
		// Adding before checking closed means close either reaches the entry in its sweep or this
		// check sees closed as true.
		activeSockets.add(closeable);
		if (closed) {
			ReconnectTask.closeQuietly(closeable);
			throw new IOException("会话结束");
		}
	}
}
