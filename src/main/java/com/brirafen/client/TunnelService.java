/*
 * Foreground service that starts one TunnelRunner per selected entry of app.groups on the app's
 * executor and tracks it in tunnels by entry name. Any command other than connect stops runners
 * instead. After every command, updateForeground either refreshes the notification or stops the
 * service once tunnels is empty. Runners get this service, and loadSocketFactory builds the TLS
 * factory from asset files once and caches it under the service lock.
 */
package com.brirafen.client;

import app.core.NotificationHelper;
import app.core.ConnectionCleaner;
import app.core.TunnelRunner;
import app.core.TunnelStatus;
import tunnel.ReconnectTask;
import tunnel.TunnelHttp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * 前台服务：每个接入点各跑一个 {@link TunnelRunner}，并用常驻通知汇总在线状态。
 */
public final class TunnelService extends Service {
    /** 缓存的 SSLSocketFactory，首次使用时建立。 */
    public SSLSocketFactory sslSocketFactory;
    public ClientApp app;
    /** Intent extra：要操作的接入点名；为空表示全部。 */
    public static final String EXTRA_GROUP = "group";

    /**
     * 接入点名 → TunnelRunner。
     */
    public final HashMap<String, TunnelRunner> tunnels = new HashMap<>();
    /**
     * Any action other than ACTION_CONNECT, including this one, goes to disconnectGroup.
     */
    public static final String ACTION_DISCONNECT = "disconnect";

    public static final int STATUS_IDLE = 0;
    private static final String ACTION_CONNECT = "connect";
    private static final int NOTIFICATION_ID = 42;

    @Override
    public final void onCreate() {
        super.onCreate();
        app = (ClientApp) getApplication();
        // Notification channels exist only from API 26, and the channel is created before any
        // startForeground call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(NotificationHelper.createNotificationChannel());
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action or group, so the service does nothing.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String group = intent.getStringExtra(EXTRA_GROUP);
        if (ACTION_CONNECT.equals(intent.getAction())) {
            // The service enters the foreground before any runner is queued.
            startForeground(NOTIFICATION_ID, buildNotification());
            for (TunnelStatus entry : app.groups.values()) {
                // A null group selects every entry; otherwise only the entry with that exact name
                // is selected.
                if (group != null && !entry.config.name.equals(group)) continue;
                // An entry that already has a runner is skipped, so a repeated connect does not
                // start a second one.
                if (tunnels.containsKey(entry.config.name)) continue;
                TunnelRunner runner = new TunnelRunner(this, entry);
                tunnels.put(entry.config.name, runner);
                // Status 1 and an empty message are set before the runner is queued, and each
                // started entry bumps stateVersion once.
                entry.status = 1;
                entry.message = "";
                app.stateVersion++;
                app.executor.execute(runner);
            }
        } else {
            disconnectGroup(group);
        }
        // Runs after both connect and disconnect; when no runner is left, the service stops
        // itself.
        updateForeground();
        return START_NOT_STICKY;
    }

    /**
     * 断开指定接入点；group 为 null 时断开全部（服务结束时调）。
     */
    public final void disconnectGroup(String group) {
        // Iterates over a copy because entries are removed from tunnels inside the loop.
        for (TunnelRunner runner : new ArrayList<>(tunnels.values())) {
            if (group != null && !group.equals(runner.state.config.name)) continue;
            tunnels.remove(runner.state.config.name);
            runner.stopped = true;
            // The connection is read into a local once, so the null check and the queued
            // ConnectionCleaner see the same object; closing work runs on the executor, not on
            // this thread.
            ReconnectTask connection = runner.connection;
            if (connection != null) {
                app.executor.execute(new ConnectionCleaner(connection, 0));
            }
            // The status becomes 4 and a line "label 已断开" is logged for each stopped entry.
            runner.state.status = 4;
            runner.state.message = "";
            app.addLog(runner.state.config.label.concat(" 已断开"));
            app.stateVersion++;
        }
    }

    @Override
    public final void onDestroy() {
        disconnectGroup(null);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void updateForeground() {
        // An empty map removes the notification and stops the service; otherwise the notification
        // is re-posted with fresh counts.
        if (tunnels.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** 从 assets 加载客户端证书和私钥，建 SSLSocketFactory 并缓存。 */
    public static SSLSocketFactory loadSocketFactory(TunnelService service) throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException {
        // Locking on the service lets runner threads that call this at the same time build the
        // factory only once.
        synchronized (service) {
            if (service.sslSocketFactory == null) {
                try (InputStream certDer = service.getAssets().open("cert.crt");
                     BufferedReader keyPem = new BufferedReader(new InputStreamReader(
                             service.getAssets().open("private.key"), java.nio.charset.StandardCharsets.US_ASCII))) {
                    StringBuilder base64 = new StringBuilder();
                    String line;
                    while ((line = keyPem.readLine()) != null) {
                        // PEM BEGIN/END lines start with five dashes and are dropped; the
                        // remaining lines are trimmed and joined into one base64 body, which is
                        // decoded to the raw key bytes.
                        if (!line.startsWith("-----")) base64.append(line.trim());
                    }
                    byte[] privateKey = android.util.Base64.decode(base64.toString(), android.util.Base64.DEFAULT);
                    // If any step throws, the field stays null and the next call tries again.
                    service.sslSocketFactory = TunnelHttp.createSslContext(certDer, privateKey).getSocketFactory();
                }
            }
            return service.sslSocketFactory;
        }
    }

    /**
     * 常驻通知：汇总在线接入点数和隧道数，附“全部断开”动作。
     */
    public final Notification buildNotification() {
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, TunnelService.class).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE);

        int online = 0;
        int tunnelCount = 0;
        // Only authenticated runners are counted. For example, two authenticated runners with 3
        // and 2 configs give "2 个接入点在线 · 5 条隧道".
        for (TunnelRunner runner : tunnels.values()) {
            if (runner.state.isAuthenticated()) {
                online++;
                tunnelCount += runner.state.configs.size();
            }
        }
        Notification.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? NotificationHelper.createNotificationBuilder(this)
                        : new Notification.Builder(this);
        // setOnlyAlertOnce keeps the repeated startForeground refreshes from alerting again.
        return builder
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle("小米球 · 隧道服务")
                .setContentText(online == 0 ? "正在连接接入点"
                        : online + " 个接入点在线  ·  " + tunnelCount + " 条隧道")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "全部断开", disconnect).build())
                .build();
    }
}
