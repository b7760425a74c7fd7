package netperform.example;

import android.content.Context;
import android.os.Bundle;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.DataCollector;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.TopTenAppsRequestListener;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.UAirshipConnector;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.obmebex.feedback.IncidentManager;
import com.obmebex.feedback.IncidentTicket;
import com.obmebex.feedback.QosData;
import com.obmebex.feedback.QualityNotifier;
import com.obmebex.feedback.QualityRequest;
import com.obmebex.schedule.Scheduler;
import com.tm.config.TMCoreMediator;

import org.json.JSONObject;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

        StateListener started = new StateListener("start");
        NetPerformContext.start(started);
        await(started.called);
        out.println("collecting: " + NetPerformContext.isDataCollectionActive()
                + ", opted in: " + NetPerformContext.isOptedIn()
                + ", disabled remotely: " + NetPerformContext.isDisabledRemotely());
        out.println("user id: " + NetPerformContext.getUserID());
        permissions();
        dataRequests();
        events();
        scheduling();
        hostedComponents();

        uploadMeasurements();
        personalization();
        resetUserId();
        customData();
        pushConnectors();
        incidentTicket();
        qualityRequest();
        uploadMeasurements();

        StateListener stopped = new StateListener("stop");
        NetPerformContext.stop(stopped);
        await(stopped.called);
        out.println("collecting: " + NetPerformContext.isDataCollectionActive());
    }

    /** At most one upload in 15 minutes: skipped, failed or sent. */
    private void uploadMeasurements() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        NetPerformContext.uploadMeasurements(new NetPerformContext.MessageTransmissionListener() {
            @Override public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
                out.println("upload: failed " + reason + " " + message);
                done.countDown();
            }
            @Override public void onTransmissionSkipped(long millisUntilReadyToReportAgain) {
                out.println("upload: skipped, ready again in " + millisUntilReadyToReportAgain + " ms");
                done.countDown();
            }
            @Override public void onTransmissionSuccess() {
                out.println("upload: sent");
                done.countDown();
            }
        });
        await(done);
    }

    private void personalization() throws Exception {
        StateListener listener = new StateListener("startPersonalized");
        NetPerformContext.startPersonalized(listener, "+4912345678");
        await(listener.called);
        out.println("personalized: " + NetPerformContext.isPersonalized());
        listener = new StateListener("updatePhoneNumber");
        NetPerformContext.updatePhoneNumber(listener, "+4987654321");
        await(listener.called);
        listener = new StateListener("stopPersonalized");
        NetPerformContext.stopPersonalized(listener, true);
        await(listener.called);
        out.println("personalized: " + NetPerformContext.isPersonalized() + ", user id: " + NetPerformContext.getUserID());
    }

    @SuppressWarnings("deprecation")
    private void resetUserId() {
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override public void onUserIDChanged(String newUserID) { out.println("resetUserId: new user id " + newUserID); }
            @Override public void onError(Error error) { out.println("resetUserId: error " + error); }
        });
        boolean started = NetPerformContext.resetUserID(new NetPerformContext.ResetUserIDListener() {
            @Override public void onUserIDChanged(String newUserID) { out.println("resetUserID: new user id " + newUserID); }
            @Override public void onResetFailed() { out.println("resetUserID: failed"); }
        });
        out.println("resetUserID started: " + started);
    }

    /** Both go out with the next report. */
    private void customData() {
        NetPerformComponent.updateComponentInfo("1.0", 1);
        out.println("custom data enabled: " + DataCollector.isCustomDataCollectionEnabled()
                + ", added: " + DataCollector.addCustomDataToNextMessage("demo.key", "value"));
    }

    /** What the app's push services hand it: the ids, and messages with the SDK's key. */
    private void pushConnectors() {
        out.println("FCM id stored: " + FCMConnector.updateInstanceId("fcm-instance-1")
                + ", message handed on: " + FCMConnector.forwardRemoteMessageData(
                        Collections.singletonMap("netperform", "fcm message")));
        Bundle push = new Bundle();
        push.putString("netperform", "airship message");
        out.println("Airship ids stored: " + UAirshipConnector.updateUser("channel-1", "user-1")
                + ", message handed on: " + UAirshipConnector.forwardPushBundle(push));
    }

    private void incidentTicket() {
        IncidentManager incidents = new IncidentManager(TMCoreMediator.getDataHelper());
        IncidentTicket ticket = new IncidentTicket();
        ticket.setTimestamp(System.currentTimeMillis());
        ticket.setLatitude(52.52);
        ticket.setLongitude(13.40);
        ticket.setAlarmId(1);
        ticket.setComment("no data");
        incidents.getTickets().add(ticket);
        incidents.recordTicket(ticket);
        out.println("incident ticket " + ticket.getTicketId() + " recorded, open tickets: " + incidents.getTickets().size());
    }

    /** The quality at a place, handed to the listeners of a QualityNotifier. */
    private void qualityRequest() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        QualityNotifier notifier = new QualityNotifier();
        notifier.addListener(new QualityRequest.QosListener() {
            @Override public void onQosResult(QosData qosdata) {
                out.println("quality notified");
                done.countDown();
            }
            @Override public void onSuccess(JSONObject data) { }
            @Override public void onFailure() { }
        });
        new QualityRequest().requestSpeedTest(new QualityRequest.ResponseListener() {
            @Override public void onSuccess(JSONObject data) {
                out.println("quality: " + data);
                QosData qos = new QosData();
                if (qos.parse(data)) {
                    qos.save(data, context);
                    notifier.notifyListeners(qos);
                } else {
                    done.countDown();
                }
            }
            @Override public void onFailure() {
                out.println("quality: failed");
                done.countDown();
            }
        }, 52.52, 13.40, 0);
        await(done);
    }

    /** Runs the main thread until the SDK has answered, for 10 s at most. */
    private void await(CountDownLatch latch) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        do {
            mainThread.run();
        } while (!latch.await(20, TimeUnit.MILLISECONDS) && System.nanoTime() < end);
        mainThread.run();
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
        await(answers);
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
        final CountDownLatch called = new CountDownLatch(1);

        StateListener(String call) {
            this.call = call;
        }

        private void answer(String what) {
            out.println(call + ": " + what);
            called.countDown();
        }

        @Override public void onStarted() { answer("started"); }
        @Override public void onStopped() { answer("stopped"); }
        @Override public void onPersonalizedStarted() { answer("personalized started"); }
        @Override public void onPersonalizationUpdated() { answer("personalization updated"); }
        @Override public void onPersonalizedStopped() { answer("personalized stopped"); }
        @Override public void onError(Error errorId) { answer("error " + errorId); }
    }
}
