/*
 * Upload side of one proxy channel. It reads from the local TCP or UDP socket and wraps each chunk
 * in a type 7 frame with the channel's meta. It sends these over the secure channel until end of
 * stream or an I/O error, then announces the end and closes both sides.
 */
package tunnel;

import app.core.TunnelRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONObject;

/** 本地数据上送任务：本地服务 → TLS 通道（数据帧类型 7）。 */
public final class ReceiveTask implements Runnable {
	public final Transport transport;
	public final SecureChannel channel;
	public final JSONObject meta;
	public final TunnelRunner stats;

	public ReceiveTask(Transport transport, SecureChannel channel, JSONObject meta, TunnelRunner stats) {
		this.transport = transport;
		this.channel = channel;
		this.meta = meta;
		this.stats = stats;
	}

	@Override
	public final void run() {
		// 65535 bytes holds any UDP datagram payload.
		byte[] buffer = new byte[65535];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		try {
			while (true) {
				int length;
				Socket tcpSocket = transport.tcpSocket;
				if (tcpSocket != null) {
					length = tcpSocket.getInputStream().read(buffer);
					if (length < 0) break; // 对端正常关闭
				} else {
					// receive shrinks the packet length to the last datagram's size, so it is
					// reset before every call.
					datagram.setLength(buffer.length);
					transport.udpSocket.receive(datagram);
					length = datagram.getLength();
				}
				// The buffer is reused, so only the first length bytes are copied into the frame.
				channel.send(new Frame(7, meta, Arrays.copyOf(buffer, length)));
				stats.addTraffic(length, 0, 0);
			}
		} catch (IOException ignored) {
		} finally {
			try {
				// Type 4 tells the server the channel ended; closing the channel then makes the
				// relay loop's blocking read fail, ending that thread too.
				channel.send(new Frame(4, meta));
			} catch (IOException ignored) {
			}
			channel.close();
			transport.close();
		}
	}
}
