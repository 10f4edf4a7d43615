/*
 * Main-thread update timer. Kind 1 re-posts itself every hour and starts an automatic check once
 * nextCheckTime has passed and nothing is running. Kind 0 starts a manual check when no update is
 * known; otherwise it only raises the prompt.
 */
package app.core;

import android.os.SystemClock;

public final class UpdateScheduler implements Runnable {
    public final int kind;
    public final UpdateChecker checker;

    public UpdateScheduler(UpdateChecker checker, int kind) {
        this.kind = kind;
        this.checker = checker;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                if (!checker.checking) {
                    if (checker.latestInfo == null) checker.checkForUpdate(true);
                    else checker.pendingPrompt = true;
                }
            }
            default -> {
                if (!checker.checking
                        && SystemClock.elapsedRealtime() >= checker.nextCheckTime)
                    checker.checkForUpdate(false);
                // Re-posted on every run, including runs that skip the check, so the hourly loop
                // never stops.
                checker.context.mainHandler.postDelayed(new UpdateScheduler(checker, 1), 60L * 60L * 1_000L);
            }
        }
    }
}
