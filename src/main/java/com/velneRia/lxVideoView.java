/*
 * A VideoView whose measured size ignores the video: videoWidth and videoHeight stay 0, so
 * getDefaultSize returns the offered size for EXACTLY or AT_MOST and 0 for UNSPECIFIED.
 */
package com.velneRia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class lxVideoView extends VideoView
{
    public static final String TAG = "lxVideoView";
    private Context context = null;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public lxVideoView(Context cxt)
    {
        super(cxt);
        setContext(cxt);
    }

    private void setContext(Context cxt)
    {
        this.context = cxt;
    }

    @Override
    public void onMeasure(int widthMeasure, int heightMeasure)
    {
        // This skips VideoView's own aspect-ratio measuring, so the view fills whatever space its
        // parent offers.
        setMeasuredDimension
        (
            getDefaultSize(videoWidth, widthMeasure),
            getDefaultSize(videoHeight, heightMeasure)
        );
    }

    public lxVideoView(Context cxt, AttributeSet attrs)
    {
        super(cxt, attrs);
        setContext(cxt);
    }

    public lxVideoView(Context cxt, AttributeSet attrs, int defStyle)
    {
        super(cxt, attrs, defStyle);
        setContext(cxt);
    }
}
