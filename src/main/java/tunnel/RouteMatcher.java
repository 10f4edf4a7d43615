/*
 * Predicate over assigned TunnelInfo entries that compares only the first requested route: local
 * IP case-insensitively, local port and protocol exactly, and it requires the candidate's port in
 * 1..65535 and a non-empty IP.
 */
package tunnel;

import java.util.ArrayList;
import java.util.function.Predicate;

/** 代理通道的 remoteConfigList 是否命中服务端分配配置中的某一项。 */
public final class RouteMatcher implements Predicate<TunnelInfo> {
	public final ArrayList<TunnelInfo> routes;

	public RouteMatcher(ArrayList<TunnelInfo> routes) {
		this.routes = routes;
	}

	@Override
	public final boolean test(TunnelInfo allowed) {
		TunnelInfo requested = routes.get(0);
		return allowed.localIp.equalsIgnoreCase(requested.localIp)
				&& allowed.localPort == requested.localPort
				&& allowed.protocol.equals(requested.protocol)
				&& allowed.localPort > 0
				&& allowed.localPort <= 65535
				&& !allowed.localIp.isEmpty();
	}
}
