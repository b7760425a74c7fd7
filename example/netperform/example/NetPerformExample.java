package netperform.example;

import android.content.Context;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.TopTenAppsRequestListener;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.obmebex.schedule.Scheduler;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * What a host app does with the SDK, and no more: it creates the context from the config asset,
 * initialises it, starts collection, calls each job and prints what comes back. The backend it
 * talks to is the stand-in on this machine (standin.StandInServer), which NetPerformExampleRun
 * starts; the permissions a user would grant are granted there too. The SDK answers its listeners
 * on the main thread: mainThread runs what it posted, as the app's main loop would.
 */
public class NetPerformExample {

    private final Context context;
    private final PrintStream out;
    private final Runnable mainThread;

    public NetPerformExample(Context context, PrintStream out, Runnable mainThread) {
        this.context = context;
        this.out = out;
        this.mainThread = mainThread;
    }

    public void run() throws Exception {
        NetPerformContext netPerform = new NetPerformContext(context, "netperform_local.cfg");
        netPerform.enableDeveloperLogging(true);
        netPerform.init();
        out.println("production config: " + NetPerformContext.isUsingProductionConfig());

        NetPerformContext.start(new StateListener("start"));
        mainThread.run();
        out.println("collecting: " + NetPerformContext.isDataCollectionActive()
                + ", opted in: " + NetPerformContext.isOptedIn()
                + ", disabled remotely: " + NetPerformContext.isDisabledRemotely());
        out.println("user id: " + NetPerformContext.getUserID());
        permissions();
        dataRequests();
        events();
        scheduling();
        hostedComponents();

        NetPerformContext.stop(new StateListener("stop"));
        mainThread.run();
        out.println("collecting: " + NetPerformContext.isDataCollectionActive());
    }

    private void permissions() {
        out.println("permissions granted: " + Permissions.hasRequiredPermissionsGranted()
                + ", not granted: " + Arrays.toString(Permissions.getRequiredPermissionsNotGranted())
                + ", usage access: " + Permissions.getUsageAccessState());
    }

    private void dataRequests() throws InterruptedException {
        NetPerformData data = NetPerformData.getInstance();
        out.println("data coverage: " + data.getDataCoverage() + " %, network coverage: " + data.getNetworkCoverage()
                + " %, call success: " + data.getCallSuccessRatio() + " %, outgoing calls today: "
                + data.getCallDurationOutgoingToday() + " s");
        out.println("today mobile: " + data.getDataUsageMobileToday() + " B, Wi-Fi: " + data.getDataUsageWifiToday() + " B");
        CountDownLatch answers = new CountDownLatch(7);
        data.requestDataUsageMobilePast30Days(days -> answer(answers, "mobile bytes per day", days));
        data.requestDataUsageWifiPast30Days(days -> answer(answers, "Wi-Fi bytes per day", days));
        data.requestCallDurationOutgoingPast30Days(days -> answer(answers, "outgoing call seconds per day", days));
        data.requestCallDurationIncomingPast30Days(days -> answer(answers, "incoming call seconds per day", days));
        data.requestBatteryUsage(usages -> answer(answers, "battery records", usages), 7);
        data.requestRATSharePerDay(shares -> answer(answers, "RAT share per day, today 4G %",
                shares.lastEntry().getValue().getPercentage4G()), 7, RadioAccessTechnology.MOBILE_AND_WIFI);
        data.requestRATShareAverages(share -> answer(answers, "RAT share average, 4G %", share.getPercentage4G()), 7,
                RadioAccessTechnology.MOBILE_ONLY);
        data.requestTopTenAppsMobile(new TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { out.println("top ten mobile: " + apps); }
            @Override public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) { out.println("top ten: " + reason); }
        });
        out.println("Wi-Fi top ten cancelled: " + data.requestTopTenAppsWifi(new TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { out.println("cancelled, yet: " + apps); }
            @Override public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) { }
        }).cancelRequest());
        for (int i = 0; i < 500 && answers.getCount() > 0; i++) {
            mainThread.run();
            Thread.sleep(10);
        }
        data.resetNetworkCounters();
        data.resetAllCounters();
        out.println("after the resets, network coverage: " + data.getNetworkCoverage() + ", mobile today: "
                + data.getDataUsageMobileToday() + " B");
    }

    private void answer(CountDownLatch answers, String what, Object answer) {
        if (answer instanceof TreeMap) {
            TreeMap<?, ?> days = (TreeMap<?, ?>) answer;
            answer = days.size() + " entries" + (days.isEmpty() ? "" : ", last " + days.lastEntry().getValue());
        }
        out.println(what + ": " + answer);
        answers.countDown();
    }

    private void events() {
        NetPerformContext.addEventListener(event -> out.println("event: " + event.getType() + " "
                + event.getNotificationTitle() + " " + event.getEventContent()));
        NetPerformEvent questionnaire = new NetPerformEvent();
        questionnaire.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        questionnaire.setEventContent("{\"qnn\":1,\"answers\":[4]}");
        questionnaire.sendEventToServer();
        out.println("questionnaire answers sent");
    }

    private void scheduling() {
        Scheduler scheduler = Scheduler.create();
        scheduler.addListener(id -> out.println("alarm " + id));
        scheduler.scheduleOnce(11, 60000);
        scheduler.schedulePeriodic(12, 15 * 60000);
        out.println("scheduler: " + scheduler.getClass().getSimpleName() + " has alarms 11 and 12");
        scheduler.cancel();
    }

    private void hostedComponents() {
        NetPerformService.bind(context);
        mainThread.run();
        out.println("service bound; carrier service bound: " + NetPerformService.isCarrierServiceBound());
    }

    private class StateListener implements NetPerformStateListener {
        private final String call;

        StateListener(String call) {
            this.call = call;
        }

        @Override public void onStarted() { out.println(call + ": started"); }
        @Override public void onStopped() { out.println(call + ": stopped"); }
        @Override public void onPersonalizedStarted() { out.println(call + ": personalized started"); }
        @Override public void onPersonalizationUpdated() { out.println(call + ": personalization updated"); }
        @Override public void onPersonalizedStopped() { out.println(call + ": personalized stopped"); }
        @Override public void onError(Error errorId) { out.println(call + ": error " + errorId); }
    }
}
