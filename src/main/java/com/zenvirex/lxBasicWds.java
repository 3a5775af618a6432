/*
 * All three constructors end in init, which builds the hierarchy and starts hidden; this view is
 * its own click listener for both the dimmed background and the button in the title bar. rootView
 * is made clickable so taps inside the window stop there and never count as background taps.
 */
package com.zenvirex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lxView.lxImg;
import com.mjx.blecar.R;

import unnamed.ViewFactory;

/**
 * A window over a dimmed background: rootView holds a title bar (title and a close button) and the
 * contentLayout that subclasses fill and lay out. A tap on the close button or, with enableClick,
 * on the dimmed background hides it and tells the Listener. It starts hidden.
 */
public class lxBasicWds extends FrameLayout implements View.OnClickListener {

    public interface Listener {
        void onClosed(lxBasicWds wds);
    }

    public Context context = null;
    public FrameLayout rootView = null;
    public FrameLayout titleBar = null;
    public TextView titleText = null;
    public lxImg helpButton = null;
    public FrameLayout contentLayout = null;
    public Listener listener = null;
    public boolean enableClick = true;

    public lxBasicWds(Context context) {
        super(context);
        init(context);
    }

    public lxBasicWds(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxBasicWds(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(0x80000000);
        setOnClickListener(this);
        rootView = ViewFactory.createFrame(context, this, Color.TRANSPARENT);
        rootView.setClickable(true);
        titleBar = ViewFactory.createFrame(context, rootView, Color.TRANSPARENT);
        titleText = ViewFactory.createTextView(context, titleBar, null, Color.WHITE, 0, null);
        // Named helpButton, this is the button whose tap closes the window.
        helpButton = ViewFactory.createImgBtn(context, titleBar, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        contentLayout = ViewFactory.createFrame(context, rootView, Color.TRANSPARENT);
        setVisibility(GONE);
    }

    public void hide() {
        // Hiding through this method does not notify the Listener; only the taps in onClick do.
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // With enableClick false only the title-bar button closes it.
        if (v == helpButton || (v == this && enableClick)) {
            // Hidden before the listener runs, so onClosed sees the window already gone.
            hide();
            if (listener != null) listener.onClosed(this);
        }
    }
}
