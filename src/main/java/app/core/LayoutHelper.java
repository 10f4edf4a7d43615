/*
 * Builds MainActivity's views in code. The theme colors are read from resources once, and helpers
 * create text, rows, cards, spacers, dividers and rounded ripple buttons. Sizes in dp are turned
 * into pixels by dp() using the screen density. Each helper except styleButton, dp, setPaddingDp
 * and setWeight adds its new view to the parent itself, and the creating helpers return the view
 * for more styling.
 */
package app.core;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirafen.client.MainActivity;
import com.brirafen.client.R;

public final class LayoutHelper {
    public final int inkColor;
    public final int mutedColor;
    public final int cardColor;
    public final int accentColor;
    public final int tintColor;
    public final int lineColor;
    public final int successColor;
    public final int dangerColor;

    public final MainActivity activity;

    public LayoutHelper(MainActivity activity) {
        this.activity = activity;
        this.inkColor = activity.getColor(R.color.ink);
        this.mutedColor = activity.getColor(R.color.muted);
        this.cardColor = activity.getColor(R.color.card);
        this.accentColor = activity.getColor(R.color.accent);
        this.tintColor = activity.getColor(R.color.tint);
        this.lineColor = activity.getColor(R.color.line);
        this.successColor = activity.getColor(R.color.success);
        this.dangerColor = activity.getColor(R.color.danger);
    }

    public TextView addButton(
            LinearLayout parent, String label, int textColor, int background, Runnable action) {
        // addText has already put the view into the parent with wrap_content size, so only styling
        // is left.
        TextView textView = addText(parent, label, 14, textColor, true);
        styleButton(textView, background, 14, action);
        // The minimum height of 48 dp keeps the touch target usable.
        textView.setGravity(Gravity.CENTER);
        setPaddingDp(textView, 14, 8);
        textView.setMinHeight(dp(48));
        return textView;
    }

    public LinearLayout addRow(LinearLayout parent, boolean horizontal) {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        // A row centers its children vertically.
        linearLayout.setOrientation(!horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (horizontal) {
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        // A null parent returns a detached layout. Otherwise it is added with full width and
        // wrapped height.
        if (parent != null) {
            parent.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return linearLayout;
    }

    public void styleButton(TextView textView, int color, int radiusDp, Runnable action) {
        ColorStateList ripple = ColorStateList.valueOf(657950463);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        GradientDrawable mask = new GradientDrawable();
        // The mask only has to be opaque so that the ripple is clipped to the same rounded shape.
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(radiusDp));
        textView.setBackground(new RippleDrawable(ripple, drawable, mask));
        textView.setOnClickListener(new RunnableClickListener(action));
        // Focusable lets the button be reached and activated without touch.
        textView.setFocusable(true);
    }

    public void addDivider(LinearLayout parent) {
        addSpacer(parent, 12);
        View view = new View(this.activity);
        view.setBackgroundColor(this.lineColor);
        // The line is 1 dp high and full width, with 12 dp spacers above and below.
        parent.addView(view, LayoutParams.MATCH_PARENT, dp(1));
        addSpacer(parent, 12);
    }

    public int dp(int value) {
        float density = this.activity.getResources().getDisplayMetrics().density;
        // Example: 14 dp at density 2.75 gives 38.5, which rounds to 39 px.
        return Math.round(value * density);
    }

    public void addSpacer(LinearLayout parent, int sizeDp) {
        View view = new View(this.activity);
        parent.addView(view, dp(sizeDp), dp(sizeDp));
    }

    public TextView addText(
            LinearLayout parent, String text, int textSize, int color, boolean bold) {
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The text is added at wrap_content width and height.
        parent.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        return textView;
    }

    public void setPaddingDp(View view, int horizontalDp, int verticalDp) {
        view.setPadding(
                dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    }

    public LinearLayout addCard(LinearLayout parent) {
        LinearLayout linearLayout = addRow(parent, false);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(this.cardColor);
        // Cards get 20 dp corners and 16 by 14 dp padding.
        drawable.setCornerRadius(dp(20));
        linearLayout.setBackground(drawable);
        setPaddingDp(linearLayout, 16, 14);
        return linearLayout;
    }

    public static void setWeight(View view) {
        // Width 0 with weight 1 splits the free space of a horizontal row evenly among weighted
        // views. This replaces any layout params the view already had.
        view.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT, 1.0f));
    }
}
