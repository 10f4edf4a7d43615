/*
 * Runnable that does one of three cleanup jobs chosen by mode. Mode 0 closes a ReconnectTask. Mode
 * 1 sweeps a TunnelClient's active sockets and closes the ones stuck for more than 15 seconds. Any
 * other mode sends an empty type-6 frame on a SecureChannel and closes it if the send fails.
 * target is cast differently in each mode.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tunnel.Frame;
import tunnel.ReconnectTask;
import tunnel.SecureChannel;
import tunnel.TunnelClient;
import tunnel.Transport;

public final class ConnectionCleaner implements Runnable {
    public final int mode;
    public final Closeable target;

    public ConnectionCleaner(Closeable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // 关闭连接
                ((ReconnectTask) this.target).close();
                break;
            case 1:
                // 关闭超过 15 秒未完成的连接
                for (Closeable closeable : ((TunnelClient) this.target).activeSockets) {

                    if (closeable instanceof SecureChannel) {
                        SecureChannel channel = (SecureChannel) closeable;
                        long lastWrite = channel.lastWriteNanos;
                        // A timestamp of 0 means nothing is pending, so the socket is skipped.
                        // Example: a write that started 20 s ago gives 20e9 ns, which is above the
                        // 15e9 limit, so the channel is closed.
                        if (lastWrite != 0 && System.nanoTime() - lastWrite > TimeUnit.SECONDS.toNanos(15L)) {
                            channel.close();
                        }
                    }

                    // The two checks are separate, so an object of both types is tested against
                    // both timestamps.
                    if (closeable instanceof Transport) {
                        Transport transport = (Transport) closeable;
                        long inFlightSince = transport.inFlightSince;
                        if (inFlightSince != 0 && System.nanoTime() - inFlightSince > TimeUnit.SECONDS.toNanos(15L)) {
                            transport.close();
                        }
                    }

                }
                break;
            default:
                // 发送类型 6 的空消息帧，失败则关闭通道
                SecureChannel secureChannel = (SecureChannel) this.target;
                try {
                    secureChannel.send(new Frame(6, new JSONObject()));
                } catch (IOException e) {
                    secureChannel.close();
                }
        }
    }
}
