/*
 * Lays out a fixed-size row by hand instead of through measure and layout: nothing is placed until
 * setLayoutParams brings exact pixel sizes, then relayout frames icon, title, right part and
 * bottom line as fractions of the row's height and width. Subclasses replace only the right part
 * through layoutRight, and they reuse this onClick, registered for the row itself, for their own
 * inner views as well.
 */
package com.lxView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ViewFactory;

/**
 * A settings or statistics row: icon, title, a right-hand text and a line along the bottom. A tap
 * on the row goes to its Listener. The rows with buttons extend it and lay out their own right-hand
 * part.
 */
public class lxCenterItemView extends FrameLayout implements View.OnClickListener {

    public interface Listener {
        void onCenterItemClick(lxCenterItemView itemView);
    }

    public Listener listener = null;

    protected final ImageView icon;
    protected final TextView title;
    protected final TextView rText;
    protected final View line;
    /** Reloaded by updateTexts when the row was made from a string resource. */
    protected int titleRes = 0;
    /**
     * Text size as a fraction of row height, used by the title and the default right text: 0.3 on
     * a 100 px row gives 30 px.
     */
    protected float textScl = 0.3f;
    /**
     * Stay -1 until setLayoutParams gets exact sizes; relayout does nothing while either is
     * negative.
     */
    protected float width = -1;
    protected float height = -1;

    public lxCenterItemView(Context context) {
        super(context);
        icon = ViewFactory.createImage(context, this, 0, true);
        title = ViewFactory.createTextView(context, this, null, Color.WHITE, -1, null);
        rText = ViewFactory.createTextView(context, this, null, Color.WHITE, 1, null);
        line = ViewFactory.createFrame(context, this, 0xFF666666);
        setOnClickListener(this);
    }

    /**
     * An iconRes of 0 hides the icon so relayout gives its space to the title, but setup itself
     * does not relayout, so the change shows at the next relayout.
     */
    public void setup(int iconRes, String titleText, CharSequence rightText, int titleColor, int lineColor) {
        if (iconRes != 0) icon.setImageResource(iconRes);
        icon.setVisibility(iconRes != 0 ? VISIBLE : GONE);
        title.setText(titleText);
        title.setTextColor(titleColor);
        rText.setText(rightText);
        line.setBackgroundColor(lineColor);
    }

    /** Sets up a row made by a create method: the title from a string resource, kept for updateTexts. */
    protected void setupRow(int iconRes, int titleRes, CharSequence rightText, int titleColor, int bgColor, int lineColor) {
        this.titleRes = titleRes;
        setup(iconRes, getContext().getString(titleRes), rightText, titleColor, lineColor);
        setBackgroundColor(bgColor);
    }

    public void updateTexts() {
        if (titleRes != 0) title.setText(titleRes);
    }

    public void setText(String text) {
        title.setText(text);
    }

    public void setRText(CharSequence text) {
        rText.setText(text);
    }

    public void setRtextColor(int color) {
        rText.setTextColor(color);
    }

    public void setTextScl(float scl) {
        textScl = scl;
        relayout();
    }

    public void setBtmLineShow(boolean show) {
        line.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onCenterItemClick(this);
    }

    /**
     * Example with width 1000, height 100 and a visible icon: a 50 px icon at y 25, the title from
     * x 70 to 400 with 30 px text, the right part from 400 with width 600, and the line at y 99.
     */
    protected void relayout() {
        if (width < 0 || height < 0) return;
        float h = height;
        float iconSide = icon.getVisibility() == VISIBLE ? h * 0.5f : 0;
        ViewFactory.setFrame(0, (h - iconSide) / 2, iconSide, iconSide, icon);
        float titleX = iconSide + h * 0.2f;
        float rightX = width * 0.4f;
        ViewFactory.setFrame(titleX, 0, rightX - titleX, h, title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScl);
        layoutRight(rightX, width - rightX, h);
        ViewFactory.setFrame(0, h - 1, width, 1, line);
    }

    /** Lays out the right-hand part: the text, in this row. */
    protected void layoutRight(float x, float w, float h) {
        ViewFactory.setFrame(x, 0, w, h, rText);
        rText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textScl);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative, so only exact pixel sizes are kept and
        // trigger a layout; other params leave the last sizes in place.
        if (params.width < 0 || params.height < 0) return;
        width = params.width;
        height = params.height;
        relayout();
    }
}
