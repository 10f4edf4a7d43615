/*
 * Holds one TLS connection and its raw socket, with buffered data streams used for frame reads and
 * writes.
 */
package tunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/** TLS 加密通道：封装长度前缀帧读写，记录发送起始时间戳。 */
public final class SecureChannel implements Closeable {
	public final SSLSocket tlsSocket;
	public final Socket rawSocket;
	public final DataInputStream input;
	public final DataOutputStream output;
	public volatile long lastWriteNanos; // 本次写起始纳秒，0表示空闲

	public SecureChannel(SSLSocket tlsSocket, Socket rawSocket) throws IOException {
		this.tlsSocket = tlsSocket;
		this.rawSocket = rawSocket;
		input  = new DataInputStream(new BufferedInputStream(tlsSocket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(tlsSocket.getOutputStream()));
	}

	/**
	 * Synchronized so the upload thread and the relay thread, which both send on one proxy
	 * channel, never interleave frames; lastWriteNanos is nonzero only while a send is in
	 * progress.
	 */
	public final synchronized void send(Frame frame) throws IOException {
		lastWriteNanos = System.nanoTime();
		try {
			frame.write(output);
		} finally {
			lastWriteNanos = 0;
		}
	}

	/** 级联关闭原始套接字（若独立）与 TLS 通道，释放阻塞中的读写。 */
	@Override
	public final void close() {
		// When the TLS socket wraps a separate raw socket, both are closed; closing them makes
		// blocked reads and writes on other threads fail.
		if (rawSocket != tlsSocket) ReconnectTask.closeQuietly(rawSocket);
		ReconnectTask.closeQuietly(tlsSocket);
	}
}
