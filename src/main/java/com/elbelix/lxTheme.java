/*
 * Base of the dashboards: subclasses draw the views and implement the abstract setters, while this
 * class keeps the listener, the car data and the link flag they read. A button press goes through
 * sendBtnEvent, and the subclass sets the button's selection from what comes back. The single
 * static themeState is written by the screen and passed back to updateState.
 */
package com.elbelix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxPro.lxMjxCarPro;

/**
 * A dashboard: the views that show the car's state and the buttons that control it. Its events
 * go to listener, which answers with the new selection of the button pressed. All dashboards
 * share one ThemeState.
 */
public abstract class lxTheme extends FrameLayout {

    /**
     * Implemented by the screen that owns the dashboard.
     */
    public interface ThemeListener {
        /**
         * Returns the selection the button should show after the event.
         */
        boolean onThemeEvent(lxTheme theme, boolean selected, ThemeEvent event);

        void onMapShow(lxTheme theme);
    }

    /**
     * Static, so every dashboard and every screen reads and writes the same object.
     */
    public static final ThemeState themeState = new ThemeState();

    protected final Context themeContext;
    public ThemeListener listener = null;
    protected lxMjxCarPro carPro = null;
    protected boolean isCar = false;
    /**
     * Set by setBleConnected; only subclasses read it.
     */
    protected boolean bleConnected = false;

    public lxTheme(Context context) {
        super(context);
        themeContext = context;
    }

    public lxTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        themeContext = context;
    }

    public lxTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        themeContext = context;
    }

    /** Tells the listener; without one the button keeps its selection. */
    protected boolean sendBtnEvent(boolean selected, ThemeEvent event) {
        // Example: with no listener, a button reported as selected stays selected.
        return listener != null ? listener.onThemeEvent(this, selected, event) : selected;
    }

    /**
     * isCar and carPro are only stored here; what they change is up to the subclass.
     */
    public void setCarPro(boolean isCar, lxMjxCarPro carPro) {
        this.isCar = isCar;
        this.carPro = carPro;
    }

    public void setBleConnected(boolean connected) {
        bleConnected = connected;
    }

    public abstract void startUpdate();
    public abstract void stopUpdate();
    public abstract void updateState(ThemeState state);
    public abstract void resetState();
    public abstract void clearTime();
    public abstract void setBleResult(boolean success);
    public abstract void showDefaultState();
    public abstract void setGpsState(boolean found, int satellites, boolean good);
    public abstract void refreshData();
    public abstract void closeTime();
    public abstract void setRcState(boolean state);
    public abstract void setBattery(int level);
    public abstract void setThrottle(float throttle);
    public abstract void setTurn(float turn);
    public abstract void setLamOnOff(boolean onOff);
    public abstract long getTimePtsTms();
    public abstract double getTimeTolDist();
    public abstract double getTimeMaxDist();
    public abstract double getTimeAvgSp();
    public abstract double getTimeMaxSp();
    public abstract boolean isTimeRunning();
    public abstract void setRcOnOff(boolean onOff);
    public abstract void setTimeOnOff(boolean onOff);
    public abstract boolean getTimeOnOff();
    public abstract void setTimeMode(int mode);
    public abstract boolean getRecState();
    public abstract ViewGroup getMapView();
    public abstract void updateLanguage();
    public abstract void setSpeed(double speed);
}
