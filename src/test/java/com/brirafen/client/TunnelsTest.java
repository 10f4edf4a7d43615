/*
 * Connects the novip group end to end through TunnelService, the relay and the web server, then
 * checks that TCP on port 20080 and UDP on 20053 reach loopback services on 8080 and 8053, that
 * the counters and notification follow, that the notification action disconnects, and that an
 * unknown token ends in failed authentication.
 */
package com.brirafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import app.core.TunnelStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.KeyStoreProvider;
import stubs.Relay;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelsTest {
    MainActivity activity;
    /**
     * Null until the first deliver, then reused for every later intent, as the system keeps one
     * instance.
     */
    ServiceController<TunnelService> service;

    /** Hands the app's next service intent to TunnelService, as the system would. */
    void deliver() {
        if (service == null) service = Robolectric.buildService(TunnelService.class).create();
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 1);
    }

    /**
     * Polls up to 100 times 50 ms, about five seconds, advancing the main looper each pass, then
     * asserts so a timeout fails showing both values.
     */
    void waitFor(TunnelStatus group, int status) throws InterruptedException {
        for (int i = 0; i < 100 && group.status != status; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(status, group.status);
    }

    @Test
    public void connectRelaysTcpAndUdpToLocalServicesTheNotificationDisconnectsAndABadTokenFailsAuth() throws Exception {
        KeyStoreProvider.install();
        WebServer web = new WebServer(443);
        Relay relay = new Relay(5432);
        try (ServerSocket local = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress());
             DatagramSocket localUdp = new DatagramSocket(8053, InetAddress.getLoopbackAddress())) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Saving an account and refreshing first makes the novip group and its tunnel configs
            // exist.
            AccountsTest.save(activity, "alice", "tok-alice");
            AccountsTest.refresh(activity);
            TunnelStatus group = activity.app.groups.get("novip");
            // connectGroup only records the intent with Robolectric; deliver hands it to the
            // service.
            activity.connectGroup("novip", true);
            deliver();
            waitFor(group, 2);
            Notification note = shadowOf(service.get()).getLastForegroundNotification();
            // One group online with two tunnels, the two novip configs that refresh fetched.
            assertEquals("1 个接入点在线  ·  2 条隧道", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // One-shot echo server on the local TCP service, answering the first line and closing.
            new Thread(() -> {
                try (Socket socket = local.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    new PrintWriter(socket.getOutputStream(), true).println("echo " + line);
                } catch (Exception ignored) {
                }
            }).start();
            try (Socket client = new Socket("127.0.0.1", 20080)) {
                new PrintWriter(client.getOutputStream(), true).println("ping");
                assertEquals("echo ping", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }
            // The test plays the local UDP service by hand: it receives at 8053 and replies to the
            // packet's source, and the client must get the reply back through the tunnel.
            try (DatagramSocket client = new DatagramSocket()) {
                client.setSoTimeout(5000);
                client.send(new DatagramPacket(new byte[] {'u', 'p'}, 2, new InetSocketAddress("127.0.0.1", 20053)));
                DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                localUdp.receive(packet);
                localUdp.send(new DatagramPacket(new byte[] {'o', 'k'}, 2, packet.getSocketAddress()));
                client.receive(packet);
                assertEquals("ok", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
            }
            // The relay threads count a chunk just after sending it on.
            for (int i = 0; i < 50 && group.bytesReceived.get() + group.bytesSent.get() < 19; i++) Thread.sleep(100);
            assertEquals(12, group.bytesReceived.get());
            assertEquals(7, group.bytesSent.get());

            // Sending the first action records a service intent; delivering it makes the service
            // stop itself and the group drop to status 4.
            note.actions[0].actionIntent.send();
            deliver();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(4, group.status);

            AccountsTest.save(activity, "eve", "tok-unknown");
            // Saving the new account replaces the groups, so the group is looked up again.
            group = activity.app.groups.get("novip");
            activity.connectGroup("novip", true);
            deliver();
            waitFor(group, 4);
            assertEquals("认证失败 token 无效", group.message);
        } finally {
            relay.stop();
            web.stop();
        }
    }
}
