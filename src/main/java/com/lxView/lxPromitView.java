/*
 * One instance is reused: each show replaces the texts and listener and restarts the optional
 * auto-hide timer, and hide cancels that timer. The outer view covers its parent and consumes
 * taps, the box inside is centred and sized from the view's layout params, and the two buttons
 * share this view as click listener.
 */
package com.lxView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * A prompt over the whole screen: title, message and two buttons. The button pressed is reported
 * to the Listener as Cancel or Ok; Cancel hides the prompt, and on Ok the listener hides it.
 */
public class lxPromitView extends FrameLayout implements View.OnClickListener {

    public enum Result {
        Ok, Cancel
    }

    public interface Listener {
        void onResult(lxPromitView view, Result result);

        /** Called with the Ok button each time the prompt shows, to style it. */
        void onSetupText(lxPromitView view, TextView okButton);
    }

    private final FrameLayout box;
    private final TextView titleText;
    private final TextView messageText;
    private final TextView cancelButton;
    private final TextView okButton;
    private Listener listener = null;
    /**
     * One Runnable instance, so removeCallbacks can cancel the timer that postDelayed started.
     */
    private final Runnable hideRunnable = this::hide;

    public lxPromitView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        setClickable(true);
        box = ViewFactory.createFrame(context, this, Color.TRANSPARENT);
        titleText = ViewFactory.createTextView(context, box, null, Color.WHITE, 0, null);
        messageText = ViewFactory.createTextView(context, box, null, Color.WHITE, 0, null);
        cancelButton = ViewFactory.createTextView(context, box, null, Color.WHITE, 0, this);
        okButton = ViewFactory.createTextView(context, box, null, 0xFF00ACEB, 0, this);
        setVisibility(GONE);
    }

    /** timeoutMs above 0 hides the prompt by itself after that time; -1 keeps it up. */
    public void show(String title, String message, String cancel, String ok, long timeoutMs, Listener listener) {
        this.listener = listener;
        titleText.setText(title);
        messageText.setText(message);
        cancelButton.setText(cancel);
        okButton.setText(ok);
        // Runs after the texts are set, so the listener can restyle the Ok button over them.
        if (listener != null) listener.onSetupText(this, okButton);
        // Clears a timer from an earlier show so it cannot hide this one early; a timeout of 0 or
        // below posts none.
        removeCallbacks(hideRunnable);
        if (timeoutMs > 0) postDelayed(hideRunnable, timeoutMs);
        // Raises it above its siblings so it covers views added after it.
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }

    /** Cancel closes the prompt by itself; on Ok the listener decides. */
    @Override
    public void onClick(View v) {
        // Hides before the listener runs, so Cancel closes the prompt even with no listener.
        if (v == cancelButton) hide();
        if (listener == null) return;
        if (v == okButton) listener.onResult(this, Result.Ok);
        else if (v == cancelButton) listener.onResult(this, Result.Cancel);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        float w = params.width, h = params.height;
        if (w < 0 || h < 0) return;
        // Box width comes from the longer side and height from the shorter, so portrait and
        // landscape give the same box: for 2000 by 1000 it is 900 by 550 at (550, 225), with row
        // 110, the message from y 110 to 418 and both buttons 450 wide and 132 tall below it.
        float bw = Math.max(w, h) * 0.45f;
        float bh = Math.min(w, h) * 0.55f;
        float row = bh * 0.2f;
        ViewFactory.setFrame((w - bw) / 2, (h - bh) / 2, bw, bh, box);
        ViewStyleUtils.setRoundBackground(0xFF303030, 2, 0xFF808080, row * 0.3f, box);
        ViewFactory.setFrame(0, 0, bw, row, titleText);
        ViewFactory.setFrame(row * 0.3f, row, bw - row * 0.6f, bh - row * 2.2f, messageText);
        ViewFactory.setFrame(0, bh - row * 1.2f, bw / 2, row * 1.2f, cancelButton);
        ViewFactory.setFrame(bw / 2, bh - row * 1.2f, bw / 2, row * 1.2f, okButton);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.45f);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.35f);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.4f);
    }
}
