/*
 * Builds a display record for one tunnel from either of two JSON shapes. When serverList is true,
 * the item uses the protocol, hostname and localAddress keys, and parseList keeps only items whose
 * homeServer matches the endpoint name. Otherwise the item uses proxyType and domain, and the
 * local address is composed from IP and port.
 */
package tunnel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelInfo {
  public final String protocol;
  public final String localIp;
  public final int localPort;
  public final String remark;
  public final String localAddress;
  public final String publicUrl;
  public final boolean publicEnabled;

  public TunnelInfo(ServerEndpoint endpoint, JSONObject item, boolean serverList) throws JSONException {
    int port = item.optInt("remotePort");
    var rawProtocol = item.getString(serverList ? "protocol" : "proxyType").toUpperCase(Locale.ROOT);
    // Only the non-server shape upgrades the type: proxyType "http" with remotePort 443 becomes
    // "HTTPS".
    protocol = !serverList && rawProtocol.equals("HTTP") && port == 443 ? "HTTPS" : rawProtocol;
    localIp = optTrimmedString(item, "localIp");
    localPort = item.optInt("localPort");
    remark = optTrimmedString(item, "remark");
    localAddress = serverList ? optTrimmedString(item, "localAddress") : localIp + ":" + localPort;
    var domain = optTrimmedString(item, serverList ? "hostname" : "domain");
    var web = protocol.equals("HTTP") || protocol.equals("HTTPS");
    publicEnabled = web ? !domain.isEmpty() : port > 0;
    publicUrl = web
        ? publicEnabled ? protocol.toLowerCase(Locale.ROOT) + "://" + domain
            : (optTrimmedString(item, "subdomain") + " 连接后确认域名").trim()
        : (domain.isEmpty() ? endpoint.host : domain) + ":" + port;
  }

  public static ArrayList<TunnelInfo> parseList(ServerEndpoint endpoint, JSONArray values, boolean serverList)
      throws JSONException {
    var result = new ArrayList<TunnelInfo>();
    // A null array gives an empty list rather than an error.
    if (values == null) {
      return result;
    }
    for (var index = 0; index < values.length(); ++index) {
      var item = values.getJSONObject(index);
      if (!serverList || endpoint.name.equalsIgnoreCase(optTrimmedString(item, "homeServer"))) {
        result.add(new TunnelInfo(endpoint, item, serverList));
      }
    }
    return result;
  }

  public static String optTrimmedString(JSONObject object, String key) {
    // isNull is true both for a missing key and for JSON null, so either case yields "".
    return object.isNull(key) ? "" : object.optString(key).trim();
  }
}
