/*
 * Hides the icon once in its constructor, so relayout gives it no space and the title starts at
 * 20% of the row height; the value keeps the base layout and only adds right padding.
 */
package com.lxView;

import android.content.Context;

/**
 * A row button without icon: a title on the left and a value text on the right.
 */
public class lxRlTextBtn extends lxCenterItemView {
    private float valueRPdScl = 0;

    public lxRlTextBtn(Context context) {
        super(context);
        icon.setVisibility(GONE);
    }

    public void setTexts(String titleText, String valueText) {
        title.setText(titleText);
        rText.setText(valueText);
    }

    public void setColors(int titleColor, int valueColor, int lineColor) {
        title.setTextColor(titleColor);
        rText.setTextColor(valueColor);
        line.setBackgroundColor(lineColor);
    }

    public void setTscl(float scl) {
        setTextScl(scl);
    }

    /** The value's right padding, in row heights. */
    public void setValueRPdScl(float scl) {
        valueRPdScl = scl;
        relayout();
    }

    @Override
    protected void layoutRight(float x, float w, float h) {
        super.layoutRight(x, w, h);
        // Example: row height 100 and scale 0.15 give 15 px of padding; the cast drops fractions.
        rText.setPadding(0, 0, (int) (h * valueRPdScl), 0);
    }
}
