/*
 * Shows a swipeable pager whose centre page labels a window of time, and moves that window one
 * step older or newer per swipe. After a swipe settles on page 0 or 2, the page-change listener
 * changes mOffset, recomputes the window and jumps back to page 1. mZoom picks the window length
 * (hour, day, week, 28 days or three months), and mOffset counts whole windows back from the one
 * containing now. updateTimestamps writes mWindowStart, and the adapter reads it when it draws the
 * centre label, so the window must be recomputed before the pages reload.
 */
package com.selvarel.android.ambient.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvarel.android.ambient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScalableGraph extends LinearLayout {
    private static final String TAG = ScalableGraph.class.getSimpleName();
    /**
     * Whole windows back from the one containing now. It is 0 for the current window and cannot go
     * below 0, because the listener only decrements it while it is positive.
     */
    private int mOffset;
    /**
     * Page the pager last selected: 1 is the centre, 0 the older neighbour and 2 the newer one.
     */
    private int mSelectedPageIndex;
    /**
     * Window size read by updateTimestamps: 0 hour, 1 day, 2 week, 3 28 days, 4 three months. Any
     * other value leaves both window bounds at 0.
     */
    private int mZoom;
    private String mDeviceAddress;
    private GestureDetector mDetector;
    /**
     * Epoch milliseconds; the end is the start plus the window length.
     */
    private long mWindowStart, mWindowEnd;
    private ViewPager mViewPager;
    private ConditionsPagerAdapter mAdapter;

    public ScalableGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorBar);
        Log.d(TAG, "constructor");

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_scalablegraph, this);

        mOffset = 0;
        mWindowStart = 0;
        mWindowEnd = 0;
        mSelectedPageIndex = 1;
        mZoom = 1;
        mViewPager = findViewById(R.id.layout_scalablegraph_viewPager);
        mAdapter = new ConditionsPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // Starts on the centre page, so the older page sits to its left.
        mViewPager.setCurrentItem(mSelectedPageIndex);

        //listener that shifts the shown range when paging settles
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        updateTimestamps();
        a.recycle();
    }

    /**
     * Changes the window size and redraws every page, since getItemPosition reports each page as
     * changed.
     */
    public void setNewZoomLevel(int zoom) {
        mZoom = zoom;
        // The offset is reset so that the new zoom opens on the window containing now.
        mOffset = 0;
        Log.d(TAG, "setNewZoom: " + mZoom + " mOffset: " + mOffset + " : " + this);
        updateTimestamps();
        mAdapter.notifyDataSetChanged();
        mViewPager.invalidate();
    }

    //update the timestamps of the shown range
    private void updateTimestamps() {
        Calendar cal1 = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());
        // clear() zeroes every field, so the set calls below land on exact boundaries. For
        // example, 14:37 becomes 14:00 for the hour window, and the day-based cases fall on
        // midnight because the hour stays zero.
        cal1.clear();
        long windowStart = 0, windowLength = 0;
        if (mZoom == 0) {
            cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                    calNow.get(Calendar.DAY_OF_MONTH), calNow.get(Calendar.HOUR_OF_DAY), 0);
            windowStart = cal1.getTime().getTime();
            windowLength = DateUtils.HOUR_IN_MILLIS;
        } else if (mZoom == 1) {
            cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                    calNow.get(Calendar.DAY_OF_MONTH));
            windowStart = cal1.getTime().getTime();
            windowLength = DateUtils.DAY_IN_MILLIS;
        } else if (mZoom == 2) {
            cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                    calNow.get(Calendar.DAY_OF_MONTH));
            // Seven-day window ending at the coming midnight: midnight six days ago plus a week.
            windowStart = cal1.getTime().getTime() - 518400000;//minus 6 days
            windowLength = DateUtils.WEEK_IN_MILLIS;
        } else if (mZoom == 3) {
            cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                    calNow.get(Calendar.DAY_OF_MONTH));
            // Going back 27 days with a 28-day length makes the window end at the coming midnight,
            // the same way the week case does.
            windowStart = cal1.getTime().getTime() - 2332800000L;//minus 27 days
            windowLength = 2419200000L;//28 days
        } else if (mZoom == 4) {
            cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), 1);
            cal1.add(Calendar.MONTH, -2);
            // Starts on the 1st of the month two months back and runs to the 1st of the next
            // month, so the current month is the last of the three.
            windowStart = cal1.getTime().getTime();
            cal1.add(Calendar.MONTH, 3);
            windowLength = cal1.getTime().getTime() - windowStart;
        }
        // Steps back by whole windows. For example, zoom 1 with mOffset 2 runs from midnight two
        // days ago to midnight yesterday. For zoom 4 the step is the length of the three months
        // ending this month.
        windowStart = windowStart - (mOffset * windowLength);
        mWindowStart = windowStart;
        mWindowEnd = windowStart + windowLength;
        Log.d(TAG, "mWindowStart: " + mWindowStart + " mWindowEnd: " + mWindowEnd);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            mSelectedPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollState: " + state + " mOffset: " + mOffset + " : " + this);
            if (state == ViewPager.SCROLL_STATE_IDLE) { //reload to keep three pages
                // Settling on page 0 steps one window older. Settling on page 2 steps one window
                // newer, but never past the current window.
                if (mSelectedPageIndex == 0) {
                    mOffset++;
                    updateTimestampsAndReload();
                } else if (mSelectedPageIndex == 2) {
                    if (mOffset > 0) {
                        mOffset--;
                    }
                    updateTimestampsAndReload();
                }
            }
        }
    };

    /**
     * Timestamps must be updated before the reload, because instantiateItem reads mWindowStart for
     * the centre label.
     */
    private void updateTimestampsAndReload() {
        updateTimestamps();
        mAdapter.notifyDataSetChanged();
        // Jumps back to the centre without animation; the centre page now shows the shifted
        // window.
        mViewPager.setCurrentItem(1, false);
    }

    private class ConditionsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mOffset == 0 ? 2 : 3;//no newer page at offset 0
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) container.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.page_conditions_graph, null);
            TextView tv = view.findViewById(R.id.activity_conditions_page_dateText);
            TextView noDataTemp = view.findViewById(R.id.activity_conditions_page_tempNoData);
            // Only the centre page gets a real label; the neighbour pages show a loading
            // placeholder.
            if (position == 1) {
                Log.d(TAG, "drawing view offset: " + mOffset);
                // Offset 0 is labelled as today at every zoom level.
                if (mOffset == 0) {
                    tv.setText(R.string.today);
                } else if (mOffset == 1 && mZoom == 1) {//only a day window is yesterday
                    tv.setText(R.string.yesterday);
                } else {
                    Date startDate = new Date(mWindowStart);
                    DateFormat dateFormatter =
                            DateFormat
                                    .getDateInstance(DateFormat.LONG, Locale.getDefault());

                    // The weekday name is formatted in the default locale, because no locale is
                    // passed here.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                    String dayOfTheWeek = sdf.format(startDate);

                    tv.setText(dayOfTheWeek + ", " + dateFormatter.format(startDate));
                }
            } else {
                noDataTemp.setVisibility(View.GONE);
                tv.setText(R.string.loading_data);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page,
            // so the labels are redrawn from the new mWindowStart.
            return POSITION_NONE;
        }
    }
}
