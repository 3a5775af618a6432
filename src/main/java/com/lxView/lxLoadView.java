/*
 * Clickable with no click listener, so taps end here; the spinner keeps its own size, centred by
 * its FrameLayout gravity, and the owner toggles visibility to show it.
 */
package com.lxView;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A busy overlay: a dimmed cover with a spinner that takes every touch while it shows. It starts
 * hidden.
 */
public class lxLoadView extends FrameLayout {

    public lxLoadView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }
}
