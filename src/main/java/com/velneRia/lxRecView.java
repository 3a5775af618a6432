/*
 * Shows one day's driving summary above a scrolling list of that day's trips, and turns taps into
 * callbacks. setDate copies a DayKey's date, recomputes the day totals through lxStatistics and
 * hands the key's records to RecordAdapter. setLayoutParams sizes every child from the height it
 * is given. Row taps and delete taps go from the adapter to adapterListener and then to the outer
 * RecViewListener, as do back-button taps and ListView item clicks. The view never drops a row by
 * itself: a row disappears only when removeRecord is called, and DayKey.removeRecord separately
 * drops a record from its day and calls the record's del method.
 */
package com.velneRia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lxPro.lxMjxCarPro.Record;
import com.lxPro.lxMjxCarPro.lxStatistics;
import com.lxView.lxImg;
import com.mjx.blecar.R;
import com.zenvirex.lxSetUpWds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.BitmapImageSpan;
import unnamed.Logger;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * Custom view for displaying the car running records of one day, supporting delete and open actions.
 * Displays the day's statistics and a summary list of recorded trips, and allows the user to click on a single entry.
 */

public class lxRecView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "lxRecView";

    public Context context = null;
    public lxImg backButton = null;
    public TextView regionText = null;
    public TextView odoText = null;
    public TextView timeText = null;
    public TextView maxSpeedText = null;
    /**
     * Created once in init and kept for the view's lifetime; setDate and removeRecord change its
     * contents rather than replacing it.
     */
    private RecordAdapter adapter = null;
    private ListView listView = null;
    /**
     * Receives back, delete and open events; every call site checks it for null, so while it is
     * unset those events are dropped.
     */
    public RecViewListener listener = null;

    /**
     * Pixel size of the location icon in the region line; it stays 40 until setLayoutParams sets
     * it to 1.4 times the base unit, so a date set before layout gets the smaller icon.
     */
    private float iconSize = 40;

    /**
     * Date currently shown; only setDate changes it, and it is passed to lxStatistics.dateInt
     * whenever the totals are recomputed.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    public lxRecView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxRecView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxRecView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // Initialize UI components (back button, statistics labels, and record list)
    private void init(@NonNull Context context) {
        this.context = context;

        // Back button
        backButton = ViewFactory.createImgBtn(
                this.context, this,
                false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel,
                this
        );

        // Statistics labels
        regionText = ViewFactory.createTextView(this.context, this, null, -1, Typeface.BOLD, null);
        odoText = ViewFactory.createTextView(this.context, this, null, -1, -1, null);
        timeText = ViewFactory.createTextView(this.context, this, null, -1, Typeface.NORMAL, null);
        maxSpeedText = ViewFactory.createTextView(this.context, this, null, -1, Typeface.BOLD, null);

        // ListView showing all records for the selected day
        listView = new ListView(this.context);
        addView(listView);
        // A click is forwarded only when the adapter returns a Record for that position; getItem
        // gives null outside the list, so such clicks are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Logger.debug(TAG, "onItemClick i: %d", i);
                Adapter adapter = parent.getAdapter();
                Object obj = adapter.getItem(i);
                if (obj instanceof Record) {
                    Record rec = (Record) obj;
                    Logger.debug(TAG, "onItemClick: %s", rec.toString());
                    if (listener != null) {
                        listener.onRecordClick(lxRecView.this, rec);
                    }
                }
            }
        });

        // Built with a null list so it starts empty; rows arrive later through setDate.
        adapter = new RecordAdapter(this.context, null, adapterListener);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.TRANSPARENT);

        // Fills the labels once at construction, before setDate has supplied a date.
        refreshStats();
    }

    // Recompute daily statistics for the selected date
    private void refreshStats() {
        // A new lxStatistics object is built on each call and loaded for the current date through
        // onCreate before any total is read.
        lxStatistics stats = new lxStatistics();
        stats.onCreate(context, lxStatistics.dateInt(year, month, day));
        long totalTms = stats.getTotalDayTms();
        double maxSpeed = stats.getMaxDaySpeed();
        double totalDist = stats.getTotalDayDist();
        // Distance and speed are converted to the user's unit and followed by its unit label; a
        // converted distance of 3.456 prints as ODO:3.46, while max speed is printed with no
        // decimals.
        setStyledText(odoText, String.format(Locale.ENGLISH,"ODO:%.2f%s",
                lxSetUpWds.convertDistance(context, totalDist), lxSetUpWds.getDistanceUnit()));
        setStyledText(timeText, String.format(Locale.ENGLISH,"TM:%s", ViewStyleUtils.formatDuration(totalTms)));
        setStyledText(maxSpeedText, String.format(Locale.ENGLISH,"MXS:%.0f%s",
                lxSetUpWds.convertSpeed(context, maxSpeed), lxSetUpWds.getSpeedUnit()));
        String region = stats.getRegion();
        // A null or empty region leaves the text empty, so no icon is added; otherwise a region
        // such as Harbor becomes "*1 Harbor".
        if (TextUtils.isEmpty(region)) {
            region = "";
        }else {
            region = String.format(Locale.ENGLISH, "*1 %s", region);
        }
        // "*1" is replaced by the location icon
        int starPos = region.indexOf("*1");
        SpannableStringBuilder ssb = new SpannableStringBuilder(region);
        // For "*1 Harbor" starPos is 0 and the span covers characters 0 to 2, so the two
        // placeholder characters are drawn as the icon scaled to iconSize.
        if (starPos >= 0) {
            Bitmap bitmap = BitmapImageSpan.scaleBitmap(
                    BitmapFactory.decodeResource(getResources(), R.mipmap.rec_it_lcimg), (int)iconSize);
            BitmapImageSpan span = new BitmapImageSpan(bitmap);
            ssb.setSpan(span, starPos, starPos + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        regionText.setText(ssb);
    }

    /**
     * Shows content in bold over its whole length; a null view is skipped, and null or empty
     * content clears the text.
     */
    private void setStyledText(TextView v, String content) {
        if (v == null) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            v.setText(null);
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        v.setText(ssb);
    }

    /**
     * Only changes what the list shows; it does not call DayKey.removeRecord.
     */
    public void removeRecord(Record record) {
        adapter.removeRecord(record);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the back button are ignored.
        if (v == backButton) {
            if (listener != null) {
                listener.onBackClick(this);
            }
        }
    }

    /**
     * Stats are refreshed before the records are handed over. The adapter copies the list's
     * entries into its own list, so later changes to dayKey.records do not show until setDate runs
     * again.
     */
    public void setDate(DayKey dayKey) {
        this.year = dayKey.getYear();
        this.month = dayKey.getMonth();
        this.day = dayKey.getDay();
        refreshStats();
        adapter.setRecords(dayKey.records);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams pm) {
        super.setLayoutParams(pm);
        float layoutW = pm.width;
        float layoutH = pm.height;
        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes lay out the
        // children.
        if (layoutW < 0 || layoutH < 0) {
            return;
        }

        // Every size comes from the height: for an 800 x 500 layout, baseNum is 60, lineHeight 72,
        // padding 18, icon 84 and fullWidth 764.
        float baseNum = layoutH * 0.12F;
        float lineHeight = baseNum * 1.2F;
        float padding = baseNum * 0.3F;
        float iconFlatSize = baseNum * 1.4F;
        float fullWidth = layoutW - padding * 2;

        iconSize = iconFlatSize;

        ViewStyleUtils.setRoundBackground(0, 4, -1, layoutH * 0.04F, this);

        ViewFactory.setFrame(0, padding, lineHeight, baseNum, backButton);
        // The region line starts after the back button's width (72 in the example) and stops one
        // padding before the right edge, so it is 710 wide.
        ViewFactory.setFrame(lineHeight, padding, layoutW - lineHeight - padding, baseNum, regionText);
        ViewFactory.setFrame(padding, padding + baseNum, fullWidth, baseNum, odoText);
        ViewFactory.setFrame(padding, padding + baseNum, fullWidth, baseNum, timeText);
        ViewFactory.setFrame(padding, padding + baseNum, fullWidth, baseNum, maxSpeedText);
        // The list takes the space below two base rows: in the example it starts at 18 + 120 = 138
        // and is 500 - 36 - 120 = 344 high.
        ViewFactory.setFrame(padding, padding + baseNum * 2, fullWidth, layoutH - padding * 2 - baseNum - baseNum, listView);

        // Rows are as tall as the location icon, 84 in the example.
        adapter.setItemHeight(iconFlatSize);

        // Label text is 0.45 of the base unit, which is 27 px in the example.
        regionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNum * 0.45F);
        odoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNum * 0.45F);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNum * 0.45F);
        maxSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNum * 0.45F);
    }

    // Adapter for populating list items and handling row interactions (delete / open)
    public static class RecordAdapter extends BaseAdapter implements View.OnClickListener {

        private static final String TAG = "LanguageApt";

        private Context context = null;
        private LayoutInflater inflater = null;
        /**
         * The adapter's own list of records; setRecords replaces its contents while holding a lock
         * on the list itself.
         */
        private final List<Record> records = new ArrayList<>();
        private RecordListener listener = null;
        /**
         * Row height in pixels; only rows built after a change use the new value, because recycled
         * rows keep the layout they were created with.
         */
        private int itemHeight = 60;

        public RecordAdapter(Context context, List<Record> list, RecordListener listener) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
            // A null or empty list leaves the adapter empty.
            setRecords(list);
        }

        public void removeRecord(Record record) {
            // Removes the first entry equal to record; removing one that is not in the list still
            // triggers a redraw.
            records.remove(record);
            notifyDataSetChanged();
        }

        public void setItemHeight(float height) {
            itemHeight = (int)height;
            notifyDataSetChanged();
        }

        public void setRecords(List<Record> list) {
            synchronized (records) {
                records.clear();
                if (list != null && list.size() > 0) {
                    records.addAll(list);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Built once per row and stored as the tag of the row, its container and its delete
         * button, so a click on either can find the record last bound to that row.
         */
        public static class ViewHolder {
            private ViewGroup container;
            private ImageView icon;
            private TextView timeText;
            private TextView detailText;
            private lxImg deleteButton;
            private View divider;
            private Record record = null;
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions return null instead of throwing; both click handlers depend
            // on this and check for a Record.
            if (records != null && i >= 0 && i < records.size()) {
                return records.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;

            // A row is built and measured only when there is nothing to recycle, so the size math
            // below runs once per row.
            if (convertView == null) {
                FrameLayout root = new FrameLayout(context);
                rowView = root;
                holder = new ViewHolder();

                holder.container = ViewFactory.createFrame(context, root, Color.TRANSPARENT);
                holder.icon = ViewFactory.createImage(context, holder.container, R.mipmap.swbtn_map_icon, true);
                holder.timeText = ViewFactory.createTextView(context, holder.container, null, 0xFF00CD00, -1, null);
                holder.detailText = ViewFactory.createTextView(context, holder.container, null, 0xFF00CD00, -1, null);
                holder.deleteButton = ViewFactory.createImgBtn(context, holder.container, false, R.mipmap.rec_it_del_nor, R.mipmap.rec_it_del_sel, this);
                holder.divider = ViewFactory.createFrame(context, holder.container, 0xFF646464);

                holder.deleteButton.setTag(holder);
                holder.container.setTag(holder);

                holder.container.setOnClickListener(this);

                // With itemHeight 84 and a 764 px parent: textHeight 75.6, fontSize 37.8,
                // titleSize 16.8, btnWidth 45.36 and detailWidth (764 - 90.72) / 2 = 336.64; the
                // two text columns sit side by side between the icon and the delete button.
                float containerWidth = parent.getWidth();
                float textHeight = itemHeight * 0.9F;
                float fontSize = textHeight / 2;
                float titleSize = itemHeight * 0.2F;
                float btnWidth = textHeight * 0.6F;
                float detailWidth = (containerWidth - btnWidth * 2) / 2;

                ViewStyleUtils.setViewSize(containerWidth, itemHeight, rowView);

                ViewFactory.setFrame(0, 0, btnWidth, itemHeight, holder.icon);
                ViewFactory.setFrame(btnWidth + titleSize, (itemHeight - textHeight) / 2, detailWidth - titleSize, textHeight, holder.timeText);
                ViewFactory.setFrame(detailWidth + btnWidth + titleSize, (itemHeight - textHeight) / 2, detailWidth - titleSize, textHeight, holder.detailText);
                ViewFactory.setFrame(containerWidth - btnWidth, 0, btnWidth, itemHeight, holder.deleteButton);
                // A 1 px divider along the bottom edge of the row.
                ViewFactory.setFrame(0, itemHeight -  1, containerWidth, 1, holder.divider);

                // Text ends up at 0.27 of the row height, 22.68 px for an 84 px row.
                holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.6F);
                holder.detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.6F);

                rowView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object item = getItem(position);
            if (item instanceof Record) {
                Record record = (Record) item;
                // The record is stored on the holder so that a click acts on the record the row
                // shows now, not the one it showed first.
                holder.record = record;
                holder.timeText.setText(String.format(Locale.ENGLISH,"TM: %s\nMXS: %.0f %s",
                        ViewStyleUtils.formatDuration(record.getTotalTms()),
                        lxSetUpWds.convertSpeed(context, record.getMaxSpeed()),
                        lxSetUpWds.getSpeedUnit()
                ));

                String avgSpeed = String.format(Locale.ENGLISH,"%.0f", lxSetUpWds.convertSpeed(context, record.getAvgSpeed()));

                // The raw values are compared before unit conversion; an average of 30 with a
                // maximum of 25 prints AVS: -- followed by the unit.
                if (record.getAvgSpeed() > record.getMaxSpeed()) {
                    avgSpeed = "--";
                }
                holder.detailText.setText(String.format(Locale.ENGLISH,"DST: %.2f %s\nAVS: %s %s",
                        lxSetUpWds.convertDistance(context, record.getTotalDist()),
                        lxSetUpWds.getDistanceUnit(),
                        avgSpeed,
                        lxSetUpWds.getSpeedUnit()));
            }

            return rowView;
        }

        @Override
        public void onClick(View v) {
            // Only views tagged with a ViewHolder react, and only while the holder's record is
            // still in the list, so a tap on a row whose record was just removed does nothing.
            Object tag = v.getTag();
            if (tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                if (records.contains(holder.record)) {
                    // The delete button and the row container share this handler and are told
                    // apart by identity.
                    if (v == holder.deleteButton) {
                        if (listener != null) {
                            listener.onDeleteClick(holder.record);
                        }
                    }else if (v == holder.container) {
                        if (listener != null) {
                            listener.onRecordClick(holder.record);
                        }
                    }
                }
            }
        }
    }

    // Represents a day's record collection and sorting helpers
    public static class DayKey implements Comparable<DayKey> {
        private int year = 0;
        private int month = 0;
        private int day = 0;

        /**
         * The day's records; callers fill it directly, and setDate copies its entries into the
         * adapter.
         */
        public final List<Record> records = new ArrayList<>();

        public DayKey(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public int compareTo(@NonNull DayKey o) {
            // Both keys are ints, so their difference as a long cannot overflow; only its sign is
            // returned.
            long key = toKey();
            long oKey = o.toKey();
            long diff = key - oKey;
            if (diff < 0) {
                return -1;
            }else if (diff > 0) {
                return 1;
            }
            return 0;
        }

        /**
         * Works under a lock on the list and calls del only when the record was present; a record
         * that is not in the list is left untouched.
         */
        public void removeRecord(Record record) {
            synchronized (records) {
                if (records.contains(record)) {
                    records.remove(record);
                    record.del();
                }
            }
        }

        public boolean matches(int year, int month, int day) {
            return this.year == year && this.month == month && this.day == day;
        }

        public int toKey() {
            // Packs the date as decimal digits, with two digits each for month and day; year 12,
            // month 3, day 7 gives 120307. This order matches date order while month and day stay
            // below 100.
            return ((year * 100 + month) * 100 + day);
        }

        public int getDay() {
            return day;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }
    }

    // Listener to forward record-level events to the view's listener
    private RecordListener adapterListener = new RecordListener() {
        @Override
        public void onDeleteClick(Record record) {
            // Delete taps are only reported outward; the row stays in the list until the owner
            // calls removeRecord.
            if (listener != null) {
                listener.onRecordDelete(lxRecView.this, record);
            }
        }

        @Override
        public void onRecordClick(Record record) {
            Logger.debug(TAG, "onItemClick: %s", record.toString());
            if (listener != null) {
                listener.onRecordClick(lxRecView.this, record);
            }
        }
    };

    /**
     * Row-level events passed from RecordAdapter to this view.
     */
    public static interface RecordListener {
        void onDeleteClick(Record record);
        void onRecordClick(Record record);
    }

    /**
     * Events this view reports to its owner; each call passes the view itself, so one listener can
     * serve several views.
     */
    public static interface RecViewListener {
        void onRecordDelete(lxRecView view, Record record);
        void onRecordClick(lxRecView view, Record record);
        void onBackClick(lxRecView view);
    }

}
