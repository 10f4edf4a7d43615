/*
 * Parses a relay endpoint address into host and port, rejects malformed ones, and holds a fixed
 * list of four preset endpoints.
 */
package tunnel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 中转服务器接入点：名称、显示名与 host:port 地址。 */
public final class ServerEndpoint {
	public final String name;
	public final String label;
	public final String address;
	public final String host;
	public final int port;

	public ServerEndpoint(String name, String label, String address) {
		this.name = name;
		this.label = label;
		this.address = address;
		// Splitting at the last colon keeps a bracketed IPv6 host whole: "[::1]:5432" gives host
		// "[::1]" and port 5432; colon < 1 rejects a missing or leading colon.
		int colon = address.lastIndexOf(':');
		if (colon < 1) throw new IllegalArgumentException("缺少端口");
		host = address.substring(0, colon);
		// A non-numeric port throws NumberFormatException from parseInt before the range check.
		port = Integer.parseInt(address.substring(colon + 1));
		if (!host.matches("[a-zA-Z0-9._-]+|\\[[a-fA-F0-9:]+\\]") || port < 1 || port > 65535) throw new IllegalArgumentException("接入地址无效");
	}

	public static final List<ServerEndpoint> presets = Collections.unmodifiableList(Arrays.asList(
			new ServerEndpoint("novip", "注册版", "ngrok.brirafen123.top:5432"),
			new ServerEndpoint("vip1", "VIP 1", "vip.guyubao.com:5432"),
			new ServerEndpoint("vip2", "VIP 2", "vipvip.brirafen.com:5432"),
			new ServerEndpoint("vip3", "VIP 3", "vip3.brirafen123.top:5432")));
}
