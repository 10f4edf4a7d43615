/*
 * Wraps a Runnable as a click listener so LayoutHelper.styleButton can attach plain actions to
 * views; each click runs the action on the calling thread.
 */
package app.core;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    public RunnableClickListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public void onClick(View view) {
        this.action.run();
    }
}
