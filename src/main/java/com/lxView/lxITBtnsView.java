/*
 * Buttons, their title resources and their index fields line up: button i has index i and label
 * buttonRes[i], which create sets up and updateTexts reads. Selection is drawn as a filled rounded
 * background whose corner radius depends on the row height, so layoutRight reapplies setSelItem
 * after every layout. Taps on buttons and on the help button both come to onClick, which tells
 * them apart by identity and type.
 */
package com.lxView;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.mjx.blecar.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * A row with icon, title, a row of text buttons of which one is selected, and a help button. A
 * tapped button becomes the selected one before the Listener hears of it.
 */
public class lxITBtnsView extends lxCenterItemView {

    public interface Listener {
        void onBtnClick(lxITBtnsView itemView, lxBtn btn);

        void onHelpClick(lxITBtnsView itemView);
    }

    public Listener listener = null;

    private final List<lxBtn> buttons = new ArrayList<>();
    private final List<Integer> buttonRes = new ArrayList<>();
    private final lxImg helpButton;
    /**
     * Colour of unselected button labels; the selected label is always white.
     */
    private int textColor = 0xFFFFFFFF;
    private int selColor = 0xFF00ACEB;
    private int selIndex = 0;
    private boolean buttonsRight = true;
    private boolean enable = true;

    public lxITBtnsView(Context context) {
        super(context);
        helpButton = ViewFactory.createImgBtn(context, this, false, R.mipmap.ic_help_nor, R.mipmap.ic_help_sel, this);
    }

    public static lxITBtnsView create(Context context, ViewGroup parent, int iconRes, int titleRes, int bgColor,
                                      int lineColor, int textColor, int selColor, int... buttonTitleRes) {
        lxITBtnsView view = new lxITBtnsView(context);
        view.setupRow(iconRes, titleRes, null, textColor, bgColor, lineColor);
        view.textColor = textColor;
        view.selColor = selColor;
        for (int i = 0; i < buttonTitleRes.length; i++) {
            lxBtn btn = new lxBtn(context, i);
            btn.setOnClickListener(view);
            view.addView(btn);
            view.buttons.add(btn);
            view.buttonRes.add(buttonTitleRes[i]);
        }
        // Fills the button labels from buttonRes; setupRow has already set the title.
        view.updateTexts();
        view.setSelItem(0);
        if (parent != null) parent.addView(view);
        return view;
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setText(buttonRes.get(i));
    }

    /** True packs the buttons against the help button, false starts them after the title. */
    public void setBtnsGyR(boolean right) {
        buttonsRight = right;
        relayout();
    }

    public void setSelItem(int index) {
        selIndex = index;
        for (lxBtn btn : buttons) {
            boolean sel = btn.index == index;
            btn.setTextColor(sel ? 0xFFFFFFFF : textColor);
            // Before the first layout height is -1 and the radius falls back to 8; after it the
            // radius is 15% of row height, 15 px on a 100 px row.
            ViewStyleUtils.setRoundBackground(sel ? selColor : 0x30FFFFFF, 0, 0, height > 0 ? height * 0.15f : 8, btn);
        }
    }

    /** A disabled row is dimmed and its buttons do nothing. */
    public void setEnable(boolean enable) {
        // Only the text buttons are dimmed and blocked; the help button keeps working.
        this.enable = enable;
        for (lxBtn btn : buttons) btn.setAlpha(enable ? 1.0f : 0.4f);
    }

    @Override
    public void onClick(View v) {
        if (v == helpButton) {
            if (listener != null) listener.onHelpClick(this);
        } else if (v instanceof lxBtn && enable) {
            setSelItem(((lxBtn) v).index);
            if (listener != null) listener.onBtnClick(this, (lxBtn) v);
        }
    }

    @Override
    protected void layoutRight(float x, float w, float h) {
        float help = h * 0.8f;
        float gap = h * 0.15f;
        // Narrower than 1.6 x h when that many would not fit left of the help button.
        float bw = Math.min(h * 1.6f, (w - help) / buttons.size() - gap);
        float bh = h * 0.55f;
        // Example with h 100, three buttons and w 600: help 80, gap 15, bw min(160, 158.3) =
        // 158.3, bh 55, and start lands on x, so the buttons fill exactly up to the help button,
        // with 24.75 px text.
        float start = buttonsRight ? x + w - help - buttons.size() * (bw + gap) : x;
        for (lxBtn btn : buttons) {
            ViewFactory.setFrame(start + btn.index * (bw + gap), (h - bh) / 2, bw, bh, btn);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, bh * 0.45f);
        }
        ViewFactory.setFrame(x + w - help, (h - help) / 2, help, help, helpButton);
        // Redraws the selection with the radius for the new height.
        setSelItem(selIndex);
    }
}
