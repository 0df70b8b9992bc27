package com.vk.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.PostStatAdapter;
import com.vk.admin.views.stat.StatChartView;
import com.vk.admin.views.stat.StatViewBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The statistics job: community statistics, a post's reach and the comparison of
 * periods, on the screens the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class StatsTest {

    /** The Garden Club's reach on the last eight days, oldest first, as the sample data holds it. */
    private static final float[] REACH = {170, 160, 150, 140, 130, 120, 110, 100};
    /** Its reach on the eight days before those. */
    private static final float[] EARLIER_REACH = {240, 230, 220, 210, 200, 190, 180, 170};

    /**
     * Each test starts from the sample data, with Anna signed in and community 10 current.
     */
    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10);
    }

    /**
     * Depth-first, the root before its children, so a parent is listed before the views inside it.
     */
    static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The subscribers' reach: half the whole reach in the sample data. */
    static float[] half(float[] values) {
        // REACH {170, 160, ..., 100} becomes {85, 80, ..., 50}. Halving these values is exact,
        // which the Arrays.equals match needs.
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] / 2;
        }
        return out;
    }

    /** The chart of the screen that draws the values, or null. */
    static LineChartView chartWith(View root, float[] values) {
        for (LineChartView chart : all(root, LineChartView.class, new ArrayList<LineChartView>())) {
            for (LineSet set : chart.getData()) {
                // Arrays.equals compares floats exactly, so the chart must hold the sample values
                // unchanged and in the same order.
                if (Arrays.equals(values, set.getValues())) {
                    return chart;
                }
            }
        }
        return null;
    }

    /** The community statistics screen (55) of the current community, once its charts are drawn. */
    static WrapperActivity stats() throws Exception {
        final WrapperActivity activity = open(55, new Intent());
        // Waits for the reach chart, since the screen loads its data after it opens.
        Idle.until(() -> chartWith(activity.getWindow().getDecorView(), REACH));
        return activity;
    }

    /** The list of the posts page. */
    static RecyclerView postsList(WrapperActivity activity) throws Exception {
        return Idle.until(() -> {
            for (RecyclerView list : all(activity.getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>())) {
                // Only a PostStatAdapter list with more than one child counts, so rows are bound
                // before the caller looks for a post's text.
                if (list.getAdapter() instanceof PostStatAdapter && list.getChildCount() > 1) {
                    return list;
                }
            }
            return null;
        });
    }

    @Test
    public void statisticsShowTheCommunityNumbersInCharts() throws Exception {
        WrapperActivity activity = stats();
        // the reach chart draws the stand-in's eight days; the posts page shows the post's reach
        assertNotNull(chartWith(activity.getWindow().getDecorView(), REACH));
        RecyclerView posts = postsList(activity);
        // "350 / 200" is the post's reach as its row shows it.
        assertNotNull(findText(posts, "350 / 200"));
    }

    @Test
    public void postRowOpensItsReachStatistics() throws Exception {
        RecyclerView posts = postsList(stats());
        View row = findText(posts, "350 / 200");
        // Climbs to the list's direct child, the row view that takes the click.
        while (row.getParent() != posts) {
            row = (View) row.getParent();
        }
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // each figure beside its caption, and no notice of a failure
        TextView reach = findText(root, "350 / 200 / 100 / 50");
        // The four figures follow the caption's order: 350 all, 200 followers, 100 viral and 50
        // ads. The caption sits in the same parent.
        assertNotNull(findText((View) reach.getParent(), "Reach: all / followers / viral / ads"));
        assertNull(findText(root, "Stats unavailable"));
    }

    @Test
    public void statCardsAreDrawnAtTheListWidth() throws Exception {
        WrapperActivity activity = stats();
        List<StatViewBase> cards = all(activity.getWindow().getDecorView(), StatViewBase.class, new ArrayList<StatViewBase>());
        // the reach page's charts and the visitors page's charts and bars
        assertTrue(cards.size() > 3);
        for (StatViewBase card : cards) {
            // Every card fills its parent's width.
            assertEquals(((View) card.getParent()).getWidth(), card.getWidth());
        }
    }

    @Test
    public void chartComparesWithTheEarlierPeriod() throws Exception {
        WrapperActivity activity = stats();
        StatChartView reach = null;
        for (StatChartView view : all(activity.getWindow().getDecorView(), StatChartView.class, new ArrayList<StatChartView>())) {
            // The loop does not stop at the first match, so the last card holding the reach chart
            // is used.
            if (chartWith(view, REACH) != null) {
                reach = view;
            }
        }
        reach.findViewById(R.id.action_main).performClick();
        // 56 is the comparison screen that the card's main action opens.
        final WrapperActivity compare = next(activity, 56);
        // the picker offers the eight days before the period shown
        confirm();
        // the chart shows the first series of the card, the whole reach or the subscribers' reach,
        // as a line of the earlier period beside the line of the period shown
        LineChartView chart = Idle.until(() -> {
            View root = compare.getWindow().getDecorView();
            // The card may show either series first, so both the whole reach and half of it are
            // accepted.
            return chartWith(root, EARLIER_REACH) != null ? chartWith(root, EARLIER_REACH) : chartWith(root, half(EARLIER_REACH));
        });
        // The chart of the earlier period must also draw the period shown.
        assertNotNull(chartWith(chart, REACH) != null ? chartWith(chart, REACH) : chartWith(chart, half(REACH)));
    }

    @Test
    public void comparisonOffersThePeriodAgainWhenItsCaptchaIsCancelled() throws Exception {
        WrapperActivity activity = stats();
        // The first chart card is enough here, since which series it shows does not matter.
        all(activity.getWindow().getDecorView(), StatChartView.class, new ArrayList<StatChartView>()).get(0).findViewById(R.id.action_main).performClick();
        final WrapperActivity compare = next(activity, 56);
        // from now on the stand-in asks a captcha for the statistics
        listMethod("captcha", "execute.getGroupStats");
        final AlertDialog picker = confirm();
        // Waits for a dialog other than the picker, which is the captcha.
        final AlertDialog captcha = Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != picker ? ShadowAlertDialog.getLatestAlertDialog() : null);
        // Cancelling the captcha leaves the statistics request without an answer.
        captcha.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the spinner stops and the picker comes back for another try
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != captcha);
        assertEquals(View.GONE, compare.findViewById(R.id.progress_bar).getVisibility());
    }
}
