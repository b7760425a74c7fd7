package com.ixvoza.netperform.runtime;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.config.SdkUnderTest;
import com.tm.config.StateMachine.State;
import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The components the SDK has the host app declare: the service init() starts, the job service the
 * schedulers use, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedComponentsTest {

    @Test
    public void serviceActivatesOnceThePermissionsAreGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetPerformContext netPerform = SdkUnderTest.create(false);
        netPerform.init();
        // the system creates the service init() started
        Intent started = shadowOf(app).getNextStartedService();
        NetPerformService service = Robolectric.buildService(NetPerformService.class, started).create().startCommand(0, 1).get();
        NetPerformContext.start(null);
        SdkUnderTest.idle();
        assertEquals(State.WAITING_FOR_PERMISSIONS, TMCoreMediator.getEventBus().getState());

        SdkUnderTest.grantPermissions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(State.ACTIVE, TMCoreMediator.getEventBus().getState());
        assertNotNull(service.onBind(new Intent(app, NetPerformService.class)));
    }

    @Test
    public void bootCountsTheRebootAndSchedulesTheRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkUnderTest.create(true).init();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        SdkUnderTest.idle();

        assertEquals(1, AppPrefs.getRebootNumber());
        assertEquals(60000, app.getSystemService(JobScheduler.class).getPendingJob(1).getMinLatencyMillis());
    }
}
