/*
 * Static builders for the app's views. Each create or add method makes a view, sets its look and
 * listener, and passes it through add. add attaches the view to parent only when parent is
 * non-null and returns it either way. Size and position come afterwards from setFrame, which sets
 * FrameLayout margins, so the parents are meant to be FrameLayouts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxView.lxImg;
import com.lxView.lxRlTextBtn;

/**
 * Builds the app's views in code and places them by pixel frame inside their FrameLayout parent.
 * Every create method adds the new view to parent when one is given.
 */
public final class ViewFactory {

    private ViewFactory() {
    }

    /**
     * Places the view at (x, y) with size (w, h) in pixels. The views that lay out their children
     * do so in setLayoutParams, so a new LayoutParams is set every time. A null view is skipped.
     */
    public static void setFrame(float x, float y, float w, float h, View view) {
        if (view == null) return;
        // The floats are cut to ints, not rounded: an x of 10.7 becomes margin 10. A w or h of -1
        // or -2 equals the MATCH_PARENT or WRAP_CONTENT constant.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        view.setLayoutParams(lp);
    }

    private static <T extends View> T add(ViewGroup parent, T view) {
        // Adding a view that already has a parent throws IllegalStateException, so each view made
        // here is attached at most once.
        if (parent != null) parent.addView(view);
        return view;
    }

    public static FrameLayout createFrame(Context context, ViewGroup parent, int bgColor) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(bgColor);
        return add(parent, frame);
    }

    /** align: -1 left, 0 centre, 1 right, always centred vertically. */
    public static TextView createTextView(Context context, ViewGroup parent, String text, int textColor, int align,
                                          View.OnClickListener listener) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(textColor);
        tv.setBackgroundColor(Color.TRANSPARENT);
        // Padding and font padding are cleared so the text box matches the frame given by
        // setFrame, and gravity alone places the text inside it.
        tv.setPadding(0, 0, 0, 0);
        tv.setIncludeFontPadding(false);
        tv.setGravity(alignGravity(align));
        if (listener != null) tv.setOnClickListener(listener);
        return add(parent, tv);
    }

    /** The gravity of align (-1 left, 0 centre, 1 right), centred vertically. */
    public static int alignGravity(int align) {
        // For example, align -1 gives CENTER_VERTICAL | LEFT and any value above 0 gives
        // CENTER_VERTICAL | RIGHT; only exactly 0 centres horizontally.
        return Gravity.CENTER_VERTICAL | (align < 0 ? Gravity.LEFT : align > 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
    }

    /** keepAspect shows the whole image centred; otherwise it is stretched to the frame. */
    public static ImageView createImage(Context context, ViewGroup parent, int resId, boolean keepAspect) {
        ImageView iv = new ImageView(context);
        // A resId of 0 leaves the view without an image instead of looking up resource 0.
        if (resId != 0) iv.setImageResource(resId);
        iv.setScaleType(keepAspect ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        return add(parent, iv);
    }

    public static lxImg createImgBtn(Context context, ViewGroup parent, boolean selected, int norRes, int selRes,
                                     View.OnClickListener listener) {
        return createImgBtn(context, parent, selected, norRes, selRes, false, listener);
    }

    /** pressImg shows the selected image while the button is held down. */
    public static lxImg createImgBtn(Context context, ViewGroup parent, boolean selected, int norRes, int selRes,
                                     boolean pressImg, View.OnClickListener listener) {
        lxImg img = new lxImg(context);
        img.setImages(norRes, selRes);
        img.setSel(selected);
        img.pressImg = pressImg;
        // Unlike the text builders, this sets the listener even when it is null.
        img.setOnClickListener(listener);
        return add(parent, img);
    }

    public static lxRlTextBtn addTextBtn(Context context, ViewGroup parent, String title, String text,
                                         View.OnClickListener listener) {
        lxRlTextBtn btn = new lxRlTextBtn(context);
        btn.setTexts(title, text);
        if (listener != null) btn.setOnClickListener(listener);
        return add(parent, btn);
    }

    /** The id of the mipmap with that name, 0 when there is none. */
    public static int getMipmapId(Context context, String name) {
        // getIdentifier looks the name up at run time and returns 0 when no mipmap has it, so
        // callers must test for 0 before using the id.
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }
}
