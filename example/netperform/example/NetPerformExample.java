package netperform.example;

import android.content.Context;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.NetPerformStateListener;

import java.io.PrintStream;
import java.util.Arrays;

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

        NetPerformContext.stop(new StateListener("stop"));
        mainThread.run();
        out.println("collecting: " + NetPerformContext.isDataCollectionActive());
    }

    private void permissions() {
        out.println("permissions granted: " + Permissions.hasRequiredPermissionsGranted()
                + ", not granted: " + Arrays.toString(Permissions.getRequiredPermissionsNotGranted())
                + ", usage access: " + Permissions.getUsageAccessState());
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
