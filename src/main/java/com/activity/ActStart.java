/*
 * Splash screen that plays a bundled video in a SurfaceView scaled to cover the screen, then opens
 * ActCtrl and finishes. Two paths lead on: the player's completion listener, and a Runnable posted
 * to the handler after 8 seconds as a fallback if playback is slow or fails. Whichever runs first
 * launches ActCtrl; completion removes the pending Runnable, and onDestroy removes it as well.
 * DelayThread is an alternative timer that sleeps the same 8 seconds, waits while the activity is
 * paused and then opens ActCtrl with clear-top flags; the resumed flag that it polls is kept by
 * onPause and onPostResume.
 */
package com.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.activity.ctrl.ActCtrl;
import com.mjx.blecar.R;

import unnamed.ViewStyleUtils;
import unnamed.ViewFactory;
import unnamed.Logger;

public class ActStart extends ActBasic implements SurfaceHolder.Callback
{
    private static final long SPLASH_DURATION_MS = 8000L; // 启动画面延迟时间

    /**
     * Created on the thread that builds the activity, so the posted Runnable runs on the UI
     * thread.
     */
    private Handler handler = new Handler();   // 用于处理延迟事件
    private DelayThread waitThread = null;     // 延迟等待线程
    private boolean resumed = true;            // 标识 Activity 是否处于前台（onResume）

    private ViewGroup rootView = null;                  // 根容器视图
    private SurfaceView surfaceView = null;             // 用于显示视频的 SurfaceView
    private SurfaceHolder surfaceHolder = null;         // SurfaceView 的 Holder 对象
    private MediaPlayer mediaPlayer = null;             // MediaPlayer 负责视频播放

    // 超时后启动主界面的 Runnable
    private final Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // 启动 ActCtrl 页面，并关闭当前 ActStart
            ViewStyleUtils.launchActivity(ActStart.this, ActCtrl.class, null);
            finish();
        }
    };

    /**
     * Returns the milliseconds between two back-to-back clock reads, which is usually 0.
     * DelayThread subtracts it from the 8 second wait.
     */
    private long measureOverhead() {
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        return end - start;
    }

    /**
     * Starts at most one timer thread; the field stays set until stopSplashTimer clears it.
     */
    private void startSplashTimer() {
        if (waitThread == null) {
            waitThread = new DelayThread();
            waitThread.start();
        }
    }

    /**
     * Sets the flag and interrupts the thread so that its sleep ends at once; clearing the field
     * lets startSplashTimer create a new thread.
     */
    private void stopSplashTimer() {
        if (waitThread != null) {
            waitThread.cancelled = true;
            waitThread.interrupt();
            waitThread = null;
        }
    }

    @Override
    public void onSizeChanged(float w, float h) {
        // 调整根容器视图的尺寸，使其铺满屏幕
        ViewFactory.setFrame(0, 0, w, h, rootView);
        Logger.debug(tag, "onSetLayout: %.0f %.0f", w, h);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the base onCreate calls onSizeChanged, which logs with
        // this tag.
        tag = "ActStart";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start);

        // 初始化视频播放相关的 View
        rootView = findViewById(R.id.act_main_view);
        surfaceView = new SurfaceView(this);
        rootView.addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Keeps the screen on while this surface is visible.
        surfaceHolder.setKeepScreenOn(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // 视频准备就绪，调整 SurfaceView 尺寸并开始播放
                float w = Math.max(getScreenWidth(), getScreenHeight());
                float h = Math.min(getScreenWidth(), getScreenHeight());
                float x = 0, y = 0;
                float w2 = h * (16f / 9);
                float h2;
                if (w2 < w) {
                    h2 = w * (9f / 16);
                    w2 = w;
                } else {
                    h2 = h;
                }
                x = (w - w2) / 2;
                // y is still 0 here, so this reduces to (h - h2) / 2.
                y = (h - (h2 - y)) / 2 - y;

                ViewFactory.setFrame(x, y, w2, h2, surfaceView);
                Logger.debug(tag, "播放开始:" + (mediaPlayer.isPlaying() ? 1 : 0));
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        });
        // 监听视频播放完成事件，跳转到主界面
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.debug(tag, "播放结束");
                // Removes the 8 second fallback so ActCtrl is not launched a second time.
                handler.removeCallbacks(launchRunnable);
                ViewStyleUtils.launchActivity(ActStart.this, ActCtrl.class, null);
                finish();
            }
        });

        try {
            // 设置视频资源
            String path = "android.resource://" + getPackageName() + "/" + R.raw.splash;
            mediaPlayer.setDataSource(this, Uri.parse(path));
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mediaPlayer.setLooping(false);
            // Preparation is asynchronous; playback starts in onPrepared. Any setup exception is
            // logged, leaving the timed fallback below to move on.
            mediaPlayer.prepareAsync();
            Logger.debug(tag, "mMdPlayer.prepare()");
        } catch (Exception e) {
            Logger.error(tag, "视频播放配置异常:%s", e.getLocalizedMessage());
        }

        // Fallback: opens ActCtrl after 8 seconds even if the video never prepares or finishes.
        handler.postDelayed(launchRunnable, SPLASH_DURATION_MS);
    }

    public class DelayThread extends Thread {
        /**
         * Set by stopSplashTimer or by an interrupt; once true, run() does not launch ActCtrl.
         */
        public boolean cancelled = false;

        @Override
        public void run() {
            long delay = 0;
            long overhead = measureOverhead();
            // 预留 8 秒播放时间，减去本身的运算开销，获得 delay 的播放等待时间
            if (overhead <= SPLASH_DURATION_MS) {
                delay = SPLASH_DURATION_MS - overhead;
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt only marks the thread as cancelled; it still passes through the
                    // wait loop below.
                    cancelled = true;
                }
            }

            // While the activity is paused it polls every 2 ms, so the launch happens only once
            // the activity is back in front.
            while (!resumed) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    cancelled = true;
                    break;
                }
            }

            if (!cancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ActStart.this, ActCtrl.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing ActCtrl on the stack
                        // instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the pending launch so it cannot run after this activity is destroyed.
        handler.removeCallbacks(launchRunnable);

        if (mediaPlayer != null) {
            // Stops the player if it is still playing, then releases it. The field is set to null
            // so the check above skips it on any later pass.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Read by DelayThread to hold the launch while the activity is not in front.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onPostResume() {
        // The flag is set after super.onPostResume, so a waiting DelayThread moves on only once
        // resuming has finished.
        super.onPostResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.debug(tag, "surfaceChanged: %d %d  isPlaying:%d", width, height, mediaPlayer.isPlaying()? 1 : 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Attaches the new surface so the player draws the video frames into this SurfaceView.
        mediaPlayer.setDisplay(surfaceHolder);
        Logger.debug(tag, "surfaceCreated:%d", mediaPlayer.isPlaying()? 1 : 0);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
