/*
 * Pads the view by the insets of the system bars and the display cutout so that content is not
 * drawn under them. The insets are returned unconsumed, so child views still receive them.
 */
package app.core;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener
        implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets insets =
                windowInsets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }
}
