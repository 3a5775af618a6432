/*
 * Items and images are parallel lists, filled together in create, so an index means the same entry
 * in both and in selIndex. Each image gets one resource for both states, so selection shows only
 * as a border. layoutRight spaces the images by row height.
 */
package com.lxView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * A row with icon, title and a row of image buttons, each carrying a value; the selected one is
 * framed. A tapped image becomes the selected one before the Listener hears of it.
 */
public class lxIIBtnsView extends lxCenterItemView {

    public static class ImgItem {
        public final int res;
        public final Object value;

        public ImgItem(int res, Object value) {
            this.res = res;
            this.value = value;
        }
    }

    public interface Listener {
        void onImgClick(lxIIBtnsView itemView, lxImg btn);

        void onHelpClick(lxIIBtnsView itemView);
    }

    public Listener listener = null;

    private final List<ImgItem> items = new ArrayList<>();
    private final List<lxImg> images = new ArrayList<>();
    private int selColor = 0xFF00ACEB;
    private int selIndex = 0;
    private boolean buttonsRight = true;

    public lxIIBtnsView(Context context) {
        super(context);
    }

    public static lxIIBtnsView create(Context context, ViewGroup parent, int iconRes, int titleRes, int bgColor,
                                      int lineColor, int selColor, ImgItem... items) {
        lxIIBtnsView view = new lxIIBtnsView(context);
        view.setupRow(iconRes, titleRes, null, 0xFFFFFFFF, bgColor, lineColor);
        view.selColor = selColor;
        for (ImgItem item : items) {
            view.items.add(item);
            view.images.add(ViewFactory.createImgBtn(context, view, false, item.res, item.res, view));
        }
        // Frames the first image; with no items nothing is framed and getSelItem would throw.
        view.setSelItem(0);
        if (parent != null) parent.addView(view);
        return view;
    }

    public List<Object> getObjectList() {
        List<Object> values = new ArrayList<>();
        for (ImgItem item : items) values.add(item.value);
        return values;
    }

    /** The selected item; the first when the selection is past the end. */
    public ImgItem getSelItem() {
        // Needs at least one item: an empty list makes get(0) throw IndexOutOfBoundsException.
        return items.get(selIndex < items.size() ? selIndex : 0);
    }

    public void setSelItem(int index) {
        selIndex = index;
        for (int i = 0; i < images.size(); i++) {
            // The chosen image gets a border 4 wide in selColor and the rest a border of 0, all
            // with corner radius 6.
            ViewStyleUtils.setRoundBackground(0, i == index ? 4 : 0, selColor, 6, images.get(i));
        }
    }

    public void setBtnsGyR(boolean right) {
        buttonsRight = right;
        relayout();
    }

    @Override
    public void onClick(View v) {
        // Taps on the row itself are not images, give -1 and report nothing.
        int index = images.indexOf(v);
        if (index < 0) return;
        setSelItem(index);
        if (listener != null) listener.onImgClick(this, (lxImg) v);
    }

    @Override
    protected void layoutRight(float x, float w, float h) {
        float bw = h * 1.3f;
        float bh = h * 0.7f;
        float gap = h * 0.2f;
        // Example with h 100 and three images aligned right: each is 130 by 70 at y 15, 150 apart,
        // starting 450 from the right edge, so a 20 px gap stays after the last.
        float start = buttonsRight ? x + w - images.size() * (bw + gap) : x;
        for (int i = 0; i < images.size(); i++) {
            ViewFactory.setFrame(start + i * (bw + gap), (h - bh) / 2, bw, bh, images.get(i));
        }
    }
}
