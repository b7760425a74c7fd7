package com.ixvoza.netperform.runtime;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.BatteryManager;
import android.service.carrier.CarrierService;

import com.tm.config.SdkUnderTest;
import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The components the SDK has the host app declare: the service (a carrier app binds it), and the boot
 * receiver. The job service is run in SchedulerTest, the service's start and retries in
 * NetPerformContextTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedComponentsTest {

    @Test
    public void carrierServiceBindsAndTheSessionIsStoredWhenTheServiceEnds() throws Exception {
        SdkUnderTest.start(SdkUnderTest.create(true));
        // Binding with the carrier service action is what marks the carrier service as bound.
        ServiceController<NetPerformService> service = Robolectric.buildService(NetPerformService.class,
                new Intent(CarrierService.CARRIER_SERVICE_INTERFACE)).create().bind();
        assertTrue(NetPerformService.isCarrierServiceBound());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42);
        // Level 42 goes into the session only; the check below shows it is stored once the service
        // is destroyed.
        TMCoreMediator.getSession().getBatteryTracer().onBatteryChanged(battery);

        service.unbind().destroy();
        assertFalse(NetPerformService.isCarrierServiceBound());
        assertEquals(42, TMCoreMediator.getDataCollector().loadBattery().lastEntry().getValue().getLevel());
        SdkUnderTest.stop();
    }

    @Test
    public void bootCountsTheRebootAndSchedulesTheRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkUnderTest.create(true).init();
        // Addressed to this package, so the broadcast reaches the app's own boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        SdkUnderTest.idle();

        assertEquals(1, AppPrefs.getRebootNumber());
        // Job 1 is the restart, set to run no sooner than 60000 ms, one minute, after the boot.
        assertEquals(60000, app.getSystemService(JobScheduler.class).getPendingJob(1).getMinLatencyMillis());
    }
}
