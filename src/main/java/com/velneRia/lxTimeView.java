/*
 * Runs a stopwatch on a background thread, records laps from the distance and speed readings
 * passed to setTheme, and shows the laps in two lists side by side. setRunning is the single
 * switch: it stores the running flag in the toggle button's selection, swaps the reset button's
 * images, and starts or joins the TimerThread. While it runs, the thread adds wall-clock time to
 * elapsedTms and copies the current distance into edDst. Each recorded lap goes through addLap,
 * which keeps the shared laps list sorted newest first and refreshes both adapters. All sizes come
 * from setLayoutParams, worked out from the given pixel width and height.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxView.lxImg;
import com.mjx.blecar.R;
import com.elbelix.ThemeState;
import com.zenvirex.lxSetUpWds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.ViewStyleUtils;
import unnamed.ViewFactory;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.Logger;

public class lxTimeView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "lxBleListWds";

    public static final int LABEL_COLOR = 0xc0ffffff;

    // 上下文
    public Context context = null;

    // 时间标签与图标按钮
    private TextView modeLabel = null;
    private TextView timerText = null;
    private lxImg resetButton = null;
    private lxImg toggleButton = null;

    // 标签
    private TextView ptsLabel = null;
    private TextView avgSpeedLabel = null;
    private TextView distanceLabel = null;
    private TextView maxSpeedLabel = null;

    // 列表
    private final List<Lap> laps = new ArrayList<>();
    // 左侧列表
    private ViewGroup pnl1 = null;
    private LapAdapter adr1 = null;
    private RecyclerView lst1 = null;

    // 右侧列表
    private ViewGroup pnl2 = null;
    private LapAdapter adr2 = null;
    private RecyclerView lst2 = null;



    // 一些外部控制
    public StatusListener listener = null;

    private float mItemSize = 0;
    private float mItemWid  = 0;
    /**
     * While true, setTimeOnOff is ignored, the toggle button is disabled and isRecordable returns
     * false.
     */
    private boolean recording = false;

    /**
     * Chooses how setTimeOnOff reacts; setTimeMode also sets the label text.
     */
    private int     mode  = 0;  // 0: 手动 1: 半自动 2: 全自动
    /**
     * Latest readings from setTheme. It is null until the first non-null update, and every reader
     * falls back to 0 in that case.
     */
    private ThemeState state  = null;

    // 运行信息
    private volatile long elapsedTms = 0;
    /**
     * spDst is the distance at the last reset, and edDst is the latest distance the timer thread
     * copied. getTolDst is the absolute difference of the two.
     */
    private double  spDst   = 0;
    private double  edDst   = 0;
    /**
     * Running time and distance at the previous lap; the next recorded lap starts from them.
     */
    private long    lastTms = 0;
    private double  lastDst = 0;
    /**
     * Wall-clock time of the timer thread's last tick.
     */
    private long    lastTick = 0;
    /**
     * Highest speed since the last lap, seeded with the current speed at each lap and at reset;
     * maxSp is the highest since reset.
     */
    private double  lapMaxSpeed  = 0;
    private double  maxSp   = 0;
    private TimerThread timerThread = null;


    /**
     * Builds every child once, from a constructor, and the order matters. context must be set
     * before setTimeMode reads strings, and the buttons and labels must exist before setTimeMode
     * and resetState call setRunning and showTime. Both adapters share the laps list.
     */
    private void initViews(@NonNull Context context) {
        this.context = context;

        laps.clear();

        // 时间标签
        timerText       = ViewFactory.createTextView(context, this, "00:00.00", Color.WHITE, 0, null  );
        modeLabel       = ViewFactory.createTextView(context, this, context.getString(R.string.wds_SetWatchSemiAuto)   , Color.WHITE, 0, null  );

        // 图标按钮
        resetButton     = ViewFactory.createImgBtn(context, this, false, R.mipmap.watch_reset, R.mipmap.watch_reset_pre, true, this);
        toggleButton    = ViewFactory.createImgBtn(context, this, false, R.mipmap.watch_start, R.mipmap.watch_pause     , true, this);

        // 标签 1
        pnl1            = ViewFactory.createFrame(context, this, 0x80000000);
        ptsLabel        = ViewFactory.createTextView(context, pnl1, context.getString(R.string.timeView_timepts)     , Color.WHITE, 0, null  );
        distanceLabel   = ViewFactory.createTextView(context, pnl1, context.getString(R.string.timeView_distance)    , Color.WHITE, 1, null  );

        // Adapter mode 0 binds the left-panel row: lap number, duration and distance.
        adr1            = new LapAdapter(context, laps, 0);
        lst1            = new RecyclerView(context);
        pnl1.addView(lst1);
        lst1.setLayoutManager(new LinearLayoutManager(context));
        lst1.setAdapter(adr1);


        // 标签 2
        pnl2            = ViewFactory.createFrame(context, this, 0x80000000);
        avgSpeedLabel   = ViewFactory.createTextView(context, pnl2, context.getString(R.string.timeView_avgspeed)     , Color.WHITE, 0, null  );
        maxSpeedLabel   = ViewFactory.createTextView(context, pnl2, context.getString(R.string.timeView_maxspeed)    , Color.WHITE, 0, null  );

        // Adapter mode 1 binds the right-panel row: average speed and top speed.
        adr2            = new LapAdapter(context, laps, 1);
        lst2            = new RecyclerView(context);
        pnl2.addView(lst2);
        lst2.setLayoutManager(new LinearLayoutManager(context));
        lst2.setAdapter(adr2);



        // 样式设置
        setTimeMode( mode );
        onThemeChanged();

        // 设置默认状态
        setVisibility(View.GONE);
        resetState();
    }



    /*************************************************************************************************/
    private void startTimer() {
        // Only one ticker runs at a time; a start while one is alive does nothing.
        if( timerThread == null ) {
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    private void stopTimer() {
        // The flag and the interrupt together end the loop whether the thread is sleeping or
        // running, and the join waits for its last pass, so no time is added after this returns.
        // Clearing the field lets startTimer create a fresh thread next time.
        if (timerThread != null) {
            timerThread.stopRequested = true;
            timerThread.interrupt();
            try { timerThread.join(); } catch (InterruptedException ignored) { }
            timerThread = null;
        }
    }

    // A running stopwatch ticks only while the view is in a window.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new thread measures from its own start, so time spent detached is not counted.
        if (getTimeOnOff()) startTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Background ticker that adds wall-clock time to elapsedTms about every millisecond and
     * redraws the timer on the UI thread. A Thread cannot be restarted, so each start creates a
     * new instance.
     */
    public class TimerThread extends Thread {
        public volatile boolean stopRequested = false;

        @Override
        public void run() {
            // Measuring from thread start means time spent paused is never added to elapsedTms.
            lastTick = System.currentTimeMillis();
            // lastPost starts at 0, so the first tick always posts a redraw.
            long lastPost  = 0;
            while (!stopRequested) {
                // An interrupt from stopTimer ends the loop even in the middle of a sleep.
                try { Thread.sleep(1); } catch (InterruptedException error) { break; }

                long now = System.currentTimeMillis();
                // Adds the real gap rather than 1 ms, because sleep can run long. For example,
                // ticks at 1000 and 1016 add 16 ms.
                elapsedTms += (now - lastTick);
                lastTick = now;

                // The distance is copied on every tick, so getTolDst and getAvgSp grow while the
                // timer runs and stay fixed once it stops.
                edDst   = state != null ? state.distance : 0;

                // 每隔50ms更新一次UI
                if (now - lastPost > 50) {
                    lastPost = now;
                    // View changes must run on the main thread, so the redraw is posted. It reads
                    // elapsedTms when it runs, not when it was posted.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showTime( elapsedTms );
                        }
                    });
                }
            }
        }
    }


    /**
     * Splits milliseconds into minutes, seconds and hundredths. For example, 83456 gives 1, 23 and
     * 45, shown as 01:23.45. Minutes do not wrap at 60.
     */
    private void showTime(long tims) {
        long minutes = tims / 60 / 1000;
        long seconds = tims / 1000 % 60;
        long centis = tims / 10 % 100;
        timerText.setText(String.format(Locale.ENGLISH, "%02d:%02d.%02d", minutes, seconds, centis));
    }

    /**
     * Closes the current lap, from lastTms and lastDst up to now, and does nothing before any time
     * has run. The next lap then starts at the current time and distance, and its top speed
     * restarts from the current speed. For example, lastTms 10000 and elapsedTms 25000 give a lap
     * with start 10000 and duration 15000.
     */
    private void record() {
        if( elapsedTms > 0 ) {
            double dst = state != null ? state.distance : 0;
            Logger.debug(TAG, "onTimeBtn: 计次  distn:%.2f  totleTms:%dms", dst, elapsedTms);
            // The lapMaxSpeed field is passed as the lap's maxSpeed. It holds the top speed since
            // the last lap, while state.maxDistance goes in as the lap's maxDst.
            addLap( lastTms, elapsedTms, lastDst, dst, state != null ?  state.maxDistance : 0, lapMaxSpeed, (  state != null && state.valid ) );
            lastTms = elapsedTms;
            lastDst = dst;
            lapMaxSpeed  = ( state != null ) ? state.speed : 0;
        }
    }

    public void onThemeChanged() {
    }


    /***********************************************************************************/
    public  double  getAvgSp()       { return  (elapsedTms == 0) ? 0 : ( getTolDst() * 3600 / ( elapsedTms / 1000.0 ) ); }
    public  double  getMaxDst()      { return  state != null ?  state.maxDistance : 0;  }
    public  double  getMaxSp()       { return  maxSp;  }


    /***********************************************************************************/
    public  long    getPtsTms()      { return  elapsedTms;  }

    public  long    getTimeDurTms()  { return  elapsedTms;  }

    /**
     * The running state lives only in the toggle button's selection, not in a field.
     */
    public  boolean getTimeOnOff()   { return  toggleButton.getSel();    }

    /**
     * Absolute, so the result is never negative, even when the reading falls below spDst.
     */
    public  double  getTolDst()      { return  Math.abs( edDst - spDst ); }



    // 添加圈速
    public void addLap( long startTms, long endTms, double spDst, double edDst, double maxDt, double maxSp, boolean isOk ) {
        // The lock covers both the add and the sort. After the sort, index 0 holds the lap with
        // the largest start, which is the newest.
        synchronized (laps) {
            // 增加一项
            Lap lap = new Lap(startTms, endTms, spDst, edDst, maxDt, maxSp, isOk);
            laps.add(lap);
            Collections.sort(laps);

            // 平均速率错误显示 AvbError
            if (!lap.isSpeedWithinLimit()) {
                // Reported after the lap is stored, so a lap whose average exceeds its top speed
                // still stays in the list.
                if (listener != null) listener.onStatusChanged(this, Status.AvgSpErr);
            }
        }
        // Runs outside the lock; both adapters read laps, so both redraw.
        refreshLists();
    }



    public boolean  isVisibleNow()      { return (getVisibility() == View.VISIBLE); }
    /**
     * Recording can start only while the panel is shown and no recording is active.
     */
    public boolean  isRecordable()      { return ( isVisibleNow() && !recording ); }



    public void     refresh()           { refreshLists(); }

    public void     clearLaps() {
        synchronized (laps){
            laps.clear();
        }

        // 更新列表
        refreshLists();
    }public void     resetState() {
        // Stopping comes first because stopTimer joins the thread, so no time can be added after
        // elapsedTms is zeroed below. Laps, counters and distance baselines then restart from the
        // current readings, or from 0 when there are none.
        setRunning( false );
        clearLaps();
        elapsedTms = 0;

        double  dst = state != null ?  state.distance : 0;
        spDst = dst;
        edDst = dst;

        lastDst = dst;
        lastTms = 0;
        lapMaxSpeed  = ( state != null ) ? state.speed : 0;
        // maxSp restarts at the current speed, not at 0.
        maxSp  = state != null ?  state.speed : 0;

        showTime( elapsedTms );  // 显示时间
    }




    @Override
    public void onClick(View view) {

        // Views are matched by identity against the two buttons; any other click is ignored.
        if( view == resetButton ) {
            onResetClick();

        } else if(  view == toggleButton ) {
            // Flips the running state using the button's own selection.
            setRunning( !toggleButton.getSel() );
        }
    }

    /**
     * While running, the button works as a lap button and only records. While stopped, it records
     * once more and then reports Reset; the view does not clear its own state here.
     */
    private void onResetClick() {
        // 记圈
        record();

        // 未运行时通知重置
        boolean running = toggleButton.getSel();
        if( !running ) {

            if( this.listener != null ) {
                listener.onStatusChanged( this, Status.Reset);
            }
        }
    }



    /***********************************************************************************/
    // 设置圈速列表
    public void setList( List<Lap> list  ) {
        // Points both adapters at the given list. The laps field is not replaced, so addLap and
        // clearLaps still change laps.
        adr1.setItems(list);
        adr2.setItems(list);
    }

    // 启动/停止计时
    public void setRunning( boolean on ) {
        // This selection is the running flag that getTimeOnOff reads.
        toggleButton.setSel( on );

        if( on ) {
            // While running, the reset button shows the count images and records laps when
            // pressed.
            resetButton.setImages(R.mipmap.watch_count, R.mipmap.watch_count_pre);
        } else {
            resetButton.setImages(R.mipmap.watch_reset, R.mipmap.watch_reset_pre);
        }

        if( on ) {
            startTimer();
        } else {
            stopTimer();
            // Redraws once the thread has been joined, since the last posted redraw may show an
            // earlier time.
            showTime( elapsedTms );  // 显示时间
        }
    }

    // 设置面板可见性
    public void setPanelVisible( boolean vis ) {
        setVisibility( vis ? View.VISIBLE : View.GONE );
    }



    // 设置录制状态
    public void setRecState( boolean on ) {
        // Recording disables manual toggling. Starting a recording resets laps and time and then
        // runs. Ending it stops the timer and reports Reset, but keeps the laps and the time.
        recording = on;
        toggleButton.setEnable( !recording );

        // 运行初始化
        if( recording ) {
            resetState();
            setRunning( true );
        } else {
            setRunning( false );
            if( this.listener != null ) {
                listener.onStatusChanged( this, Status.Reset);
            }
        }
    }


    // 设置列表单元高度
    public void setItemHeight( float height) {
        adr1.setItemHeight(height);
        adr2.setItemHeight(height);
    }


    // 设置标签内容
    public void resetLabels() {
        // Restores two header texts; ptsLabel and avgSpeedLabel are left as they are.
        distanceLabel.setText( R.string.timeView_distance );
        maxSpeedLabel.setText( R.string.timeView_maxspeed );
    }


    // 设置计时模式
    public void setTimeMode( int mode	) {
        this.mode = mode;

        String txt = null;

        switch ( this.mode ) {
            case 0:
                txt = context.getString(R.string.wds_SetWatchManual);
                break;

            case 1:
                txt = context.getString(R.string.wds_SetWatchSemiAuto);
                break;

            case 2:
                txt = context.getString(R.string.wds_SetWatchFullAuto);
                break;
        }

        modeLabel.setText(txt);
        // A mode outside 0 to 2 leaves txt null, which TextUtils.isEmpty treats as empty, so the
        // label is hidden.
        modeLabel.setVisibility(TextUtils.isEmpty(txt) ? GONE : VISIBLE);
        // Every mode change stops the stopwatch and clears it.
        resetState();
    }


    public  void  setTimeOnOff( boolean onOff ) {   // 时间启动暂停控制函数
        if( recording ) return;

        // Mode 0 ignores the signal, mode 1 can only start the timer, and mode 2 follows it both
        // ways. Any other value ignores it.
        switch ( mode ) {
            case 0: // 手动模式
                break;

            case 1: // 半自动
                if( onOff ) {
                    setRunning( (onOff == true) );
                }
                break;

            case 2: // 全自动
                setRunning( onOff );
                break;
        }
        Logger.debug(TAG, "setTimeOnOff mTimeMode: %d  sel:%d", mode, onOff ? 1 : 0);
    }



    // 实时数据刷新（距离、速度）
    public  void    setTheme( ThemeState sty ) {
        // A null update is ignored, so state keeps the last data received.
        if( sty == null ) return;

        this.state = sty;

        // Top speeds are tracked only once elapsedTms is above 0. Readings taken after a reset and
        // before the first tick do not count, while readings taken while paused with time on the
        // clock still do.
        if( elapsedTms > 0 ) {
            double val  = sty.speed;
            if( val > lapMaxSpeed ) lapMaxSpeed = val;
            if( val > maxSp  ) maxSp  = val;
        }

        onThemeChanged();
    }



    // 更新列表
    public void refreshLists() {
        adr1.notifyDataSetChanged();
        adr2.notifyDataSetChanged();
    }






    /***********************************************************************************/
    // 1. 适配器类 - 负责数据绑定和视图创建
    public static class LapAdapter extends RecyclerView.Adapter<LapAdapter.LapViewHolder> {
        private static final String TAG = "TmeApt";

        private Context context = null;
        private List<Lap> items = null;

        /**
         * Row height in px, cut to an int by setItemHeight. mIdn stays 0 unless setSpacing is
         * called, and mColNum has no setter, so it stays 1.
         */
        private int mItemHgh = 60;
        private int mode     = 0;
        private int mIdn     = 0;
        private int mColNum  = 1;


        public LapAdapter(Context ct, List<Lap> items, int mode ) {
            this.context    = ct;
            this.mode       = mode;
            setItems(items);
        }




        /******************************************************************************************/
        public int getColumns() { return mColNum; }
        public int getSpacing() { return mIdn; }

        // 获取指定位置的项目
        public Lap getItem(int position) {
            // Returns null for a null list or an out-of-range position.
            return ( items != null && position >= 0 && position < items.size() ) ? items.get(position) : null;
        }

        @Override
        public void onBindViewHolder(@NonNull LapViewHolder holder, int position) {
            // Out-of-range positions bind nothing and leave the row as it was.
            if (position >= 0 && position < items.size()) {
                final Lap it = getItem(position);

                // Adapter mode 0 selects the left-panel layout; the last argument is always false
                // here.
                holder.bind( it, position, items.size(), mode == 0, false );
            }
        }

        @NonNull
        @Override
        public LapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Column width is the parent width minus spacing, divided by the column count. With
            // the defaults 0 and 1, a list 201 px wide gives rows 201 px wide.
            float x         = parent.getWidth();
            float idn       = mIdn;
            float y         = parent.getHeight();
            int   col       = Math.max( 1, mColNum );
            float vw_width  = ( x - idn * col ) / col ;

            // 创建根布局
            FrameLayout rootView = ViewFactory.createFrame(context, null, Color.TRANSPARENT);
            return new LapViewHolder(context, rootView, vw_width, mItemHgh, mode == 0 );
        }



        /** 设置间隔 px 值 */
        public void setSpacing( int idn  ) { mIdn = idn; } // 设置单元之间的距离

        // 设置行高 (px)
        public void setItemHeight(float hgh) {
            mItemHgh = (int) hgh;
            notifyDataSetChanged();
        }

        /**
         * Keeps the list by reference, so later changes to it show after a notify.
         */
        public void setItems(List<Lap> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }



        /***********************************************************************************/
        /** 视图持有者类 - 负责视图创建和初始化 **/
        public static class LapViewHolder extends RecyclerView.ViewHolder {
            private Context context = null;

            private TextView timeText;
            private TextView distText;
            private TextView speedText;
            private View    divider;
            private ViewGroup rowLayout;


            public LapViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            /**
             * Row number 1 gets 0xff009944, other even numbers get white, and odd numbers get
             * 0xffe60012. bind passes count minus position, so the color follows the lap's number
             * and stays with the lap as new laps are added above it.
             */
            public  int rowColor( int row ) {
                if ( row == 1 ) {
                    return 0xff009944;
                }
                return ( row % 2 == 0 ) ?
                        0xffffffff :
                        0xffe60012;
            }


            /**
             * Lap numbers count down the list, so position 0, the newest lap, gets count. With 3
             * laps the rows read 3, 2, 1, and the first lap recorded sits at the bottom. Both
             * panels use the same numbering, so their rows line up.
             */
            public void bind(Lap lap, int position, int count, boolean isLeftPanel, boolean isDtm) {
                int index = count - position;

                if( isLeftPanel ) {
                    // 第一列  序号和时间
                    timeText.setText("" + index);
                    distText.setText(lap.getDurationText());

                    // 第二列  距离
                    speedText.setText(lap.getDistanceText( context ) );
                } else {
                    // 第一列  平均速度
                    timeText.setText(lap.getAvgSpeedText(context));
                    // 第二列  最大速度
                    speedText.setText(lap.getMaxSpeedText( context ) );
                }


                // 设置行文字交替色
                int color = rowColor(index);
                timeText.setTextColor(color);
                distText.setTextColor(color);
                speedText.setTextColor(color);

                // Only left-panel rows show the divider.
                divider.setVisibility(isLeftPanel ? VISIBLE : GONE);
            }





            /***********************************************************************************/
            public LapViewHolder(Context context, FrameLayout rootView, float colWid, float itemSize, boolean isLeftPanel) {
                // Builds one row at a fixed size of colWid by itemSize px. In the left panel,
                // timeText, distText and speedText all span the full width and are kept apart by
                // padding. In the right panel, timeText takes the left half, speedText the right
                // half, and distText is hidden. For example, itemSize 42 gives pad 14 and text
                // 16.8 px high, with the divider 1 px high on the bottom edge.
                super(rootView);

                this.context = context;

                // 创建时间文本
                timeText        = ViewFactory.createTextView(context, rootView, null, Color.BLACK, ( isLeftPanel ) ? Color.WHITE : Color.TRANSPARENT, null );
                // 创建距离文本
                distText        = ViewFactory.createTextView(context, rootView, null, Color.BLACK, Color.TRANSPARENT, null );
                // 创建速度文本
                speedText       = ViewFactory.createTextView(context, rootView, null, 0xff999999, ( isLeftPanel ) ? 1 : 0, null );
                // 创建分隔线
                divider         = ViewFactory.createFrame(context, rootView, 0xff999999);


                // 布局
                float pad = itemSize / 3;

                // 设置单元大小
                ViewStyleUtils.setViewSize(colWid, itemSize, rootView);

                // 第一列
                if( isLeftPanel ) {
                    ViewFactory.setFrame( 0, 0, ( isLeftPanel ) ? colWid : colWid / 2, itemSize, timeText);
                    ViewFactory.setFrame( 0, 0, ( isLeftPanel ) ? colWid : colWid / 2, itemSize, distText);
                } else {
                    ViewFactory.setFrame( 0, 0, ( isLeftPanel ) ? colWid : colWid / 2, itemSize, timeText);
                    ViewFactory.setFrame( 0, 0, ( isLeftPanel ) ? colWid : colWid / 2, itemSize, distText);
                }
                distText.setVisibility(isLeftPanel ? View.VISIBLE : View.GONE);
                distText.setPadding( 0, 0, (int) ( itemSize * 0.5f ), 0);

                // 第二列
                ViewFactory.setFrame( ( isLeftPanel ) ? 0 : colWid / 2, 0, ( isLeftPanel ) ? colWid : colWid / 2, itemSize, speedText);

                // 分隔线
                ViewFactory.setFrame(pad, itemSize - 1, colWid - 2*pad, 1, divider);


                // 文字大小
                float ts = itemSize * 0.4f;
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                distText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

                // 文字位置
                timeText.setPadding((int) pad, 0, 0, 0);
                speedText.setPadding(0, 0, (int) pad, 0);


                // 根布局
                rowLayout       = rootView;

                // Lets code that holds only the row view get back to its holder.
                itemView.setTag(this);
            }


        }

    }





    /**
     * One recorded lap. start and duration are in ms of running time, distance and maxDst use the
     * same units as the readings, and maxSpeed is the top speed seen during the lap.
     */
    public static class Lap implements Comparable<Lap> {
        public long start = 0;
        public long duration = 0;
        public double distance = 0; // 路径
        public double maxSpeed = 0;
        public double maxDst = 0;
        public boolean isOk = false;

        public double spDst = 0;


        @Override
        public int compareTo(Lap other) {
            // The order is reversed: a larger start sorts first, so Collections.sort puts the
            // newest lap at index 0.
            return (int) (other.start - start);
        }

        /** 构造函数 **/
        public Lap(long start, long end,  double spDst, double edDst, double maxDst, double maxSpeed, boolean isOk ) {
            this.start      = start;
            // The absolute value keeps duration non-negative, whatever order the bounds come in;
            // distance below is handled the same way.
            this.duration   = Math.abs( end - start );
            this.maxDst     = maxDst;
            this.maxSpeed   = maxSpeed;
            this.isOk       = isOk;

            this.spDst      = spDst;
            this.distance   = Math.abs( edDst - spDst );
        }


        public boolean isSpeedWithinLimit() {
            // Same formula as getAvgSp: km per second times 3600 gives km/h. A lap of zero duration
            // counts as speed 0, so it always passes when maxSpeed is 0 or more.
            double speed = (duration == 0) ? 0 : ( distance * 3600 / ( duration / 1000.0 ) );
            // For example, 0.5 over 60000 ms gives 30, so the lap passes when maxSpeed is at least
            // 30.
            return speed <= maxSpeed;
        }

        public double getAvgSpeedValue(@NonNull Context context) {
            if (duration == 0) return 0;
            double speed = distance * 3600 / ( duration / 1000.0 );
            // The unit choice is read from lxSetUpWds on each call, so after a unit change the
            // text follows on the next bind.
            return ( lxSetUpWds.isKmhUnit()) ?  ViewStyleUtils.toMetricSpeed(speed) : ViewStyleUtils.toImperialSpeed(speed) ;
        }

        public double getDistanceValue(@NonNull Context context) {
            return ( lxSetUpWds.isKmhUnit() ) ? ViewStyleUtils.toMetricDistance(  distance ) :  ViewStyleUtils.toImperialDistance(  distance ) ;
        }

        public double getMaxDistValue(@NonNull Context context) {
            return ( lxSetUpWds.isKmhUnit() ) ? ViewStyleUtils.toMetricDistance( maxDst  ) :  ViewStyleUtils.toImperialDistance( maxDst  ) ;
        }

        public double getMaxSpeedValue(@NonNull Context context) {
            return ( lxSetUpWds.isKmhUnit()) ?  ViewStyleUtils.toMetricSpeed( maxSpeed) : ViewStyleUtils.toImperialSpeed( maxSpeed) ;
        }


        /**************************************************************************************/
        // 获取平均速度文本描述
        public String getAvgSpeedText(@NonNull Context context) {
            // Shows dashes with the unit when the lap is invalid or its average exceeds its top
            // speed; otherwise the value is rounded to a whole number.
            return ( isOk && isSpeedWithinLimit()) ? String.format(Locale.ENGLISH, "%.0f%s", getAvgSpeedValue(context), lxSetUpWds.getSpeedUnit()) : "--" + lxSetUpWds.getSpeedUnit();
        }

        // 获取最大速度文本描述
        public String getMaxSpeedText(@NonNull Context context) {
            return ( isOk ) ? String.format(Locale.ENGLISH, "%.0f%s", getMaxSpeedValue(context), lxSetUpWds.getSpeedUnit()) : "--" + lxSetUpWds.getSpeedUnit();
        }

        // 获取里程文本描述
        public String getDistanceText(@NonNull Context context) {
            // Distances keep two decimals; an invalid lap shows dashes.
            return ( isOk ) ? String.format(Locale.ENGLISH, "%.2f%s", getDistanceValue(context), lxSetUpWds.getDistanceUnit()) : "--" + lxSetUpWds.getDistanceUnit();
        }

        // 获取最大距离文本
        public String getMaxDistText(@NonNull Context context) {
            return ( isOk ) ? String.format(Locale.ENGLISH, "%.2f%s", getMaxDistValue(context), lxSetUpWds.getDistanceUnit()) : "--" + lxSetUpWds.getDistanceUnit();
        }

        // 获取持续时间文本
        public String getDurationText() {
            // Same split as showTime; for example, 15000 gives 00:15.00.
            long minutes = duration / 60 / 1000;
            long seconds = duration / 1000 % 60;
            long centis = duration / 10 % 100;
            return String.format(Locale.ENGLISH, "%02d:%02d.%02d", minutes, seconds, centis);
        }

        @Override
        public String toString() {
            return "TmeIt{" + "durTms=" + duration + ", durDisten=" + distance + ", maxSpeed=" + maxSpeed + '}';
        }

    }




    // lxTimeView内部状态常量定义
    public enum Status {
        /**
         * Reset is sent when the reset button is pressed while stopped, or when recording ends.
         * AvgSpErr is sent when an added lap fails isSpeedWithinLimit.
         */
        Reset,
        AvgSpErr
    }


    // 状态回调
    public interface StatusListener
    {
        /**
         * Called on the thread that caused the change: the click handler, addLap's caller or
         * setRecState's caller.
         */
        void onStatusChanged(lxTimeView view, Status status);
    }





    /***********************************************************************************/
    // 必要的构造函数
    public lxTimeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Each constructor builds the children; the view stays hidden and unsized until
        // setPanelVisible and setLayoutParams are called.
        super(context, attrs);
        initViews(context);
    }

    public lxTimeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public lxTimeView(@NonNull Context context) {
        super(context);
        initViews(context);
    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        float wx = params.width;
        float hy = params.height;
        // Negative sizes, such as MATCH_PARENT or WRAP_CONTENT, give no pixels to lay out, so
        // layout waits for a call with real sizes.
        if( wx < 0 || hy < 0 ) return;


        // 全局设置
        float size = Math.min( wx, hy ) * 0.09407338f;   // 按钮边长
        // Every size scales from size, the button side. For example, 1000 by 600 px gives size
        // about 56.4, margin mSMl 11.3, timer height rcus 70.6, timer width insWx about 492 and
        // inner height inHyS about 487.
        float mSMl = size / 5;
        float rcus  = 1.25f * size;
        float insWx = wx - size * 9;
        float inHyS = hy - size * 2; // 减去上下间隙
        float inDit = 0.30786517f * inHyS;
        float grpIt = 0.4f * size;
        float grpWd = 4.0f * grpIt;



        // 几何信息
        mItemSize = size;
        // mItemSize and mItemWid keep the geometry worked out here.
        mItemWid  = rcus * 0.45f;



        // 时间标签
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rcus * 0.80f);
        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, grpIt * 0.60f);

        // The timer is centered across the top, with the mode label centered just below it.
        ViewFactory.setFrame((wx - insWx) / 2       , 0                     , insWx, rcus           , timerText);
        ViewFactory.setFrame((wx - grpWd) / 2          , rcus                  , grpWd, grpIt          , modeLabel);


        // 图标按钮
        float cehyY = 0.07865169f * inHyS + size;

        // The two buttons sit symmetrically about the center, inDit px to either side; with inHyS
        // 487 that is about 150.
        ViewFactory.setFrame( wx/2 - inDit - size        , cehyY                 , size, size            , resetButton);
        ViewFactory.setFrame( wx/2 + inDit               , cehyY                 , size, size            , toggleButton);
        ViewStyleUtils.setRoundBackground( 0xff626262 , 0, 0, grpIt * 0.5f, modeLabel);



        // 标签
        float lbHy = size * 0.7f;
        // The panels start below the timer, the button row and two margins.
        float lbTp = rcus + size + mSMl * 2 + size * 0.06f;
        ptsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbHy * 0.6f);
        avgSpeedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbHy * 0.6f);
        distanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbHy * 0.6f);
        maxSpeedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbHy * 0.6f);

        // panelW is each side panel's width, about 201 for wx 1000. listH is the height of the
        // list below the panel's header.
        float panelW = wx * 0.2010582f;
        float listH = inHyS * 0.60674155f;

        // 单元
        setItemHeight( size * 0.75f );


        // The left panel sits at the left margin and the right panel mirrors it at the right
        // margin. Each holds a header row lbHy high with the list below it.
        ViewFactory.setFrame( mSMl         , lbTp                  , panelW, lbHy + listH   , pnl1);
        ViewFactory.setFrame( wx - panelW - mSMl , lbTp           , panelW, lbHy + listH   , pnl2);
        ViewStyleUtils.setRoundBackground( 0x40000000 ,0  , 0, lbHy * 0.25f, pnl1);
        ViewStyleUtils.setRoundBackground( 0x40000000 ,0  , 0, lbHy * 0.25f, pnl2);


        // ptsLabel and distanceLabel share the whole left header and are kept apart by padding;
        // the right header is split in half for its two labels.
        ViewFactory.setFrame( 0                        , 0                     , panelW,  lbHy        , ptsLabel);
        ViewFactory.setFrame( 0                        , 0                     , panelW,  lbHy        , distanceLabel);

        float rdpt = panelW / 2;
        ViewFactory.setFrame( 0                        , 0                     , rdpt, lbHy        , avgSpeedLabel);
        ViewFactory.setFrame( rdpt                     , 0                     , rdpt, lbHy        , maxSpeedLabel);


        distanceLabel.setPadding(  0, 0, (int) (size * 0.8f * 0.25f), 0 );
        ptsLabel.setPadding(  0, 0, (int) (size * 0.8f * 0.5f), 0 );


        // Both lists sit just below their headers and fill the rest of the panel.
        ViewFactory.setFrame( 0                        , lbHy                  , panelW, listH      , lst1);
        ViewFactory.setFrame( 0                        , lbHy                  , panelW, listH      , lst2);


        // 首次刷新
        setRunning( toggleButton.getSel() );
    }


}
