/*
 * A centred, single-line text label whose fixed index lets a shared click listener tell which
 * button in its row was tapped.
 */
package com.lxView;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text button in a row of buttons, knowing its index in that row.
 */
public class lxBtn extends AppCompatTextView {
    public final int index;

    public lxBtn(Context context, int index) {
        super(context);
        this.index = index;
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }
}
