package com.selvarel.android.ambient.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.selvarel.android.ambient.DeviceListActivity;
import com.selvarel.android.ambient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The graph control as a layout inflates it, shown in the app's first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScalableGraphTest {
    private static final String LOADING = "Loading data…";
    private ScalableGraph graph;
    private ViewPager pager;

    @Before
    public void showGraph() {
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // LayoutInflater makes a control through this constructor.
        graph = new ScalableGraph(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(graph);
        shadowOf(Looper.getMainLooper()).idle();
        pager = graph.findViewById(R.id.layout_scalablegraph_viewPager);
    }

    /** The page labels from left (older) to right (newer). */
    private List<String> labels() {
        List<String> labels = new ArrayList<>(Arrays.asList(new String[pager.getChildCount()]));
        for (int i = 0; i < pager.getChildCount(); i++) {
            int page = pager.getChildAt(i).getLeft() / pager.getWidth();
            labels.set(page, ((TextView) pager.getChildAt(i)
                    .findViewById(R.id.activity_conditions_page_dateText)).getText().toString());
        }
        return labels;
    }

    /** Swipes to the page and lets the pager settle. */
    private void pageTo(int item) {
        pager.setCurrentItem(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre label of a window starting this many milliseconds before today's midnight. */
    private static String dated(long beforeMidnight) {
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.clear();
        cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return dated(new Date(cal.getTimeInMillis() - beforeMidnight));
    }

    private static String dated(Date start) {
        return new SimpleDateFormat("EEEE").format(start) + ", "
                + DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(start);
    }

    @Test
    public void pagingOlderAndNewerFollowsTheDays() {
        assertEquals(Arrays.asList(LOADING, "Today"), labels());
        pageTo(2);
        assertEquals(Arrays.asList(LOADING, "Today"), labels());

        pageTo(0);
        assertEquals(Arrays.asList(LOADING, "Yesterday", LOADING), labels());
        pageTo(0);
        assertEquals(Arrays.asList(LOADING, dated(2 * 86400000L), LOADING), labels());

        pageTo(2);
        assertEquals(Arrays.asList(LOADING, "Yesterday", LOADING), labels());
        pageTo(2);
        assertEquals(Arrays.asList(LOADING, "Today"), labels());
    }

    @Test
    public void zoomReturnsToTodayWithItsWindowLength() {
        pageTo(0);
        pageTo(0);
        graph.setNewZoomLevel(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(LOADING, "Today"), labels());

        pageTo(0);
        // Only a day one page back is yesterday; a week shows its start: 6 + 7 days before today.
        assertEquals(Arrays.asList(LOADING, dated(13 * 86400000L), LOADING), labels());
        pageTo(0);
        // Weeks end at the coming midnight: two windows back starts 6 + 14 days before today's.
        assertEquals(Arrays.asList(LOADING, dated(20 * 86400000L), LOADING), labels());

        // Zoom 4 shows the current month and the two before it; one page back starts that long
        // before them.
        Calendar month = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        month.clear();
        month.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        month.add(Calendar.MONTH, -2);
        long start = month.getTimeInMillis();
        month.add(Calendar.MONTH, 3);
        graph.setNewZoomLevel(4);
        pageTo(0);
        assertEquals(Arrays.asList(LOADING, dated(new Date(2 * start - month.getTimeInMillis())),
                LOADING), labels());
    }
}
