/*
 * A stopwatch overlay built as a FrameLayout. A background thread adds elapsed milliseconds into
 * ptsTms and posts the formatted time to the UI thread about every 50 ms. The start button toggles
 * running. The reset button records a lap while running and otherwise tells the listener. Laps go
 * into one shared list sorted by descending time, which two adapters read: the left one shows row
 * number and time, the right one shows distance and max speed. Nothing is positioned until
 * setLayoutParams gets exact pixel sizes, and setRecord supplies the ThemeState that lap values
 * and the MAX text come from.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lxView.lxImg;
import com.mjx.blecar.R;
import com.elbelix.ThemeState;
import com.zenvirex.lxSetUpWds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.Logger;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * 计时视图
 * 功能：显示计时器、速度记录列表、支持手动/半自动/全自动计时模式
 */
public class lxTimeViewOld extends FrameLayout implements View.OnClickListener
{
    /**
     * Tag passed to the Logger.debug calls in onTimeButton and setTimeOnOff.
     */
    private static final String LOG_TAG = "lxBleListWds";

    // 常量
    public static final int DEFAULT_TINT = 0xC0FFFFFF;  //默认着色(白色半透明)
    // UI组件
    public Context context = null;
    //disp:显示
    private TextView timeText = null; //时间文本
    private TextView modeLabel = null; //模式标签

    private lxImg resetButton = null;//重置按钮
    private lxImg startButton = null;//开始/暂停按钮
    private TextView maxSpeedText = null; //最大速度文本
    private TextView distanceLabel = null; //距离标签
    private TextView maxSpeedLabel = null; //最大速度标签

    private ListView leftList = null; //左侧列表
    private TimeAdapter leftAdapter = null;
    /**
     * The only lap store both adapters read, so one addEntry shows in both columns; adds and
     * clears lock on it and then notify both adapters.
     */
    private final List<TimeRecord> entries = new ArrayList<>(); //记录列表

    private ViewGroup leftPanel = null; // 左侧面板
    private ViewGroup rightPanel = null; // 右侧面板

    private ListView rightList = null; // 右侧列表
    private TimeAdapter rightAdapter = null;

    public OnTimeListener listener = null;
    //布局参数
    private float unitSize = 0.0f;
    private float subSize = 0.0f;
    /**
     * Decides how setTimeOnOff reacts to outside start/stop signals; in mode 0 those signals are
     * ignored and only the buttons control the timer.
     */
    private int timeMode = 0; // 0-手动 1-半自动 2-全自动
    /**
     * Latest ThemeState given to setRecord; while it is null, laps store 0 values marked invalid
     * and the MAX text shows "--".
     */
    private ThemeState maxRecord = null;
    /**
     * Volatile because the timer thread writes it while the UI thread reads it for laps, getPtsTms
     * and the paused display.
     */
    private volatile long ptsTms = 0;//当前时间点(毫秒)
    /**
     * Wall-clock time of the last accumulation; each new thread resets it at start, so time spent
     * paused or detached is never added.
     */
    private long lastTick = 0;
    /**
     * Null whenever no thread is counting; startTimer and stopTimer use it to keep at most one
     * thread alive.
     */
    private TimerThread timerThread = null;

    /**
     * 计时器线程
     */
    public class TimerThread extends Thread
    {
        /**
         * Volatile so the flag set by stopTimer on another thread is seen by the loop.
         */
        public volatile boolean stopped = false;
        @Override
        public void run()
        {
            // Starting the reference from now means the first delta measures only time since this
            // start.
            lastTick = System.currentTimeMillis();
            long lastUpdateTime = 0;

            while (!stopped)
            {
                // 防止空转
                try
                {
                    // The short sleep keeps the loop from spinning; an interrupt from stopTimer
                    // lands here and ends the loop at once.
                    Thread.sleep(2);
                }
                catch (InterruptedException e)
                {
                    break;
                }

                long now = System.currentTimeMillis();
                // Adds the real elapsed time, not the nominal 2 ms, so oversleeping adds no drift:
                // a pass that wakes 7 ms later adds 7.
                ptsTms += (now - lastTick);  // 累加经过的毫秒数
                lastTick = now;

                // 每50ms以上更新一次 UI
                if (now - lastUpdateTime > 50)
                {
                    // lastUpdateTime starts at 0, so the first pass always posts; after that at
                    // most about 20 updates a second reach the UI.
                    lastUpdateTime = now;
                    // TextViews may only be touched on the UI thread; the runnable reads ptsTms
                    // when it runs, so it shows the newest value, not the one at posting.
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateTimeText(ptsTms);
                        }
                    });
                }
            }
        }
    }

    /**
     * 计时动作类型
     */
    public static enum TimeAction
    {
        /**
         * The only action sent; it fires when the reset button is pressed while stopped, and the
         * view does not clear itself at that point.
         */
        Reset; // 重置
    }

    /**
     * 计时事件监听器
     */
    public static interface OnTimeListener
    {
        /**
         * 动作回调
         */
        public void onAction(lxTimeViewOld view, TimeAction action);
    }

    /**
     * 计时记录数据
     */
    public static class TimeRecord implements Comparable<TimeRecord>
    {
        /**
         * Elapsed stopwatch time in milliseconds when the lap was taken.
         */
        public long timestamp = 0;//计时时间(毫秒)
        public double distance = 0; //距离
        public double maxSpeed = 0; //最大速度
        /**
         * When false, both format methods print "--" followed by the unit instead of a number.
         */
        public boolean valid = false;

        public TimeRecord(long timestamp, double distance, double maxSpeed, boolean valid)
        {
            this.timestamp = timestamp;
            this.distance = distance;
            this.maxSpeed = maxSpeed;
            this.valid = valid;
        }

        /**
         * Descending order: comparing 3000 against 5000 gives 5000 - 3000 = 2000, so the later lap
         * sorts first and appears at the top of the lists.
         */
        @Override
        public int compareTo(TimeRecord other)
        {
            // 按计时时间降序
            return (int) (other.timestamp - this.timestamp);
        }

        /**
         * 格式化距离显示
         */
        public String formatDistance(@NonNull Context context)
        {
            // Valid records print the unit-converted distance with two decimals, e.g. 1.236
            // becomes "1.24" before the unit.
            if (valid)
            {
                return String.format
                (
                    Locale.ENGLISH,
                    "%.2f%s",
                    getDistanceValue(context),
                    lxSetUpWds.getDistanceUnit()
                );
            }
            else return "--" + lxSetUpWds.getDistanceUnit();
        }

        /**
         * 格式化最大速度显示
         */
        public String formatMaxSpeed(@NonNull Context context)
        {
            // Same scheme with one decimal place, e.g. 42.35 prints as "42.4" (rounding follows
            // String.format).
            if (valid)
            {
                return String.format
                (
                    Locale.ENGLISH,
                    "%.1f%s",
                    getMaxSpeedValue(context),
                    lxSetUpWds.getSpeedUnit()
                );
            }
            else return "--" + lxSetUpWds.getSpeedUnit();
        }

        /**
         * 格式化时间显示: 分:秒.厘秒
         */
        public String formatTime()
        {
            // Minutes are not wrapped at 60: 83456 ms gives 1 minute, 83 % 60 = 23 seconds and
            // 8345 % 100 = 45 centiseconds, so "01:23.45".
            long minutes = timestamp / 60000;
            long seconds = (timestamp / 1000) % 60;
            long centis = (timestamp / 10) % 100;
            return String.format(Locale.ENGLISH, "%02d:%02d.%02d", minutes, seconds, centis);
        }

        /**
         * 获取经根据当前设置转换后的距离值
         */
        public double getDistanceValue(@NonNull Context context)
        {
            // The unit setting is read on every call, so after the setting changes a refresh shows
            // laps converted the new way.
            boolean isKm = lxSetUpWds.isKmhUnit();
            return isKm ? ViewStyleUtils.toMetricDistance(distance) : ViewStyleUtils.toImperialDistance(distance);
        }

        /**
         * 获取根据当前设置转换后的最大速度值
         */
        public double getMaxSpeedValue(@NonNull Context context)
        {
            boolean isKm = lxSetUpWds.isKmhUnit();
            return isKm ? ViewStyleUtils.toMetricSpeed(maxSpeed) : ViewStyleUtils.toImperialSpeed(maxSpeed);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // The output leaves out the valid flag.
            builder.append("TmeIt{");
            builder.append("dts=");
            builder.append(timestamp);
            builder.append(", distance=");
            builder.append(distance);
            builder.append(", maxSpeed=");
            builder.append(maxSpeed);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * 时间记录适配器 - 用于显示计次/时间和距离/最大速度的列表
     */
    public static class TimeAdapter extends BaseAdapter
    {
        private static final String TAG = "TmeApt";

        private Context context = null;
        private LayoutInflater inflater = null;
        /**
         * Holds the caller's list reference rather than a copy, so changes made by the owner show
         * up after the next notifyDataSetChanged.
         */
        private List<TimeRecord> items = null; //数据源
        /**
         * Row height used when a row view is first built; it stays 60 until setItemHeight is
         * called.
         */
        private int itemHeightPx = 60;//单行高度（像素）
        //模式：0-序号/时间 1-距离/最大速度
        private int mode = 0;

        /**
         * setItems is called last because it notifies, which needs the inflater and mode already
         * set.
         */
        public TimeAdapter(Context context, List<TimeRecord> items, int mode)
        {
            this.context = context;
            this.mode = mode;
            this.inflater = LayoutInflater.from(context);
            setItems(items);
        }

        /**
         * 根据序号返回行颜色
         */
        public int rowColor(int pos)
        {
            // Takes the row number counted from the bottom, not the position: with 4 laps, top to
            // bottom gives 4 white, 3 red, 2 white and 1 (the earliest lap) green.
            if (pos == 1) return 0xFF009944; //第1条记录特殊颜色
            else if (pos % 2 == 0) return 0xFFFFFFFF;
            return 0xFFE60012;
        }

        /**
         * 设置行高并刷新列表
         */
        public void setItemHeight(float h)
        {
            // Fractions are truncated, so 45.16 becomes 45 px.
            itemHeightPx = (int) h;
            notifyDataSetChanged();
        }

        /**
         * 更新数据源, 并刷新
         */
        public void setItems(List<TimeRecord> l)
        {
            items = l;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // A null source counts as an empty list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range or null sources give null, and getView then leaves the row text as it
            // was while still setting its colour.
            if (items != null) if (position >= 0 && position < items.size())
                return items.get(position);

            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Mode 0 shows row number and time with both texts spanning the full row and a divider
            // drawn; mode 1 gives distance and max speed one half of the row each, with no
            // divider.
            boolean split = (mode == 0);

            ViewHolder holder;
            // 创建或复用ViewHolder
            if (view == null)
            {
                // Row geometry is computed only here, when a row is first created, from the
                // parent's current width and itemHeightPx.
                FrameLayout root = new FrameLayout(context);
                view = root;

                holder = new ViewHolder();
                holder.leftText = ViewFactory.createTextView(context, root, null, 0xFF000000, split ? -1 : 0, null);
                holder.rightText = ViewFactory.createTextView(context, root, null, 0xFF999999, split ? 1 : 0, null);
                holder.divider = ViewFactory.createFrame(context, root, 0xFF999999);

                // 布局文本
                final float W = parent.getWidth();
                final float H = itemHeightPx;
                // Integer division before the float conversion: a 45 px row gives M = 15, so
                // padding is 15 and the divider runs from x = 15 with width W - 30.
                final float M = itemHeightPx / 3; // 整数除法
                final float M2 = M * 2;
                final float hfW = W / 2;

                ViewStyleUtils.setViewSize(W, H, view);
                ViewFactory.setFrame(0, 0, split ? W : hfW, H, holder.leftText);
                ViewFactory.setFrame(split ? 0 : hfW, 0, split ? W : hfW, H, holder.rightText);

                // A 1 px line on the row's last pixel, inset by M on both sides.
                ViewFactory.setFrame(M, H - 1, W - M2, 1, holder.divider);

                // Text is 40% of the row height, e.g. 18 px for a 45 px row.
                holder.leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, H * 0.4f);
                holder.rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, H * 0.4f);

                holder.leftText.setPadding((int) M, 0, (int) M, 0);
                holder.rightText.setPadding((int) M, 0, (int) M, 0);

                // The holder is stored on the root so recycled rows skip the build step.
                root.setTag(holder);
            }

            // 复用时从Tag获取ViewHolder
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            //从上往下：序号从大到小
            final int ROW = getCount() - position;
            // Rows count down from the top: with 3 laps, positions 0, 1 and 2 show 3, 2 and 1.
            Object item = getItem(position);
            if (item instanceof TimeRecord)
            {
                TimeRecord rcd = (TimeRecord) item;
                if (split)
                {
                    holder.leftText.setText("" + ROW);
                    holder.rightText.setText(rcd.formatTime());
                }
                else
                {
                    holder.leftText.setText(rcd.formatDistance(context));
                    holder.rightText.setText(rcd.formatMaxSpeed(context));
                }
            }

            // Colour is applied on every bind, because a recycled row may carry a colour from
            // another position.
            int color = rowColor(ROW);
            holder.leftText.setTextColor(color);
            holder.rightText.setTextColor(color);

            // Visibility is set on every bind, in step with the mode's layout choice.
            holder.divider.setVisibility(split ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * ViewHolder 持有列表项的子视图
         */
        public static class ViewHolder
        {
            private TextView leftText;
            private TextView rightText;
            private View divider;
        }
    }

    /**
     * All three constructors run the same init after the superclass is set up.
     */
    public lxTimeViewOld(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    public lxTimeViewOld(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public lxTimeViewOld(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 创建列表视图
     */
    private ListView createList(ViewGroup parent, TimeAdapter adapter)
    {
        // Uses the context field, so init must assign it before the first createList call.
        ListView list = new ListView(context);
        parent.addView(list);

        list.setAdapter(adapter);
        // Zero divider height removes the ListView's own separators; rows draw their own line
        // instead.
        list.setDividerHeight(0);
        list.setBackgroundColor(Color.TRANSPARENT);
        return list;
    }

    // 初始化
    private void init(@NonNull Context context)
    {
        // Saved first because createList and setTimeMode read the field.
        this.context = context;
        entries.clear();
        //=== 完整布局结构 ===
        // 时间显示区域
        timeText = ViewFactory.createTextView(this.context, this, "00:00.00", 0xFFFFFFFF, 0, null);
        // This starting text is replaced when setTimeMode runs at the end of init.
        modeLabel = ViewFactory.createTextView(this.context, this, this.context.getString(R.string.wds_SetWatchSemiAuto), 0xFFFFFFFF, 0, null);
        // 控制按钮
        resetButton = ViewFactory.createImgBtn(this.context, this, false, R.mipmap.watch_reset, R.mipmap.watch_reset_pre, true, this);
        // 开始/暂停按钮
        startButton = ViewFactory.createImgBtn(this.context, this, false, R.mipmap.watch_start, R.mipmap.watch_pause, true, this);
        // 左侧面板（最大速度)
        leftPanel = ViewFactory.createFrame(this.context, this, 0x80000000);
        // Placeholder until updateMaxText, a few steps later, writes the text in the current speed
        // unit.
        maxSpeedText = ViewFactory.createTextView(this.context, leftPanel, "MAX 0km/h", 0xFF00FF00, 0, null);
        // 左侧列表（计次/时间)
        leftAdapter = new TimeAdapter(this.context, entries, 0);
        // Both adapters are handed the same entries list, with modes 0 and 1.
        leftList = createList(leftPanel, leftAdapter);
        // 右侧面板（距离/最大速度)
        rightPanel = ViewFactory.createFrame(this.context, this, 0x80000000);

        // 距离标签
        distanceLabel = ViewFactory.createTextView(this.context, rightPanel, this.context.getString(R.string.timeView_distance), 0xFFFFFFFF, 0, null);

        // 最大速度标签
        maxSpeedLabel = ViewFactory.createTextView(this.context, rightPanel, this.context.getString(R.string.timeView_maxspeed), 0xFFFFFFFF, 0, null);
        // 右侧列表（记录详情)
        rightAdapter = new TimeAdapter(this.context, entries, 1); // 模式1: 距离/最大速度
        rightList = createList(rightPanel, rightAdapter);
        // Must come after every view and adapter exists, since it sets the label and calls reset,
        // which touches the buttons, lists and time text; this leaves manual mode, stopped, at
        // zero.
        setTimeMode(timeMode);
        updateMaxText();
        // Starts hidden; setShown(true) makes it visible.
        setVisibility(GONE); // 默认隐藏
        //=== 初始化数据 ===
        reset();
    }

    /**
     * 设置布局参数
     * @param params 布局参数
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        // Params are stored even when the sizes are negative; only the geometry below is skipped.
        super.setLayoutParams(params);

        final float W = params.width;
        final float H = params.height;

        // MATCH_PARENT and WRAP_CONTENT are negative, so everything below needs exact pixel sizes.
        if (W < 0 || H < 0) return;

        // 单位尺寸
        final float U = H * 0.09407338f;
        // 时间文本高度
        final float TW = U * 1.25f;
        // 时间文本宽度
        final float timeW = W - U * 9;

        // 单位高*2
        final float U2 = U * 2;

        // Worked example for W = 1600 and H = 600: U ≈ 56.44, TW ≈ 70.56, timeW ≈ 1092, DS ≈
        // 487.11, gap ≈ 149.97.
        final float DS = H - U2;
        //1/5单位高
        final float fifthU = U / 5;

        //0.4单位高
        final float DU = U * 0.4f;

        //模式标签宽度
        final float DUS = DU * 4;

        //按钮水平间距
        final float gap = DS * 0.30786517f;


        // unitSize and subSize are only stored here.
        unitSize = U;
        subSize = TW * 0.45f;
        //= 时间文本 =

        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TW * 0.8f);
        // With the example sizes, the time text is 1092 px wide at x ≈ 254, with text about 56.4
        // px tall.
        ViewFactory.setFrame((W - timeW) / 2, 0, timeW, TW, timeText);// 上方居中

        //= 模式标签 =
        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DU * 0.6f);
        // The mode label is centred just under the time text, 1.6 U wide and 0.4 U tall.
        ViewFactory.setFrame((W - DUS) / 2, TW, DUS, DU, modeLabel);// 时间文本下方
        // A corner radius of half the height gives pill-shaped ends.
        ViewStyleUtils.setRoundBackground(0xFF626262, 0, 0, DU * 0.5f, modeLabel);
        // = 控制按钮 =
        float size = U;
        // With the example sizes the buttons sit at y ≈ 38.31 + 56.44 ≈ 94.76.
        float buttonY = DS * 0.07865169f + U;
        // The two buttons mirror each other about the centre: reset ends gap px left of centre and
        // start begins gap px right of it.
        ViewFactory.setFrame(W / 2 - gap - size, buttonY, size, size, resetButton);// 居中偏左
        ViewFactory.setFrame(W / 2 + gap, buttonY, size, size, startButton);// 居中偏右

        //= 左右面板 =
        final float PW = W * 0.2010582f; // 面板宽度
        // With the example sizes, panels are about 321.7 px wide with lists about 295.5 px tall.
        final float LH = DS * 0.60674155f; // 列表高度
        final float MX = fifthU; // 左右边距
        // Panel top is below the time text, the button row and some spacing; with the example
        // sizes it is about 152.96.
        final float PY = TW + U + fifthU * 2 + U * 0.06f; // 面板顶部
        final float HD = U * 0.7f; /// 面板标题高

        maxSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, HD * 0.7f);
        distanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, HD * 0.5f);
        maxSpeedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, HD * 0.5f);
        // Row height is 0.8 U, e.g. about 45 px; rows already built keep the geometry they were
        // created with.
        setItemH(U * 0.8f); //行高=0.8单位高

        ViewFactory.setFrame(MX, PY, PW, LH + HD, leftPanel);
        // The right panel mirrors the left, MX from the right edge.
        ViewFactory.setFrame(W - (PW + MX), PY, PW, LH + HD, rightPanel);

        ViewStyleUtils.setRoundBackground(0x40000000, 0, 0, 0.25f * HD, leftPanel);
        ViewStyleUtils.setRoundBackground(0x40000000, 0, 0, 0.25f * HD, rightPanel);

        // The left header spans the full panel; the right header is split into two halves above
        // the distance and max-speed columns.
        final float PWHF = PW / 2;
        // 面板标题
        ViewFactory.setFrame(0, 0, PW, HD, maxSpeedText); // 最大速度文本
        ViewFactory.setFrame(0, 0, PWHF, HD, distanceLabel); // 距离标签
        ViewFactory.setFrame(PWHF, 0, PWHF, HD, maxSpeedLabel); // 最大速度标签

        // 列表视图
        ViewFactory.setFrame(0, HD, PW, LH, leftList);
        // Both lists fill the panel below the header row.
        ViewFactory.setFrame(0, HD, PW, LH, rightList);

        // 同步计时状态
        setTimerRunning(startButton.getSel());
    }

    //=== 用户交互 ===

    /**
     * 复位按钮点击：计时中则计次，否则触发Reset
     */
    private void onTimeButton()
    {
        // The start button's selected state means running: a press then records a lap at the
        // current time, otherwise it passes Reset to the listener.
        if (startButton.getSel()) //计时中: 计次
        {
            Logger.debug(LOG_TAG, "onTimeBtn: 计次  distn:%.2f", maxRecord != null ? maxRecord.maxDistance : 0.0);
            // Without a record, the lap stores 0 for distance and speed and is marked invalid, so
            // it shows "--".
            addEntry(ptsTms, maxRecord != null ? maxRecord.maxDistance : 0, maxRecord != null ? maxRecord.maxSpeed : 0, maxRecord != null && maxRecord.valid);
        }
        else
        {
            // With no listener, pressing reset while stopped does nothing.
            if (listener != null) listener.onAction(this, TimeAction.Reset);
        }
    }

    /**
     * 开始/暂停计时
     */
    private void setTimerRunning(boolean starts)
    {
        // The button's selected state is the only running flag; getTimeOnOff, onAttachedToWindow
        // and setLayoutParams all read it.
        startButton.setSel(starts);

        // While running, the reset button shows the lap images.
        if (starts) resetButton.setImages(R.mipmap.watch_count, R.mipmap.watch_count_pre);
        else resetButton.setImages(R.mipmap.watch_reset, R.mipmap.watch_reset_pre);

        if (starts)
        {
            startTimer();//开始计时
        }
        else
        {
            stopTimer();
            // stopTimer has joined the thread, so ptsTms is final and the paused display shows the
            // exact stop time rather than the last throttled update.
            updateTimeText(ptsTms);// 暂停时更新一次显示
        }
    }

    // 启动计时线程
    private void startTimer()
    {
        // The guard stops a second thread from also adding time, which would double the count.
        if (timerThread == null)
        {
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    // 停止计时线程
    private void stopTimer()
    {
        if (timerThread != null)
        {
            // Setting the flag and interrupting the thread ends it; the join waits for its last
            // pass, so no time is added after this returns.
            timerThread.stopped = true;
            timerThread.interrupt();
            try { timerThread.join(); } catch (InterruptedException ignored) { }
            timerThread = null;
        }
    }

    // A running stopwatch ticks only while the view is in a window.
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Resumes counting if the stopwatch was running when detached; the new thread resets
        // lastTick, so detached time is skipped.
        if (getTimeOnOff()) startTimer();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stopping before super ensures no thread keeps posting to a view that has left the
        // window.
        stopTimer();
        super.onDetachedFromWindow();
    }

    private void updateTimeText(long mills)
    {
        // The same arithmetic as TimeRecord.formatTime, e.g. 61005 ms shows "01:01.00".
        long minutes = mills / 60000;
        long seconds = (mills / 1000) % 60;
        long centis = (mills / 10) % 100;

        timeText.setText(String.format(Locale.ENGLISH, "%02d:%02d.%02d", minutes, seconds, centis));
    }

    /**
     * 添加计时记录
     *
     * @param ptsTms 时间（毫秒)
     * @param dst    距离
     * @param speed  最大速度
     */
    public void addEntry(long ptsTms, double dst, double speed, boolean vld)
    {
        // The list is re-sorted after each add, so the adapters always see descending time order.
        synchronized (entries)
        {
            entries.add(new TimeRecord(ptsTms, dst, speed, vld));
            Collections.sort(entries); // 按计时时间降序
        }
        notifyAdapters();
    }

    /**
     * 判断视图是否可见
     */
    public boolean isShownNow()
    {
        // INVISIBLE also returns false; only VISIBLE counts.
        return getVisibility() == VISIBLE;
    }

    /**
     * 获取最大距离
     */
    public double getMaxDst()
    {
        // Each getter below returns 0 until setRecord has supplied a record.
        return maxRecord != null ? maxRecord.maxDistance : 0;
    }

    /**
     * 获取最大速度
     */
    public double getMaxSp()
    {
        return maxRecord != null ? maxRecord.maxSpeed : 0;
    }

    /**
     * 获取当前时间(毫秒)
     */
    public long getPtsTms()
    {
        return ptsTms;
    }

    public boolean getTimeOnOff()
    {
        // Reports the start button's selected state, which is the running flag.
        return startButton.getSel();
    }

    /**
     * 获取总距离
     */
    public double getTolDst()
    {
        return maxRecord != null ? maxRecord.totalDistance : 0;
    }

    /**
     * 刷新UI
     */
    public void refresh()
    {
        notifyAdapters();
    }

    /**
     * 清除所有记录
     */
    public void clearEntries()
    {
        // The entries list is cleared in place, so both adapters keep referring to it.
        synchronized (entries)
        {
            entries.clear();
        }
        notifyAdapters();
    }

    /**
     * 重置计时器
     */
    public void reset()
    {
        // The thread is stopped before ptsTms is zeroed, so no late pass can add time after the
        // reset.
        setTimerRunning(false);//停止计时
        clearEntries();
        ptsTms = 0;
        updateTimeText(0);
    }

    /**
     * 设置visible/gone
     */
    public void setShown(boolean shown)
    {
        setVisibility(shown ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View view)
    {
        // The reset button either records a lap or requests a reset; the start button flips
        // between running and paused.
        if (view == resetButton) onTimeButton();
        else if (view == startButton) setTimerRunning(!startButton.getSel());
    }

    /**
     * 设置速度/距离数据
     */
    public void setRecord(ThemeState data)
    {
        // A null record is ignored, and the previous record stays in use.
        if (data == null) return;
        maxRecord = data;
        updateMaxText();
    }

    /**
     * 通知适配器刷新
     */
    public void notifyAdapters()
    {
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * 设置列表项高度
     *
     * @param d 高度（像素）
     */
    public void setItemH(float d)
    {
        leftAdapter.setItemHeight(d);
        rightAdapter.setItemHeight(d);
    }

    /**
     * 设置列表数据
     */
    public void setList(List<TimeRecord> lt)
    {
        // After this call the adapters show lt, and addEntry and clearEntries still change only
        // the internal entries list, which is no longer displayed.
        leftAdapter.setItems(lt);
        rightAdapter.setItems(lt);
    }

    /**
     * 设置时间类型（计时模式)
     *
     * @param type 0-手动 1-半自动 2-全自动
     */
    public void setTimeMode(int type)
    {
        // Values other than 0, 1 and 2 leave modeText null, which hides the label.
        timeMode = type;
        String modeText = null;
        switch (timeMode)
        {
            case 0: // 手动计时
                modeText = context.getString(R.string.wds_SetWatchManual);
                break;
            case 1: // 半自动计时
                modeText = context.getString(R.string.wds_SetWatchSemiAuto);
                break;
            case 2: // 全自动计时
                modeText = context.getString(R.string.wds_SetWatchFullAuto);
                break;
        }

        modeLabel.setText(modeText);
        modeLabel.setVisibility(TextUtils.isEmpty(modeText) ? GONE : VISIBLE);
        // Every mode change, even to the same mode, stops the timer and clears all laps.
        reset();
    }

    public void setTimeOnOff(boolean isOn)
    {
        // Semi-auto (1) only starts on a signal, and stopping is left to the button; full auto (2)
        // follows the signal both ways; manual and any other mode ignore it.
        switch (timeMode)
        {
            case 1: // 半自动：只自动开始
                if (isOn) setTimerRunning(true);
                break;
            case 2: // 全自动
                setTimerRunning(isOn);
                break;
        }
        Logger.debug(LOG_TAG, "setTimeOnOff mTimeMode: %d  sel:%d", timeMode, isOn ? 1 : 0);
    }

    /**
     * 重置标签文本
     */
    public void resetLabels()
    {
        // Puts back the default column titles from resources.
        distanceLabel.setText(R.string.timeView_distance);
        maxSpeedLabel.setText(R.string.timeView_maxspeed);
    }

    public void updateMaxText()
    {
        // Converted by the record itself; e.g. a valid 42.35 prints "MAX 42.4" plus the unit, and
        // a missing or invalid record prints "MAX --" plus the unit.
        String num = String.format(Locale.ENGLISH, "%.1f", maxRecord != null ? maxRecord.convertSpeed(maxRecord.maxSpeed) : 0);
        maxSpeedText.setText(String.format(Locale.ENGLISH, "MAX %s %s", maxRecord != null ? (maxRecord.valid ? num : "--") : "--", lxSetUpWds.getSpeedUnit()));
    }
}
