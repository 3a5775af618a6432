/*
 * Decides its shown image in refresh from three inputs: the selected flag, the public imgState
 * and, when pressImg is set, the current press. refresh runs on each setter, on touch changes and
 * on every draw, and calls setImageResource only when the chosen resource differs from shownRes,
 * so repeated draws do not reload it. A disabled image swallows touches and refuses clicks.
 */
package com.lxView;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button with a normal and a selected image. The selected image shows while it is
 * selected or while imgState is 1 (and, with pressImg, while it is held down). setEnable(false)
 * dims it and stops its clicks. userTag carries what the owner needs to know about it.
 */
public class lxImg extends AppCompatImageView {
    public int imgState = 0;
    public Object userTag = null;
    public boolean pressImg = false;

    private int norRes = 0;
    private int selRes = 0;
    private int shownRes = 0;
    private boolean selected = false;
    private boolean enabled = true;
    private boolean pressed = false;

    public lxImg(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImages(int norRes, int selRes) {
        this.norRes = norRes;
        this.selRes = selRes;
        refresh();
    }

    /** Sets the selection and the two images at once. */
    public void setImgRes(boolean sel, int norRes, int selRes) {
        // Set before setImages so its single refresh already uses the new selection.
        this.selected = sel;
        setImages(norRes, selRes);
    }

    public boolean getSel() {
        return selected;
    }

    public void setSel(boolean sel) {
        selected = sel;
        refresh();
    }

    public void setEnable(boolean enable) {
        enabled = enable;
        setAlpha(enable ? 1.0f : 0.3f);
    }

    private void refresh() {
        int res = (selected || imgState == 1 || (pressImg && pressed)) ? selRes : norRes;
        if (res != shownRes) {
            shownRes = res;
            setImageResource(res);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // imgState is a plain field: the image follows it on the next draw.
        refresh();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch, so it neither clicks nor reaches the views behind.
        if (!enabled) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Down marks it pressed, up and cancel clear it; moves keep the state.
            pressed = action == MotionEvent.ACTION_DOWN;
            refresh();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Also stops performClick calls made in code while disabled.
        return enabled && super.performClick();
    }
}
