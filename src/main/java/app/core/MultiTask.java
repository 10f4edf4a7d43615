/*
 * Runnable that does one of three jobs picked by mode. Mode 0 copies a tunnel's public URL to the
 * clipboard for a MainActivity, mode 1 stores a new tunnel list on a TunnelRunner's status, and
 * any other mode adds a log line for a runner. target and payload are cast differently in each
 * mode, so the caller must pass the pair that mode expects or run throws ClassCastException.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;

import com.brirafen.client.MainActivity;
import com.brirafen.client.TunnelService;

import java.util.List;

import tunnel.TunnelInfo;

public final class MultiTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public MultiTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // 复制公网地址
                MainActivity activity = (MainActivity) this.target;
                activity.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("公网地址", ((TunnelInfo) this.payload).publicUrl));
                // Android 13 (API 33) and later shows its own notice when the clipboard changes,
                // so the toast appears only on older releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    activity.showToast("已复制公网地址");
                }
                break;
            case 1:
                // 更新隧道列表
                TunnelRunner runner = (TunnelRunner) target;
                TunnelService service = runner.service;
                TunnelStatus tunnelStatus = runner.state;
                // Only the runner that is currently registered for this config id may publish,
                // compared by identity. A late update from a runner that was replaced or removed
                // is dropped.
                if (service.tunnels.get(tunnelStatus.config.name) == runner) {
                    List<TunnelInfo> tunnelInfos = (List<TunnelInfo>) this.payload;
                    tunnelStatus.configs = tunnelInfos;
                    service.app.addLog(tunnelStatus.config.label + "  更新 " + tunnelInfos.size() + " 条隧道");
                    // Raising stateVersion makes it differ from MainActivity.renderedStateVersion, so
                    // StatusUpdater re-renders on its next 500 ms tick.
                    service.app.stateVersion++;
                    service.updateForeground();
                }
                break;
            default:
                // 记录连接日志
                TunnelRunner logRunner = (TunnelRunner) this.target;
                String message = (String) this.payload;
                // Log lines from a runner that has already been stopped are dropped silently.
                if (logRunner.stopped) {
                    return;
                }
                logRunner.service.app.addLog(logRunner.state.config.label + "  " + message);
        }
    }
}
