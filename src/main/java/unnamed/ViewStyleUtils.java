/*
 * Static helpers shared by the views and pages. They build GradientDrawable backgrounds through
 * one shared shape routine, convert metric values, and format durations and times in English. They
 * also check the screen, show a single reusable toast, start activities and system settings pages,
 * match suffixes and shrink text to fit. Only the toast keeps state between calls, in one static
 * field.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backgrounds, units, text and small screen actions shared by the views and pages.
 */
public final class ViewStyleUtils {
    /** Kilometres (or km/h) in one mile (or mph). */
    private static final double KM_PER_MILE = 1.609344;

    /**
     * The toast on screen, or null. showMessage and cancelMessage are the only writers, so at most
     * one message from here shows at a time.
     */
    private static Toast toast = null;

    private ViewStyleUtils() {
    }

    public static void setViewSize(float w, float h, View view) {
        if (view == null) return;
        // Plain ViewGroup.LayoutParams carry no margins, unlike ViewFactory.setFrame, so this sets
        // the size only.
        view.setLayoutParams(new ViewGroup.LayoutParams((int) w, (int) h));
    }

    /**
     * Every background helper goes through here. It makes a new drawable each call and installs it
     * on view before the caller adds corners or size, then returns it so that detail can be set. A
     * strokeWidth of 0 or less draws no border.
     */
    private static GradientDrawable shape(int shape, int bgColor, int strokeWidth, int strokeColor, View view) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shape);
        d.setColor(bgColor);
        if (strokeWidth > 0) d.setStroke(strokeWidth, strokeColor);
        view.setBackground(d);
        return d;
    }

    /** A rounded rectangle filled with bgColor, with a border when strokeWidth is above 0. */
    public static void setRoundBackground(int bgColor, int strokeWidth, int strokeColor, float radius, View view) {
        shape(GradientDrawable.RECTANGLE, bgColor, strokeWidth, strokeColor, view).setCornerRadius(radius);
    }

    /** As setRoundBackground, with each corner's radii (x, y) from top-left clockwise. */
    public static void setCornerBg(int bgColor, int strokeWidth, int strokeColor, float[] radii, View view) {
        // GradientDrawable needs at least eight values in radii, two per corner.
        shape(GradientDrawable.RECTANGLE, bgColor, strokeWidth, strokeColor, view).setCornerRadii(radii);
    }

    public static void setCircleBackground(int bgColor, int strokeWidth, int strokeColor, float radius, View view) {
        GradientDrawable d = shape(GradientDrawable.OVAL, bgColor, strokeWidth, strokeColor, view);
        // This gives the oval an intrinsic width and height of twice radius; a radius of 12.5
        // gives 25 by 25. The view's own size still decides how large it is drawn.
        d.setSize((int) (radius * 2), (int) (radius * 2));
    }

    public static double toMetricSpeed(double kmh) {
        // Returns the input unchanged; only the imperial forms convert.
        return kmh;
    }

    public static double toImperialSpeed(double kmh) {
        // For example 48.3 km/h divided by 1.609344 gives about 30.01 mph.
        return kmh / KM_PER_MILE;
    }

    public static double toMetricDistance(double km) {
        return km;
    }

    public static double toImperialDistance(double km) {
        return km / KM_PER_MILE;
    }

    /** Milliseconds as "h:mm:ss", e.g. 3725000 gives "1:02:05". */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        // The part below a second is dropped and hours do not wrap: 999 ms gives "0:00:00" and
        // 90000000 ms gives "25:00:00".
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static String formatTime(String pattern, long time) {
        // A new SimpleDateFormat each call means no formatter instance is shared between threads.
        // It uses the device's default time zone, with English month and day names.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise with screen size, so both the LARGE and XLARGE classes count.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float getDisplayScale(Context context) {
        // density is pixels per dp: 1.0 at mdpi and 2.0 at xhdpi.
        return context.getResources().getDisplayMetrics().density;
    }

    /** A short message; a new one replaces the one showing. */
    public static void showMessage(Context context, String text) {
        cancelMessage();
        // The toast is built on the application context, so the static field does not keep the
        // calling page's context alive.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancelMessage() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void launchActivity(Activity activity, Class<?> page, Bundle extras) {
        Intent intent = new Intent(activity, page);
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static void openLocationSettings(Context context) {
        startSettings(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** The app's own page of the system settings, where its storage permission is switched. */
    public static void openStorageSettings(Context context) {
        // The "package:" URI names this app, so the details page opens for it and not for the
        // general list.
        startSettings(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    private static void startSettings(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity throws without
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True when name ends with one of the suffixes, in any case. */
    public static boolean matchesAny(String name, String... suffixes) {
        if (name == null || suffixes == null) return false;
        // Lower-casing in Locale.ENGLISH avoids locale rules such as the Turkish dotless i;
        // "Ride.CSV" matches ".csv". Null suffixes are skipped.
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String suffix : suffixes) {
            if (suffix != null && lower.endsWith(suffix.toLowerCase(Locale.ENGLISH))) return true;
        }
        return false;
    }

    /** Shrinks the text size until the text fits the width the view was given. */
    public static void adjustText(TextView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only a fixed pixel width can be fitted; MATCH_PARENT (-1), WRAP_CONTENT (-2), 0 or
        // missing params leave the text as it is.
        if (lp == null || lp.width <= 0) return;
        float available = lp.width - view.getPaddingLeft() - view.getPaddingRight();
        float size = view.getTextSize();
        // Each pass shrinks the size by 10 percent and measures again, so 20 px becomes 18 and
        // then 16.2. The loop stops at 1 px or below even if the text still does not fit.
        while (size > 1 && getTextWidth(view) > available) {
            size *= 0.9f;
            // getTextSize is in pixels, so the new size is set in pixels too and is not scaled as
            // sp.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public static float getTextWidth(TextView view) {
        CharSequence text = view.getText();
        // Measures the text as one line with the current paint, ignoring wrapping and compound
        // drawables.
        return text == null ? 0 : view.getPaint().measureText(text.toString());
    }
}
