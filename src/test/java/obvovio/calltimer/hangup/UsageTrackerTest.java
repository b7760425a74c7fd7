package obvovio.calltimer.hangup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * Plan cycles as PlanConfigFragment stores them. The tracker's package is instrumented so that its
 * clock is Robolectric's, which only moves forward in a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "obvovio.calltimer.hangup")
public class UsageTrackerTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the times compare exactly with the
        // tracker's.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void monthlyCycleStartsOnTheLastBillDay() {
        prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0).putInt("sp_pl_bi_da", 15).commit();
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 10, 12, 0));
        UsageTracker tracker = new UsageTracker(context);
        // The next bill day is March 15, so the cycle began on February 15.
        assertEquals(at(2024, Calendar.FEBRUARY, 15, 0, 0), tracker.getCycleStartMillis());
        // Days count by date: March 10 to March 15 is 5.
        assertEquals(5, tracker.getDaysRemaining());
        assertEquals("5 days left", tracker.getDaysRemainingText());

        // The same tracker sees the new bill day, so stored values are read on each call, not kept
        // from construction.
        prefs.edit().putInt("sp_pl_bi_da", 5).commit();
        assertEquals(at(2024, Calendar.MARCH, 5, 0, 0), tracker.getCycleStartMillis());
        // March 10 to April 5: 21 days left in March plus 5.
        assertEquals(26, tracker.getDaysRemaining());

        // The 31st falls on the last day of shorter months, at both ends of the cycle.
        prefs.edit().putInt("sp_pl_bi_da", 31).commit();
        assertEquals(at(2024, Calendar.FEBRUARY, 29, 0, 0), tracker.getCycleStartMillis());
        // The cycle ends on March 31: 21 days from March 10.
        assertEquals(21, tracker.getDaysRemaining());
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.APRIL, 10, 12, 0));
        assertEquals(at(2024, Calendar.MARCH, 31, 0, 0), tracker.getCycleStartMillis());
        // The cycle runs from March 31 to April 30: 20 days.
        assertEquals(20, tracker.getDaysRemaining());
    }

    @Test
    public void customCycleRepeatsEveryStoredNumberOfDays() {
        // In 2024 the 30-day cycles start on January 1, January 31 and March 1.
        prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 3).putInt("sp_pl_cy_du", 30)
                .putLong("sp_pl_st_da", at(2024, Calendar.JANUARY, 1, 0, 0)).commit();
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.JANUARY, 20, 12, 0));
        UsageTracker tracker = new UsageTracker(context);
        assertEquals(at(2024, Calendar.JANUARY, 1, 0, 0), tracker.getCycleStartMillis());
        // January 20 to January 31.
        assertEquals(11, tracker.getDaysRemaining());

        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 10, 12, 0));
        assertEquals(at(2024, Calendar.MARCH, 1, 0, 0), tracker.getCycleStartMillis());
        assertEquals(21, tracker.getDaysRemaining());
    }

    @Test
    public void prepaidRunsFromTheStoredStartToTheStoredEnd() {
        // Start on March 1 at 09:30 for 30 days: PlanConfigFragment stores the end as 00:00 of
        // the start day plus 31 days.
        prefs.edit().putInt("sp_pl_ty", 1).putInt("sp_pl_cy_du", 30)
                .putLong("sp_pl_st_da", at(2024, Calendar.MARCH, 1, 9, 30))
                .putLong("sp_pl_en_da", at(2024, Calendar.APRIL, 1, 0, 0)).commit();
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 10, 12, 0));
        UsageTracker tracker = new UsageTracker(context);
        assertEquals(at(2024, Calendar.MARCH, 1, 9, 30), tracker.getCycleStartMillis());
        // March 10 to the stored end on April 1.
        assertEquals(22, tracker.getDaysRemaining());
        // The plan's days are the stored 30, not the 31 days between start and end.
        assertEquals(30, tracker.loadPlan().getCachedDays());

        SystemClock.setCurrentTimeMillis(at(2024, Calendar.APRIL, 5, 12, 0));
        // Past the end the count stays at 0 rather than going negative.
        assertEquals(0, tracker.getDaysRemaining());
    }
}
