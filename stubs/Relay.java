/*
 * Stand-in for the relay servers (the presets' host names point here through stubs/hosts, port
 * 5432). It speaks tunnel.Frame over TLS with the app's own cert.crt/private.key: an auth frame
 * (type 1) gets the account's tunnels from stubs/manager.json (type 2, those of the server named by
 * the address reached, or all for a custom access point). It opens each tunnel's public port, and
 * hands every TCP connection or UDP peer to the app as a proxy channel (type 3), then relays data
 * (types 7/8) both ways. It answers heartbeats (6), ends channels (4) and can kick (11).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import tunnel.Frame;
import tunnel.SecureChannel;
import tunnel.ServerEndpoint;
import tunnel.TunnelHttp;

public final class Relay {
    /** The public side of one proxy channel: a TCP connection, or a UDP peer of a public port. */
    abstract static class Peer {
        volatile SecureChannel channel;
        JSONObject meta;
        final List<byte[]> queued = new CopyOnWriteArrayList<>();
        abstract void send(byte[] data) throws Exception;
        abstract void close();

        /** Hands public data to the app, or keeps it until the proxy channel is up. */
        synchronized void forward(byte[] data) throws Exception {
            if (channel == null) queued.add(data);
            else channel.send(new Frame(8, meta, data));
        }

        synchronized void attach(SecureChannel channel, JSONObject meta) throws Exception {
            this.meta = meta;
            this.channel = channel;
            for (byte[] data : queued) channel.send(new Frame(8, meta, data));
        }
    }

    final SSLServerSocket server;
    final Map<String, Peer> pending = new ConcurrentHashMap<>();
    final List<SecureChannel> sessions = new CopyOnWriteArrayList<>();

    public Relay(int port) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("src/main/assets/private.key")), StandardCharsets.US_ASCII);
        byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        InputStream cert = new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/assets/cert.crt")));
        server = (SSLServerSocket) TunnelHttp.createSslContext(cert, key).getServerSocketFactory().createServerSocket(port);
        thread(() -> { while (true) { Socket socket = server.accept(); thread(() -> serve((SSLSocket) socket)); } });
    }

    interface Body { void run() throws Exception; }

    static void thread(Body body) {
        Thread thread = new Thread(() -> { try { body.run(); } catch (Exception ignored) { } });
        thread.setDaemon(true);
        thread.start();
    }

    static void quietly(Closeable closeable) { try { closeable.close(); } catch (Exception ignored) { } }

    void serve(SSLSocket socket) throws Exception {
        socket.startHandshake();
        SecureChannel channel = new SecureChannel(socket, socket);
        Frame first = Frame.read(channel.input);
        if (first.type == 1) control(channel, first.meta);
        else if (first.type == 3) proxy(channel, first.meta);
        channel.close();
    }

    void control(SecureChannel channel, JSONObject auth) throws Exception {
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/manager.json")), StandardCharsets.UTF_8));
        JSONArray rows = accounts.optJSONArray(auth.optString("clientKey"));
        if (rows == null) {
            channel.send(new Frame(2, new JSONObject().put("connection", false).put("remoteResult", "token 无效")));
            return;
        }
        String home = null;
        // stubs/hosts gives each preset its own loopback address, so the address reached names it.
        for (ServerEndpoint endpoint : ServerEndpoint.presets)
            if (InetAddress.getByName(endpoint.host).equals(channel.tlsSocket.getLocalAddress())) home = endpoint.name;
        JSONArray list = new JSONArray();
        List<Closeable> ports = new CopyOnWriteArrayList<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (home != null && !home.equals(row.getString("homeServer"))) continue;
                JSONObject config = new JSONObject().put("proxyType", row.getString("protocol")).put("remotePort", row.getInt("remotePort"))
                        .put("localIp", row.getString("localIp")).put("localPort", row.getInt("localPort")).put("remark", row.optString("remark"));
                list.put(config);
                open(channel, config, ports);
            }
            channel.send(new Frame(2, new JSONObject().put("connection", true).put("remoteConfigList", list)));
            sessions.add(channel);
            while (true) {
                Frame frame = Frame.read(channel.input);
                if (frame.type == 6) channel.send(new Frame(6, new JSONObject()));
                else if (frame.type == 4 || frame.type == 5) {
                    Peer peer = pending.remove(frame.meta.optString("channelId"));
                    if (peer != null) peer.close();
                }
            }
        } finally {
            sessions.remove(channel);
            ports.forEach(Relay::quietly);
        }
    }

    /** Opens a tunnel's public port; each new TCP connection or UDP peer asks the app for a channel. */
    void open(SecureChannel control, JSONObject config, List<Closeable> ports) throws Exception {
        int port = config.getInt("remotePort");
        if (config.getString("proxyType").equalsIgnoreCase("udp")) {
            DatagramSocket udp = new DatagramSocket(port);
            ports.add(udp);
            Map<SocketAddress, Peer> peers = new ConcurrentHashMap<>();
            thread(() -> {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                    udp.receive(packet);
                    SocketAddress from = packet.getSocketAddress();
                    Peer peer = peers.get(from);
                    if (peer == null) {
                        peer = new Peer() {
                            void send(byte[] reply) throws Exception { udp.send(new DatagramPacket(reply, reply.length, from)); }
                            void close() { peers.remove(from); }
                        };
                        peers.put(from, peer);
                        ask(control, config, peer);
                    }
                    peer.forward(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            });
        } else {
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(port));
            ports.add(tcp);
            thread(() -> {
                while (true) {
                    Socket socket = tcp.accept();
                    Peer peer = new Peer() {
                        void send(byte[] data) throws Exception { socket.getOutputStream().write(data); }
                        void close() { quietly(socket); }
                    };
                    ask(control, config, peer);
                    thread(() -> {
                        byte[] buffer = new byte[65535];
                        for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) peer.forward(Arrays.copyOf(buffer, n));
                        SecureChannel channel = peer.channel;
                        if (channel != null) channel.send(new Frame(4, peer.meta));
                    });
                }
            });
        }
    }

    void ask(SecureChannel control, JSONObject config, Peer peer) throws Exception {
        String id = UUID.randomUUID().toString();
        pending.put(id, peer);
        control.send(new Frame(3, new JSONObject().put("channelId", id).put("remoteConfigList", new JSONArray().put(config))));
    }

    void proxy(SecureChannel channel, JSONObject meta) throws Exception {
        Peer peer = pending.remove(meta.optString("channelId"));
        if (peer == null) return;
        peer.attach(channel, meta);
        try {
            while (true) {
                Frame frame = Frame.read(channel.input);
                if (frame.type == 7) peer.send(frame.payload);
                else if (frame.type == 4 || frame.type == 5) break;
            }
        } finally {
            peer.close();
        }
    }

    /** Sends every connected app a kick (type 11) with the reason. */
    public void kick(String reason) throws Exception {
        for (SecureChannel session : sessions) session.send(new Frame(11, new JSONObject().put("kickReason", reason)));
    }

    /** Stops listening and drops every connection, as a relay going down. */
    public void stop() {
        quietly(server);
        sessions.forEach(SecureChannel::close);
    }
}
