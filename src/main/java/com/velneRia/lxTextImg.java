/*
 * Draws an icon with an optional label beside it and switches the icon among a list of drawable
 * ids chosen by a state index. Callers load states with setStateData, which sets text and images
 * and keeps the current index, or with setStateImages, which hides the label and resets to index
 * 0; they then choose a state with setState. Layout is computed from the pixel size passed to
 * setLayoutParams and recomputed whenever the text, the text scale or the indicator scale changes.
 * When clickable is set, a press dims the view and a release near the press point reports a click
 * to the listener.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

public class lxTextImg extends FrameLayout {

    private static final String TAG = "lxTextImg";

    private Context context = null;
    private ImageView icon = null;
    private TextView label = null;
    /**
     * Drawable ids, one per state; index 0 uses the normal label color and any higher index uses
     * the selected color.
     */
    private final List<Integer> stateImages = new ArrayList<>();
    public TextClickListener listener = null;
    private int selectedColor = Color.WHITE;
    private int normalColor = Color.RED;
    private int stateIndex = 0;
    /**
     * These stay -1 until setLayoutParams receives explicit sizes, so layout requests made before
     * then return early.
     */
    private float viewWidth = -1;
    private float viewHeight = -1;
    private float iconSize = 0;
    private float gap = 0;
    private float textScale = 0.28F;
    /**
     * Moves the icon left by this fraction of its side, but only when the label has no text.
     */
    private float indicatorScale = 0;

    public boolean clickable = false;

    private PointF downPoint = new PointF(0, 0);

    public lxTextImg(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxTextImg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxTextImg(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        icon = ViewFactory.createImage(this.context, this, 0, true);
        label = ViewFactory.createTextView(this.context, this, "99", -1, Typeface.NORMAL, null);
    }

    private void layoutContent(float width, float height) {
        if (icon == null || label == null) {
            return;
        }
        if (width < 0 || height < 0) {
            return;
        }
        // The icon side is the smallest of width, height and viewWidth; for 200 x 80 it is 80, so
        // gap is 40 and the label band is 40 high, starting at y 20.
        float sideLen = Math.min(width, height);
        sideLen = Math.min(viewWidth, sideLen);
        iconSize = sideLen;

        float iconHalf = sideLen * 0.5F;
        gap = iconHalf;
        ViewFactory.setFrame(0, (height - iconHalf) / 2, width, iconHalf, label);

        // Without text the icon is centered and then moved left by sideLen * indicatorScale / 2;
        // in the 200 x 80 example with no scale it starts at 60.
        if (TextUtils.isEmpty(label.getText())) {
            ViewFactory.setFrame((width - sideLen) / 2 - sideLen * indicatorScale / 2, (height - sideLen) / 2, sideLen, sideLen, icon);
        }else {
            // With text the icon sits left of the middle (100 - 56 = 44 in the example), the label
            // is padded to start at 100 + 12 = 112, and its text size is 0.28 of the side, 22.4 px
            // by default.
            float space = width / 2;
            ViewFactory.setFrame(space - sideLen * 0.7F, (height - sideLen) / 2, sideLen, sideLen, icon);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, sideLen * textScale);
            ViewStyleUtils.adjustText(label);
            label.setPadding((int)(space + gap * 0.3F), 0, 0, 0);
        }
    }

    public String getText() {
        if (label == null) {
            return "";
        }
        return label.getText().toString();
    }

    public void setStateData(String text, int txColor, int txNorColor, int... images) {
        if (icon == null || label == null) {
            return;
        }
        this.selectedColor = txColor;
        this.normalColor = txNorColor;
        label.setText(text);
        label.setTextColor(txColor);
        stateImages.clear();
        if (images != null && images.length > 0) {
            for (int img : images) {
                stateImages.add(img);
            }
        }
        // Reapplies the current index so the new images and colors show at once; if the new list
        // is shorter, the index is clamped.
        setState(stateIndex);
    }

    public void setStateImages(int... images) {
        if (icon == null || label == null) {
            return;
        }
        label.setText(null);
        label.setTextColor(Color.TRANSPARENT);
        stateImages.clear();
        if (images != null && images.length > 0) {
            for (int img : images) {
                stateImages.add(img);
            }
        }
        setState(0);
    }

    public int getStateIndex() {
        return stateIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // When not clickable, touches are still consumed but cause no dimming and no click.
        if (clickable == false) {
            return true;
        }
        PointF pointF = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                this.setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_DOWN:
                downPoint = pointF;
                this.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                // Only a release close to the press point counts as a click
                double distance = Math.sqrt(Math.pow((pointF.x - this.downPoint.x), 2) + Math.pow((pointF.y - this.downPoint.y), 2));
                // The limit is 25 px: a press at (10, 10) released at (25, 30) is exactly 25 away
                // and still counts as a click.
                if (listener != null && distance <= 25) {
                    listener.onTextImgClick(this);
                }
                this.setAlpha(1.0f);
                break;
        }
        return true;
    }

    public void setIndScl(float scl) {
        indicatorScale = scl;
        layoutContent(viewWidth, viewHeight);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams pm) {
        super.setLayoutParams(pm);
        float pw = pm.width;
        float ph = pm.height;
        if (pw < 0 || ph < 0) {
            return;
        }
        viewWidth = pw;
        viewHeight = ph;
        layoutContent(pw, ph);
    }

    public void setState(int index) {
        if (stateImages.size() < 1) {
            return;
        }
        // Out-of-range indices are clamped: with three images, 5 becomes 2 and -1 becomes 0. An
        // empty list leaves the state unchanged.
        if (index < 0) {
            index = 0;
        }else if (index >= stateImages.size()) {
            index = stateImages.size() - 1;
        }
        stateIndex = index;
        icon.setImageResource(stateImages.get(index));
        label.setTextColor(index == 0 ? normalColor : selectedColor);
    }

    public void setText(String text) {
        label.setText(text);
        layoutContent(viewWidth, viewHeight);
    }

    public void setTextScl(float scl) {
        textScale = scl;
        layoutContent(viewWidth, viewHeight);
    }

    public static interface TextClickListener {
        void onTextImgClick(lxTextImg view);
    }

}
