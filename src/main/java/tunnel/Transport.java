/*
 * Wraps the connection to the local target, either a TCP socket or a connected UDP socket chosen
 * at construction. connect must run before relay. relay starts a ReceiveTask thread for the upload
 * direction and itself writes data frames from the server to the local target. Whichever side ends
 * first, the transport and the channel are both closed.
 */
package tunnel;

import app.core.TunnelRunner;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

/** 本地目标传输通道：按隧道协议使用 TCP 或 UDP。 */
public final class Transport implements Closeable {
	public final Socket tcpSocket;
	public final DatagramSocket udpSocket;
	public InetSocketAddress remoteAddress;
	public volatile long inFlightSince; // 帧写出起始纳秒，0表示空闲

	public Transport(boolean udp) throws SocketException {
		tcpSocket = udp ? null : new Socket();
		udpSocket = udp ? new DatagramSocket() : null;
	}

	public final void connect(int port, String host) throws IOException {
		remoteAddress = new InetSocketAddress(host, port);
		// An unresolvable host fails here instead of inside the connect calls below.
		if (remoteAddress.isUnresolved()) throw new IOException("无法解析本地地址");
		if (tcpSocket != null) {
			tcpSocket.connect(remoteAddress, 5000);
			tcpSocket.setTcpNoDelay(true);
		} else {
			udpSocket.connect(remoteAddress);
			// With a 90 s timeout, an idle UDP receive throws and ends the upload thread.
			udpSocket.setSoTimeout(90000);
		}
	}

	/** 在已完成认证的通道上运行转发任务直到结束。任何结束原因都关闭通道与传输层。 */
	public final void relay(SecureChannel channel, JSONObject meta, TunnelRunner stats) throws IOException {
		// This +1 is paired with the -1 in the finally block, whichever way the loop exits.
		stats.addTraffic(0, 0, 1);
		new Thread(new ReceiveTask(this, channel, meta, stats), "xmq-upload").start();
		try {
			while (true) {
				Frame frame = Frame.read(channel.input);
				// Types 7 and 8 carry data; 6 is a heartbeat answered with an empty type 6; 4, 5
				// and 11 end the relay; any other type is skipped.
				switch (frame.type) {
					case 7:
					case 8:
						break;
					case 6:
						channel.send(new Frame(6, new JSONObject()));
						continue;
					case 4:
					case 5:
					case 11:
						return;
					default:
						continue;
				}
				// Marks the start of a possibly blocking write so other threads can see how long
				// it has run; reset to 0 in the finally block.
				inFlightSince = System.nanoTime();
				try {
					if (tcpSocket != null) {
						tcpSocket.getOutputStream().write(frame.payload);
					} else {
						byte[] payload = frame.payload;
						udpSocket.send(new DatagramPacket(payload, payload.length, remoteAddress));
					}
				} finally {
					inFlightSince = 0;
				}
				stats.addTraffic(0, frame.payload.length, 0);
			}
		} finally {
			close();
			channel.close();
			stats.addTraffic(0, 0, -1);
		}
	}

	@Override
	public final void close() {
		if (tcpSocket != null) ReconnectTask.closeQuietly(tcpSocket);
		else udpSocket.close();
	}
}
