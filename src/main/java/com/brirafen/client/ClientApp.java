/*
 * Holds process-wide client state: one status entry per preset endpoint plus an optional custom
 * entry read from settings, a bounded newest-first log, a main-thread handler and a cached thread
 * pool. The counters stateVersion, logRevision and resetCount are only ever incremented here, so a
 * reader can tell that something changed by comparing them with earlier values.
 */
package com.brirafen.client;

import app.core.AccountStore;
import app.core.TunnelStatus;
import app.core.UpdateChecker;
import tunnel.ServerEndpoint;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * 客户端进程级单例：持有接入点状态、日志缓冲和后台线程池。
 */
public final class ClientApp extends Application {
    /** 本地设置；自建接入点地址存在 "custom" 键下。 */
    public AccountStore settings;

    /** 接入点名 → 状态。 */
    public final java.util.LinkedHashMap<String, TunnelStatus> groups =
            new java.util.LinkedHashMap<>();
    /** 日志缓冲上限，超出时丢掉最旧的一行。 */
    private static final int MAX_LOG_LINES = 300;

    /**
     * Newest line is at the head and oldest at the tail; addLog caps the size at MAX_LOG_LINES.
     */
    public final ArrayDeque<String> logs = new ArrayDeque<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newCachedThreadPool();
    public UpdateChecker updateChecker;

    /** 接入点状态每变一次自增。 */
    public int stateVersion;
    /** 日志每变一次自增。 */
    public int logRevision;
    /** 每次重载接入点列表自增。 */
    public int resetCount;
    public boolean refreshing;

    @Override
    public final void onCreate() {
        super.onCreate();
        // settings must be created before reloadEntries runs, because reloadEntries reads the
        // "custom" key from settings.prefs.
        settings = new AccountStore(this);
        updateChecker = new UpdateChecker(this);
        reloadEntries();
    }

    /**
     * 打一行日志，最新的在最前。
     */
    public final void addLog(String line) {
        // At 300 lines the tail is removed first, so the size stays at 300 after the add.
        if (logs.size() >= MAX_LOG_LINES) {
            logs.removeLast(); // 丢掉最旧的一行
        }
        // Locale.ROOT keeps the time digits the same on every device locale.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        logs.addFirst(time + "   " + line);
        logRevision++;
    }

    public final void reloadEntries() {
        resetCount++;
        refreshing = false;
        refreshMessage = "";
        // Rebuilding also empties the log and bumps logRevision, so old lines are not shown
        // against the new entries.
        groups.clear();
        logs.clear();
        logRevision++;
        // LinkedHashMap keeps the preset order and puts the custom entry last; a repeated name
        // replaces the earlier entry.
        for (ServerEndpoint config : ServerEndpoint.presets) {
            groups.put(config.name, new TunnelStatus(config));
        }
        String custom = settings.prefs.getString("custom", "");
        if (!custom.isEmpty()) {
            groups.put("custom", new TunnelStatus(
                    new ServerEndpoint("custom", "自建接入点", custom)));
        }
        stateVersion++;
    }

    /** 是否有任何接入点不处于已断开状态（4）。 */
    public final boolean hasActiveEntries() {
        for (TunnelStatus group : groups.values()) {
            // Stops at the first entry whose status is not 4; an empty map gives false.
            if (group.status != 4) return true;
        }
        return false;
    }

    public String refreshMessage = "";
}
