/*
 * Base activity that the app's screens extend. It inflates a shared layout with four indexed
 * container views and a background layer that holds a prompt dialog and a loading view, registers
 * itself with the application object, and keeps the screen size, a 2% margin and the display scale
 * up to date. The stored locale is reapplied in onCreate, in onStart and on every configuration
 * change. Location and storage permission requests go through requestPermission, whose result is
 * cached per permission and set to granted when the system reports a grant. Subclasses react
 * through empty hooks: onLayoutCreated once, onSizeChanged after each layout refresh,
 * onRotationChanged while in landscape, and onResumeHook.
 */
package com.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.lxView.lxLoadView;
import com.lxView.lxPromitView;
import com.mjx.blecar.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ViewStyleUtils;
import unnamed.ViewFactory;
import unnamed.Logger;
import unnamed.PrefsStore;
import unnamed.LocaleUtils;

public class ActBasic extends AppCompatActivity {
    private static final String LOG_TAG = "ActBasic";

    public static final int REQUEST_LOCATION = 100;
    public static final int REQUEST_STORAGE = 101;
    public static final int TICK_INTERVAL_MS = 1000;
    /**
     * Shared static formatters with fixed English locales, so output does not follow the user's
     * locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    public static SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.ENGLISH);
    public static SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Per-subclass logging tag; subclasses set it before calling super.onCreate.
     */
    public String tag = "";


    /**
     * Last display rotation seen by the orientation listener; it starts at 0, which is
     * Surface.ROTATION_0.
     */
    private int lastRotation = 0;
    private OrientationEventListener orientationListener = null;

    /**
     * Permission states use requestPermission's codes: 1 granted, 0 not granted or pending, -1
     * must be enabled in system settings.
     */
    private int locationPermissionState = 0;
    private int storagePermissionState = 0;

    private ViewGroup backgroundView = null;

    /**
     * Maps indexes 0 to 3 to the container views found in onCreate; any other index maps to
     * nothing.
     */
    private final Map<Integer, ViewGroup> containerViews = new HashMap<>();
    private lxLoadView loadView = null;
    private lxPromitView promptView = null;


    /**
     * When false, a single back press finishes the activity.
     */
    public boolean doubleBackExit = false;
    private long lastBackTime = 0;
    private boolean isLargeScreen = false;

    /**
     * Sizes are in pixels and are recomputed by refreshLayout.
     */
    private float displayScale = 0;
    private float screenWidth = 0, screenHeight = 0;
    private float margin = 0;

    /**
     * With doubleBackExit set, the first press shows a hint and records the time, and a second
     * press within 2000 ms finishes. Because lastBackTime starts at 0, the first press always
     * takes the hint branch. A press 2500 ms after the previous one shows the hint again instead
     * of exiting.
     */
    private void exitApp() {
        if (doubleBackExit && System.currentTimeMillis() - lastBackTime > 2000) {
            lastBackTime = System.currentTimeMillis();
            ViewStyleUtils.showMessage(this, getString(R.string.ShowMsg_DClickExit));
        } else {
            ViewStyleUtils.cancelMessage();
            finish();
        }
    }

    /**
     * Must run after orientationListener is created, because it enables or disables that listener.
     * onCreate keeps this order.
     */
    private void refreshLayout() {
        isLargeScreen = ViewStyleUtils.isLargeScreen(this);
        displayScale = ViewStyleUtils.getDisplayScale(this);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        // The margin is 2% of the shorter side, so a 1080x2400 screen gives 21.6 px in either
        // orientation.
        margin = Math.min(dm.widthPixels, dm.heightPixels) * 0.02f;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // The prompt and loading overlays are stretched to cover the whole screen again after each
        // size change.
        ViewFactory.setFrame(0, 0, screenWidth, screenHeight, promptView);
        ViewFactory.setFrame(0, 0, screenWidth, screenHeight, loadView);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            logPortraitSize(screenWidth, screenHeight);
        } else {
            logLandscapeSize(screenWidth, screenHeight);
        }
        // The sensor listener runs only in landscape, so onRotationChanged fires only when
        // switching between the two landscape rotations.
        if (isPortrait) {
            orientationListener.disable();
        } else {
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }
    }

    private void logLandscapeSize(float width, float height) {
        Logger.debug(LOG_TAG, "横屏 WxH:%.0fx%.0f", width, height);
    }

    private void logPortraitSize(float width, float height) {
        Logger.debug(LOG_TAG, "竖屏 WxH:%.0fx%.0f", width, height);
    }

    /**
     * Returns true below API 23, where permissions are granted at install. On exactly API 23, or
     * when the app targets below 23, the check goes through PermissionChecker instead of the
     * platform call. If the own package cannot be found, it returns false.
     */
    private boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageinfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the stored app locale, falling back to English, and writes it into the resources'
     * configuration. Strings loaded after this call use that locale; views that are already
     * inflated keep their text.
     */
    public void applyLocale() {
        Locale appLocale = LocaleUtils.getAppLocale(this, Locale.ENGLISH);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = appLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Returns without doing anything for null. Otherwise it stores the locale and applies it
     * without rebuilding the activity.
     */
    public void setLocale(Locale locale) {
        if (locale == null) return;
        LocaleUtils.saveAppLocale(this, locale);
        applyLocale();
    }

    /**
     * With isRestart set, recreate() rebuilds the activity so existing views load their strings
     * again in the new locale.
     */
    public void setLocaleAndRecreate(Locale locale, boolean isRestart) {
        if (locale == null) return;
        LocaleUtils.saveAppLocale(this, locale);
        applyLocale();

        if (isRestart) {
            recreate();
        }
    }

    // Returns 1 if granted, 0 if not granted (request may be pending), -1 if the user must enable it in system settings
    public int requestPermission(String permission, int requestCode, boolean isMustRequest) {
        // Below API 23 permissions are granted at install time, so it reports granted without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        boolean hasPermission = hasPermission(this, permission);
        if (hasPermission) {
            // Short label used only in the log message.
            String desc = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ? "WR" : Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? "FL" : "OT";
            Logger.info(LOG_TAG, "RequestPower[%s]: 有权限", desc);

            return 1;
        }
        if (isMustRequest) {
            // A per-permission flag kept in PrefsStore under the permission name, defaulting to
            // true, marks whether the permission has ever been requested. Any stored value that is
            // not a Boolean counts as false.
            Object object = PrefsStore.get(this, permission, Boolean.TRUE);
            boolean firstRequest = object instanceof Boolean && (Boolean) object;
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            String desc = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ? "存储" : Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? "定位" : "其它";
            Logger.warn(LOG_TAG, "RequestPower[%s]: 没有权限，是否向用户解释并申请权限  解释:%d  首次:%d", desc, rationale ? 1 : 0, firstRequest ? 1 : 0);
            // If the permission was requested before and the system gives no rationale, no dialog
            // will appear, so it returns -1 to send the user to settings.
            if (!rationale && !firstRequest) {
                return -1;
            }
            // The first-request flag is cleared before the first request, so a later denial can
            // lead to the -1 branch.
            if (firstRequest) {
                PrefsStore.put(this, permission, Boolean.FALSE);
            }
            // The outcome arrives later in onRequestPermissionsResult. Until then this method
            // returns 0.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return 0;
    }

    /**
     * Stores the result code in locationPermissionState. For -1 it shows the prompt dialog, and
     * only its Ok result is handled here: it hides the dialog and opens the location settings.
     */
    public int requestLocationPermission(boolean isMustRequest) {
        locationPermissionState = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION, isMustRequest);
        Logger.debug(LOG_TAG, "RequestPower 1 :%d  %d", isMustRequest ? 1 : 0, locationPermissionState);
        if (locationPermissionState == -1) {
            promptView.show(getString(
                            R.string.promitview_title),
                    getString(R.string.lcPermissionBleRqTip),
                    getString(R.string.promitview_cancel),
                    getString(R.string.gotoSystemSetting),
                    -1,
                    new lxPromitView.Listener()
                    {
                        public void onResult(lxPromitView dialogView, lxPromitView.Result actionType)
                        {
                            if (actionType == lxPromitView.Result.Ok) {
                                dialogView.hide();
                                ViewStyleUtils.openLocationSettings(ActBasic.this);
                            }
                        }

                        @Override
                        public void onSetupText(lxPromitView promitview, TextView uiView)
                        {
                        }
                    });
        }

        return locationPermissionState;
    }

    /**
     * Forwards every activity result to each attached fragment, so fragments that started
     * activities receive their results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getSupportFragmentManager().getFragments() != null &&
                getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyLocale();
        refreshLayout();
        onSizeChanged(screenWidth, screenHeight);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen on while this activity's window is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lxApplication application = lxApplication.getInstance();
        // Registered here and removed in onDestroy, so the application tracks only live
        // activities.
        application.addActivity(this);
        setContentView(R.layout.act_basic);
        // Applied after setContentView, so the already inflated layout keeps the strings it loaded
        // before this call.
        applyLocale();
        containerViews.clear();
        containerViews.put(0, findViewById(R.id.act_main0_view));
        containerViews.put(1, findViewById(R.id.act_main1_view));
        containerViews.put(2, findViewById(R.id.act_main2_view));
        containerViews.put(3, findViewById(R.id.act_main3_view));

        backgroundView = findViewById(R.id.act_bg_view);
        backgroundView.setVisibility(View.VISIBLE);
        if (backgroundView != null) {
            // promptView is added before loadView, and a ViewGroup draws later children on top, so
            // the loading view covers the prompt.
            promptView = new lxPromitView(this);
            backgroundView.addView(promptView);

            loadView = new lxLoadView(this);
            backgroundView.addView(loadView);
        }

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation events arrive often, so only a real change of the display's rotation
                // is acted on.
                int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (lastRotation == rotation) {
                    return;
                }
                lastRotation = rotation;
                // Only Surface.ROTATION_90 and ROTATION_270 are reported. The flag is true for 270.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    onRotationChanged(rotation == Surface.ROTATION_270);
                }
            }
        };
        // Created disabled; refreshLayout below enables it only in landscape.
        orientationListener.disable();

        refreshLayout();
        // onLayoutCreated runs once, after the overlays exist and sizes are computed, and before
        // the first onSizeChanged.
        onLayoutCreated();
        onSizeChanged(screenWidth, screenHeight);

        Logger.debug(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {

        // refreshLayout may have enabled it; it must not outlive the activity.
        orientationListener.disable();
        // Hides any message still on screen and unregisters from the application before the base
        // class is destroyed.
        ViewStyleUtils.cancelMessage();
        lxApplication application = lxApplication.getInstance();
        application.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return the newest one.
        if (intent != null) {
            setIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults)
    {
        // Counts as success if any one permission in the request was granted. It walks the
        // permission array and reads grantResults at the same index. Empty arrays give no success.
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        boolean isSuccess = false;
        for (int i = 0; i < permission.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                isSuccess = true;
                break;
            }
        }
        // Only a grant updates the cached state. A denial leaves the earlier value, which is
        // normally 0.
        if (isSuccess) {
            switch (requestCode) {
                case REQUEST_LOCATION:
                    locationPermissionState = 1;
                    break;
                case REQUEST_STORAGE:
                    storagePermissionState = 1;
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeHook();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // The locale is reapplied before super.onStart, so it holds again whenever the activity
        // returns to the foreground.
        applyLocale();
        super.onStart();
    }

    /**
     * Works like requestLocationPermission for write storage; on -1, the Ok result hides the
     * dialog and opens the storage settings.
     */
    public int requestStoragePermission(boolean isMustRequest) {
        storagePermissionState = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE, isMustRequest);
        if (storagePermissionState == -1) {
            promptView.show(getString(
                            R.string.promitview_title),
                    getString(R.string.rwPermissionRqTip),
                    getString(R.string.promitview_cancel),
                    getString(R.string.gotoSystemSetting),
                    -1,
                    new lxPromitView.Listener()
                    {
                        public void onResult(lxPromitView dialogView, lxPromitView.Result actionType)
                        {
                            if (actionType == lxPromitView.Result.Ok) {
                                dialogView.hide();
                                ViewStyleUtils.openStorageSettings(ActBasic.this);
                            }
                        }

                        @Override
                        public void onSetupText(lxPromitView promitview, TextView uiView)
                        {
                        }
                    });
        }

        return storagePermissionState;
    }

    /**
     * Holds the last cached code: 1, 0 or -1.
     */
    public int getLocationPermissionState() {
        return locationPermissionState;
    }

    public float getDisplayScale() {
        return displayScale;
    }

    public float getMargin() {
        return margin;
    }

    public lxLoadView getLoadView() {
        return loadView;
    }

    public lxPromitView getPromptView() {
        return promptView;
    }

    /**
     * Returns null for any index other than 0 to 3.
     */
    public ViewGroup getContainerView(Integer index) {
        return containerViews.get(index);
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public int getStoragePermissionState() {
        return storagePermissionState;
    }

    /**
     * Hook for subclasses, called once at the end of setup in onCreate.
     */
    public void onLayoutCreated() {
    }

    /**
     * Hook called with pixel sizes after onCreate and after every configuration change.
     */
    public void onSizeChanged(float width, float height) {
    }

    /**
     * Hook called from the sensor listener, which runs only in landscape. See the note in onCreate
     * for the flag's meaning.
     */
    public void onRotationChanged(boolean isNormal) {
    }

    /**
     * Hook called after super.onResume on each resume.
     */
    public void onResumeHook() {
    }
}
