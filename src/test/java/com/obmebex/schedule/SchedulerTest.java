package com.obmebex.schedule;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.tm.config.SdkUnderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scheduler.create() gives the job scheduler from Android O on (this build's SDK), the alarm
 * scheduler below; the listener hears the id when the job runs or the alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Before
    public void createSdk() throws Exception {
        SdkUnderTest.create(false);
    }

    /** What the system does when a job is due: it starts the job service with the job's id. */
    static void runJob(int jobId) {
        JobParameters parameters = Shadow.newInstanceOf(JobParameters.class);
        ReflectionHelpers.setField(parameters, "jobId", jobId);
        Robolectric.buildService(NetPerformJobService.class).create().get().onStartJob(parameters);
    }

    @Test
    public void jobCallsTheListenerWhenItRuns() throws Exception {
        Scheduler scheduler = Scheduler.create();
        AtomicReference<Integer> fired = new AtomicReference<>();
        scheduler.addListener(fired::set);
        scheduler.scheduleOnce(3, 60000);
        scheduler.schedulePeriodic(4, 15 * 60000);

        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo once = jobs.getPendingJob(3);
        assertEquals(60000, once.getMinLatencyMillis());
        assertTrue(jobs.getPendingJob(4).isPeriodic());
        runJob(3);
        assertEquals(Integer.valueOf(3), SdkUnderTest.await(fired));

        scheduler.cancel();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void alarmCallsTheListenerWithTheIdOfEachScheduleUntilCancelled() {
        AlarmScheduler scheduler = new AlarmScheduler();
        AtomicReference<Integer> fired = new AtomicReference<>();
        scheduler.addListener(fired::set);
        scheduler.schedulePeriodic(5, 60000);

        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        SdkUnderTest.idle();
        assertEquals(Integer.valueOf(5), fired.get());
        // periodic: the receiver sets the next alarm
        List<ShadowAlarmManager.ScheduledAlarm> next = alarms.getScheduledAlarms();
        assertEquals(1, next.size());

        scheduler.cancel();
        assertNull(alarms.peekNextScheduledAlarm());
        scheduler.scheduleOnce(6, 1000);
        scheduler.schedulePeriodic(7, 60000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        SdkUnderTest.idle();
        assertEquals(Integer.valueOf(7), fired.get());
        assertEquals(60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 5000.0);
    }
}
