/*
 * Keeps one tunnel session alive on a background thread. run() repeatedly builds a TunnelClient
 * from this task's settings and authenticates it. After network or JSON errors it waits with
 * exponential backoff and tries again, while TLS and tunnel errors end the loop at once. close()
 * may be called from another thread: it releases the latch that every loop check and backoff wait
 * observes, then closes whichever client is current. Progress and the final outcome go to the
 * events runner.
 */
package tunnel;

import app.core.TunnelRunner;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;

public final class ReconnectTask implements Runnable, Closeable {
  public final ServerEndpoint endpoint;
  public final String clientKey;
  public final String nodeName;
  public final SSLSocketFactory tlsFactory;
  public final boolean autoReconnect;
  public final TunnelRunner events;
  /**
   * Volatile so that close() on another thread sees the client that run() most recently created.
   */
  public volatile TunnelClient client;
  /**
   * Counted down only by close(); a zero count means stop, and await on it also serves as an
   * interruptible backoff sleep.
   */
  public final CountDownLatch closed = new CountDownLatch(1);

  public ReconnectTask(ServerEndpoint endpoint, String clientKey, String nodeName, SSLSocketFactory tlsFactory,
      boolean autoReconnect, TunnelRunner events) {
    this.endpoint = endpoint;
    this.clientKey = clientKey;
    this.nodeName = nodeName;
    this.tlsFactory = tlsFactory;
    this.autoReconnect = autoReconnect;
    this.events = events;
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  @Override
  public void run() {
    // Backoff in seconds: consecutive failures without authentication wait 2, 4, 8, 16, and then
    // 32 from then on.
    int delay = 2;
    String lastLog = "";
    try {
      while (closed.getCount() > 0) {
        TunnelClient current = new TunnelClient(this);
        client = current;
        try (current) {
          // Rechecked after the client is published. If close() ran before the assignment, it
          // could not reach this client, so the try block closes it instead.
          if (closed.getCount() == 0) {
            break;
          }
          events.postLog(1, "正在认证");
          current.authenticate();
        } catch (TunnelException exception) {
          lastLog = exception.getMessage();
          break;
        } catch (RejectedExecutionException exception) {
          // After close() the rejection counts as a normal stop; before close() it propagates.
          if (closed.getCount() != 0) {
            throw exception;
          }
          break;
        } catch (SSLHandshakeException exception) {
          lastLog = "TLS 认证失败，请核对接入点和客户端证书";
          break;
        } catch (IOException | JSONException exception) {
          if (closed.getCount() == 0) {
            break;
          }
          lastLog = "连接中断，请检查网络或服务器地址";
          if (!autoReconnect) {
            break;
          }
          // A session that authenticated before it dropped restarts the backoff at 2 seconds.
          delay = current.authenticated ? 2 : delay;
          events.postLog(3, delay + " 秒后重连");
          // Returns true as soon as close() counts down, so a close during the wait ends the loop
          // without another attempt.
          if (closed.await(delay, TimeUnit.SECONDS)) {
            break;
          }
          delay = Math.min(32, delay * 2);
        }
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    } finally {
      // The final message is empty when the task was closed by the caller.
      events.postLog(4, closed.getCount() == 0 ? "" : lastLog);
    }
  }

  @Override
  public void close() {
    // The latch is released before the client is closed. Any I/O error the closing causes inside
    // authenticate then meets the closed check and ends the loop instead of scheduling a
    // reconnect.
    closed.countDown();
    TunnelClient current = client;
    if (current != null) {
      current.close();
    }
  }
}
