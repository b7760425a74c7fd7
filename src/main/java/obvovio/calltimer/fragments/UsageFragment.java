/*
 * Shows mobile data used per app over the current billing window, and the share of the plan
 * already used. On creation and on each swipe refresh, a background task sums NetworkStatsManager
 * buckets by uid, labels each uid, and moves usage of apps in stored free-app groups into those
 * groups. It then builds a UsageListAdapter, which the UI thread attaches. Plan end, data limit
 * and free-app groups come from one private SharedPreferences file; the cycle start, subscriber id
 * and unlimited flag come from UsageTracker. Without usage access, an empty adapter is shown and
 * no query runs.
 */
package obvovio.calltimer.fragments;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calltimer.full.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import obvovio.calltimer.DividerDecoration;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.adapters.UsageListAdapter;
import obvovio.calltimer.hangup.UsageTracker;
import obvovio.calltimer.models.AppUsage;
import obvovio.calltimer.models.FreeAppsModel;
import obvovio.calltimer.models.TrafficTotals;
import obvovio.calltimer.models.UsageLevel;
import obvovio.calltimer.models.UsageTally;

public class UsageFragment extends Fragment {
    /**
     * Private preferences file read by getPlanEndTime, loadFreeApps and usagePercent.
     */
    private static final String PREF_FILE_NAME = "sp_my_sh_pr_86";

    private View progressContainer;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private UsageListAdapter adapter;
    private PackageManager packageManager;

    private Context context;

    private UsageTracker settingsStore;
    /**
     * Rebuilt on every load. loadUsage fills it on the background thread before onPostExecute
     * attaches the adapter that holds it.
     */
    private ArrayList<AppUsage> entries;
    private ArrayList<UsageTally> freeApps;
    /**
     * Read once in onCreate, so a change in UsageTracker shows only after the fragment is
     * recreated. It decides whether the comparator puts uid -5 first.
     */
    private boolean hasTethering;

    public static UsageFragment newInstance() {
        Bundle args = new Bundle();
        UsageFragment fragment = new UsageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        settingsStore = new UsageTracker(context);
        hasTethering = settingsStore.isHotspotEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_usage, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull rechecks usage access, since it can be revoked while the fragment is
                // shown. Without it, showEmptyState stops the spinner.
                if (PermissionChecks.hasUsageAccess(context)) {
                    new LoadUsageTask().execute();
                } else {
                    showEmptyState();
                }
            }
        });
        progressContainer = view.findViewById(R.id.progressbar_container);
        recyclerView = (RecyclerView)view.findViewById(R.id.main_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        DividerDecoration itemDecoration = new DividerDecoration(context,
                R.drawable.divider_left_margin);
        recyclerView.addItemDecoration(itemDecoration);

        if (PermissionChecks.hasUsageAccess(context)) {
            new LoadUsageTask().execute();
        } else {
            showEmptyState();
        }
        return view;
    }

    /**
     * Gives the adapter a zero usage level, empty lists, and true as its last flag; the loaded
     * path passes false there. It also hides the progress bar and stops the refresh spinner.
     */
    private void showEmptyState() {
        UsageLevel usageLevel = new UsageLevel(false, 0, 0, 0);
        entries = new ArrayList<>();
        freeApps = new ArrayList<>();
        adapter = new UsageListAdapter(context, usageLevel, freeApps, entries, settingsStore,true);
        progressContainer.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * loadUsage runs off the main thread and only assigns the adapter field. onPostExecute then
     * attaches the adapter on the UI thread and clears both loading indicators. The returned
     * Boolean is always true.
     */
    private class LoadUsageTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            loadUsage();//happens in background
            return true;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            super.onPostExecute(results);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            progressContainer.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadUsage() {
        packageManager = context.getPackageManager();
        entries = new ArrayList<>();
        freeApps = new ArrayList<>();

        String subId = settingsStore.getSubscriberId();

        NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                context.getSystemService(Context.NETWORK_STATS_SERVICE);
        long startMillis = settingsStore.getCycleStartMillis();
        // The window runs from the cycle start to the value getPlanEndTime returns, which is 0
        // when no plan type is stored, so the queries then cover an empty or reversed range.
        long endMillis = getPlanEndTime();
        HashMap<Integer, TrafficTotals> totals = new HashMap<>();
        freeApps = loadFreeApps();
        NetworkStats.Bucket bucket;


        UsageLevel usageLevel;
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subId, startMillis, endMillis);
            // The do-while reads one bucket before testing hasNextBucket. Only uids 0, -5 and the
            // range 10000–19999 are kept. Several buckets can share a uid, so their bytes are
            // added: for uid 10123, buckets of 100 rx / 50 tx and 20 rx / 30 tx give rx 120, tx 80
            // and total 200.
            do {
                bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();
                // 10000 lowest possible app uid, 19999 highest possible app uid
                if ((uid >= 10000 && uid < 20000) || uid == 0 || uid == -5) {
                    long bucketTotal = bucket.getRxBytes() + bucket.getTxBytes();
                    long bucketRx = bucket.getRxBytes();
                    long bucketTx = bucket.getTxBytes();
                    TrafficTotals val = new TrafficTotals(bucketTotal,bucketRx, bucketTx);
                    if (totals.containsKey(uid)) {
                        TrafficTotals recoveredValue = totals.get(uid);
                        recoveredValue.add(bucketTotal,bucketRx, bucketTx);
                        totals.put(uid, recoveredValue);
                    } else {
                        totals.put(uid, val);
                    }

                }
            } while (networkStats.hasNextBucket());
            networkStats.close();
            // Iterating the sorted map visits uids in descending total, so entries keep that
            // order.
            TreeMap<Integer, TrafficTotals> sorted = sortByTraffic(totals);
            for (Map.Entry<Integer, TrafficTotals> entry : sorted.entrySet()) {
                AppUsage appUsage = new AppUsage();
                int uid = entry.getKey();
                String name = packageManager.getNameForUid(uid);
                String appLabel = null;
                String packageName;
                // A null name means the uid has no package. Uid 0 gets a fixed label. Uid -5
                // becomes a hotspot row that is added straight to entries, skipping free-app
                // merging. Any other uid is labelled "Name not found".
                if (name == null) {
                    if (uid == 0) {
                        name = "Android OS";
                        appLabel = "Android OS";
                    } else if (uid == -5) {
                        long rx = entry.getValue().getRxBytes();
                        long tx = entry.getValue().getTxBytes();
                        long total = entry.getValue().getTotal();
                        appUsage.setIcon(context.getDrawable(R.drawable.ic_hotspot));
                        appUsage.setUid(uid);
                        appUsage.setLabel("Tethering & portable hotspot");
                        appUsage.setRxBytes(rx);
                        appUsage.setTxBytes(tx);
                        appUsage.setTotalBytes(total);
                        entries.add(appUsage);
                        continue;

                    } else {
                        name = "Name not found";
                        appLabel = "Name not found";
                    }
                }
                long rx = entry.getValue().getRxBytes();
                long tx = entry.getValue().getTxBytes();
                long total = entry.getValue().getTotal();

                // For a shared uid, the name is the shared user id followed by a colon and the
                // uid, so only the part before the colon is kept. For example,
                // "com.google.uid.shared:10013" gives "com.google.uid.shared", which then gets a
                // fixed label.
                packageName = name.split(":")[0];
                if (packageName.equalsIgnoreCase("com.google.uid.shared")) {
                    appLabel = "Google Play Services";
                }

                // Any label not set above comes from the installed app. If no such package exists,
                // as with other shared user ids, the package name itself is used.
                if (appLabel == null) {
                    ApplicationInfo applicationInfo;
                    try {
                        applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (final PackageManager.NameNotFoundException e) {
                        appLabel = packageName;
                    }
                }
                try {
                    Drawable icon = packageManager.getApplicationIcon(packageName);
                    appUsage.setIcon(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    //means it's not an app
                    appUsage.setIcon(context.getDrawable(R.drawable.ic_default_android));
                }

                appUsage.setUid(uid);
                appUsage.setLabel(appLabel);
                appUsage.setRxBytes(rx);
                appUsage.setTxBytes(tx);
                appUsage.setTotalBytes(total);

                // An app listed in a free-app group is stored only in that group, so it never
                // appears twice.
                if (!mergeIntoFreeApp(packageName, appUsage)) {
                    entries.add(appUsage);
                }
            }
            // The whole-device total is queried over the same window and subscriber. Traffic from
            // uids skipped above therefore still counts toward the plan.
            NetworkStats.Bucket deviceBucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subId, startMillis, endMillis);
            long deviceTotal = deviceBucket.getRxBytes() + deviceBucket.getTxBytes();
            // Free-app usage is taken out of the device total. For example, a total of 900, free
            // app usage of 300 and free overage of 50 gives 650.
            long usageMinusFreeApps = deviceTotal - sumFreeAppsTotal() + sumFreeAppsOverage();
            double percentUsed = usagePercent(usageMinusFreeApps);
            // The int percent truncates the double, so 65.9 becomes 65.
            usageLevel = new UsageLevel(settingsStore.isUnlimited(), (int)percentUsed, percentUsed, usageMinusFreeApps);

        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            ((android.support.v7.app.AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.query_summary_error,
                            Toast.LENGTH_LONG).show();
                }
            });
            usageLevel = new UsageLevel(false, 0, 0, 0);
            entries = new ArrayList<>();
        }
        adapter = new UsageListAdapter(context, usageLevel, freeApps, entries, settingsStore,false);
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    /**
     * Reads the int stored under sp_pl_ty. A value of 1 returns the long under sp_pl_en_da, or 0
     * if that is missing. A value of 0 returns the current time. A missing key (-1) or any other
     * value returns 0.
     */
    private long getPlanEndTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        int state;
        long endDate = 0;
        state = sharedPreferences.getInt("sp_pl_ty", -1);
        if (state == -1) {
            endDate = 0;
        } else if (state == 1) {
            endDate = sharedPreferences.getLong("sp_pl_en_da", 0);
        } else if (state == 0) {
            endDate = currentTimeMillis();
        }
        return endDate;

    }


    /**
     * Keys are ordered by UidComparator. putAll works because the comparator reads totals from the
     * passed map, not from the TreeMap being filled.
     */
    private TreeMap<Integer, TrafficTotals> sortByTraffic(Map<Integer,TrafficTotals> unsortedTotals) {
        Comparator comparator = new UidComparator(unsortedTotals);
        TreeMap<Integer, TrafficTotals> sortedTotals =
                new TreeMap<>(comparator);
        sortedTotals.putAll(unsortedTotals);
        return sortedTotals;
    }

    /**
     * Copies the usage into the first free-app entry whose package name matches and returns true.
     * The outer break stops the search after that match. Returns false when no group lists the
     * package.
     */
    private boolean mergeIntoFreeApp(String packageName, AppUsage entry) {
        boolean seen = false;
        for (UsageTally app: freeApps) {
            for(AppUsage appEntry: app.getEntries()) {
                if (appEntry.getPackageName().equals(packageName)) {
                    appEntry.copyFrom(entry);
                    seen = true;
                    break;
                }
            }
            if (seen) {
                break;
            }
        }
        return seen;
    }
    /**
     * Orders uids by descending total, with -5 first when hasTethering is set. It never returns 0,
     * so two uids with equal totals stay as separate keys instead of one replacing the other.
     * Every key compared must be present in base.
     */
    class UidComparator implements Comparator {
        Map<Integer,TrafficTotals> base;

        public UidComparator(Map<Integer,TrafficTotals> base) {
            this.base = base;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareUsage((Integer)o1, (Integer)o2);
        }

        public int compareUsage(Integer a, Integer b) {
            if (hasTethering && a == -5) {
                return -1;
            } else if (hasTethering && b == -5) {
                return 1;
            } else if (base.get(a).getTotal() >= base.get(b).getTotal()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Parses the JSON array stored under sp_free_apps with Gson into FreeAppsModel objects. Each
     * becomes a UsageTally carrying its baseline and unlimited flag, plus one AppUsage per app
     * name. Each AppUsage holds only the package name until mergeIntoFreeApp fills it. A missing
     * key gives an empty list.
     */
    private ArrayList<UsageTally> loadFreeApps() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("sp_free_apps", null);
        if (json != null) {
            Gson gson = new Gson();
            FreeAppsModel[] data = gson.fromJson(json, FreeAppsModel[].class);

            ArrayList<UsageTally> tallies = new ArrayList<>();
            for (FreeAppsModel datum : data) {
                UsageTally usageTally = new UsageTally();
                usageTally.setBaseline(datum.getDurationMillis());
                usageTally.setUnlimited(datum.isUnlimited());

                for (String name : datum.getAppNames()) {
                    AppUsage entry = new AppUsage();
                    entry.setPackageName(name);
                    usageTally.addEntry(entry);
                }
                tallies.add(usageTally);
            }
            return tallies;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Sum of every group's overage, which loadUsage adds back to the device total so it counts
     * toward the plan.
     */
    private long sumFreeAppsOverage() {
        if (freeApps.isEmpty()) {
            return 0;
        }

        long totalOverage = 0;
        for (UsageTally tally : freeApps) {
            totalOverage += tally.getOverage();
        }
        return totalOverage;
    }

    /**
     * Sum of every group's total, which loadUsage subtracts from the device total.
     */
    private long sumFreeAppsTotal() {
        if (freeApps.isEmpty()) {
            return 0;
        }

        long total = 0;
        for (UsageTally tally : freeApps) {
            total += tally.getTotal();
        }
        return total;
    }

    /**
     * Returns currentUsage as a percent of the long stored under sp_pl_raw_da; for example, 650
     * against 1000 gives 65.0. A missing or zero limit returns 0, so no percentage is computed
     * against a zero limit. Dividing by a double keeps the fraction.
     */
    private double usagePercent(long currentUsage) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        long rawLimit = sharedPreferences.getLong("sp_pl_raw_da", 0);
        if (rawLimit == 0) {
            return rawLimit;
        }
        return currentUsage * 100 / (double) rawLimit;
    }
}
