/*
 * Gets download progress on the downloading thread and forwards each value to the main handler as
 * TunnelTask kind 2. That task writes the percentage into the UpdateChecker status.
 */
package app.core;

import java.util.function.IntConsumer;

import tunnel.UpdateManager;

public final class DownloadProgressListener implements IntConsumer {
    public final UpdateChecker updater;
    public final UpdateManager info;

    public DownloadProgressListener(UpdateChecker updater, UpdateManager info) {
        this.updater = updater;
        this.info = info;
    }

    @Override
    public final void accept(int value) {
        updater.context.mainHandler.post(new TunnelTask(updater, info, value, 2));
    }
}
