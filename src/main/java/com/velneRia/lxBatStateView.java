/*
 * Registers the inherited onClick for the value text and the help button, and overrides it to tell
 * them apart by identity, so taps on the row background report nothing. The value's text size
 * comes from its own valueScl while the title keeps textScl, and layoutRight splits the right part
 * between the value and a square help button.
 */
package com.velneRia;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.lxView.lxCenterItemView;
import com.lxView.lxImg;
import com.mjx.blecar.R;

import unnamed.ViewFactory;

/**
 * The battery row: icon, title, a value text and a help button. A tap on the value is reported as
 * index 0, a tap on the help button as index 1.
 */
public class lxBatStateView extends lxCenterItemView {

    public interface Listener {
        void onBatItemClick(lxBatStateView itemView, int index);
    }

    public Listener listener = null;

    private final lxImg helpButton;
    private float valueScl = 0.3f;

    public lxBatStateView(Context context) {
        super(context);
        rText.setOnClickListener(this);
        helpButton = ViewFactory.createImgBtn(context, this, false, R.mipmap.ic_help_nor, R.mipmap.ic_help_sel, this);
    }

    public static lxBatStateView create(Context context, ViewGroup parent, int iconRes, int titleRes, int bgColor, int lineColor) {
        lxBatStateView view = new lxBatStateView(context);
        // The title is white; the value text stays empty until setVlText.
        view.setupRow(iconRes, titleRes, null, 0xFFFFFFFF, bgColor, lineColor);
        if (parent != null) parent.addView(view);
        return view;
    }

    /** The value's alignment: -1 left, 0 centre, 1 right. */
    public void setRtextGy(int align) {
        rText.setGravity(ViewFactory.alignGravity(align));
    }

    /** The value's text size, in row heights. */
    public void setVlTscl(float scl) {
        valueScl = scl;
        relayout();
    }

    public void setVlText(CharSequence text) {
        rText.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Without a listener no tap does anything here.
        if (listener == null) return;
        if (v == rText) listener.onBatItemClick(this, 0);
        else if (v == helpButton) listener.onBatItemClick(this, 1);
    }

    @Override
    protected void layoutRight(float x, float w, float h) {
        // Example with h 100: the help button is 80 px square at y 10 on the right edge, and the
        // value fills the rest of the right part with 30 px text at the default scale.
        float help = h * 0.8f;
        ViewFactory.setFrame(x, 0, w - help, h, rText);
        rText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * valueScl);
        ViewFactory.setFrame(x + w - help, (h - help) / 2, help, help, helpButton);
    }
}
