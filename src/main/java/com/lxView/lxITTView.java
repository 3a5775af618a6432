/*
 * Reuses the inherited onClick as listener for both the row and its right-hand text, but reacts
 * only to the text, so taps elsewhere on the row report nothing to either Listener.
 */
package com.lxView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ViewFactory;

/**
 * A row with icon, title and a tappable right-hand text; a tap on the text is reported as index 0.
 */
public class lxITTView extends lxCenterItemView {

    public interface Listener {
        void onTextItemClick(lxITTView itemView, int index);
    }

    public Listener listener = null;

    public lxITTView(Context context) {
        super(context);
        rText.setOnClickListener(this);
    }

    public static lxITTView create(Context context, ViewGroup parent, int iconRes, int titleRes, int bgColor,
                                   int lineColor, int titleColor, int textColor, String text) {
        lxITTView view = new lxITTView(context);
        view.setupRow(iconRes, titleRes, text, titleColor, bgColor, lineColor);
        // setupRow colours only the title, so the right text is coloured here.
        view.setRtextColor(textColor);
        if (parent != null) parent.addView(view);
        return view;
    }

    /** The right-hand text's alignment: -1 left, 0 centre, 1 right. */
    public void setTvGy(int align) {
        rText.setGravity(ViewFactory.alignGravity(align));
    }

    @Override
    public void onClick(View v) {
        // The index is always 0 here, the text being the only tappable part.
        if (v == rText && listener != null) listener.onTextItemClick(this, 0);
    }
}
