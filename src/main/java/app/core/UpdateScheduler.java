/*
 * Main-thread update timer. Kind 1 re-posts itself every hour and starts an automatic check once
 * nextCheckTime has passed and nothing is running. Kind 0 starts a manual check when no update is
 * known; otherwise it only raises the prompt.
 */
package app.core;

import android.os.SystemClock;

public final class UpdateScheduler implements Runnable {
    public final int kind;
    public final UpdateChecker u;

    public UpdateScheduler(UpdateChecker u, int kind) {
        this.kind = kind;
        this.u = u;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var u = this.u;
                if (!u.checking) {
                    if (u.latestInfo == null) u.checkForUpdate(true);
                    else u.pendingPrompt = true;
                }
            }
            default -> {
                var u = this.u;
                if (!u.checking
                        && SystemClock.elapsedRealtime() >= u.nextCheckTime)
                    u.checkForUpdate(false);
                // Re-posted on every run, including runs that skip the check, so the hourly loop
                // never stops.
                u.context.mainHandler.postDelayed(new UpdateScheduler(u, 1), 60L * 60L * 1_000L);
            }
        }
    }
}
