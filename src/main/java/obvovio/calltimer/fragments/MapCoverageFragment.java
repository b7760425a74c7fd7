/*
 * Chooses one of four layouts when its view is created: a map in a WebView when location
 * permission is held, both location providers are on and a network is connected, or else a screen
 * for the missing network, the disabled providers or the missing permission. The map screen asks
 * the fused location client for the last known location and loads a URL built by MapUrls from its
 * latitude, longitude and the country ISO passed to newInstance. The refresh and permission paths
 * cast the host to ToolCoverageActivity and call refreshCoverageFragment, so the host must be that
 * activity. Two flags, permissionRequested and settingsPromptShown, track the permission dialog so
 * that after a lasting refusal the app-settings screen is opened instead of asking again.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calltimer.full.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import obvovio.calltimer.activities.ToolCoverageActivity;
import obvovio.calltimer.f.MapUrls;

public class MapCoverageFragment extends Fragment {

    private Context context;
    /**
     * Assigned only on the map path, so code that touches it, such as loadMapForLocation, runs
     * only after that layout was built.
     */
    private WebView webView;
    private String countryIso;
    private ProgressBar mProgressBar;
    private FusedLocationProviderClient locationClient;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; as a final int with
     * a constant initializer it can serve as a switch case label.
     */
    private final int locationRequestCode = 1;
    /**
     * Set when the button asks with no rationale due; a denial leads to the settings screen only
     * once this is true.
     */
    private boolean permissionRequested;
    /**
     * Set by the first denial that arrives with permissionRequested true and no rationale; after
     * that the button opens app settings directly instead of asking again.
     */
    private boolean settingsPromptShown;
    private final String tag = "FragCoverage";

    public static MapCoverageFragment newInstance(String countryIso) {
        Bundle args = new Bundle();
        args.putString("frag_cov_con_iso", countryIso);
        MapCoverageFragment mapCoverageFragment = new MapCoverageFragment();
        mapCoverageFragment.setArguments(args);
        return mapCoverageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // getArguments() must be non-null, so the fragment has to be created through newInstance;
        // a bundle without the key yields "default".
        countryIso = getArguments().getString("frag_cov_con_iso", "default");
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Checks run in the order permission, location providers, network, and the first that
        // fails picks the layout; with permission granted but location off, the no-GPS screen
        // shows even when there is no network.
        if (hasLocationPermission()) {
            if (isGpsEnabled()) {
                if (isNetworkAvailable()) {
                    rootView = inflater.inflate(R.layout.fragment_map_coverage, container, false);
                    webView = (WebView) rootView.findViewById(R.id.frag_map_coverage_webview);
                    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onReceivedError(
                                WebView view, int errorCode, String description,
                                String failingUrl) {
                            super.onReceivedError(view, errorCode,  description, failingUrl);
                            // Hiding the bar here as well as in onPageFinished keeps a failed load
                            // from leaving the spinner up.
                            mProgressBar.setVisibility(View.GONE);
                            // The toast shows only the numeric WebViewClient error code, not its
                            // description.
                            Toast.makeText(context, "Error Code: " + errorCode, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                        WebResourceResponse errorResponse) {
                            // HTTP errors are ignored
                        }
                    });

                    // The map URL is loaded only inside the success callback, since
                    // getLastLocation answers asynchronously.
                    locationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // The location can be null.
                                    loadMapForLocation(location);

                                }
                            });

                } else {
                    rootView = inflater.inflate(R.layout.frag_map_coverage_no_network, container, false);
                    Button refreshButton = (Button) rootView.findViewById(R.id.frag_map_coverage_no_network_refresh_button);
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((ToolCoverageActivity) getActivity()).refreshCoverageFragment();
                        }
                    });
                }
            } else {
                rootView = inflater.inflate(R.layout.frag_map_coverage_no_gps, container, false);
                // The no-GPS layout reuses the no-network refresh button id, so both layouts must
                // define a button with that id.
                Button refreshButton = (Button) rootView.findViewById(R.id.frag_map_coverage_no_network_refresh_button);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ToolCoverageActivity) getActivity()).refreshCoverageFragment();
                    }
                });
            }
        } else {
            rootView = inflater.inflate(R.layout.frag_map_coverage_no_location, container, false);
            Button permissionButton = (Button) rootView.findViewById(R.id.frag_map_coverage_no_location_button);
            permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a rationale due, the system dialog is simply shown again; without one
                    // it is either a first request or a lasting refusal, and settingsPromptShown
                    // tells them apart so the second case opens app settings.
                    if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                locationRequestCode);
                    } else {
                        if (settingsPromptShown) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                    locationRequestCode);
                            // Marks that a request went out with no rationale, which
                            // onRequestPermissionsResult requires before it treats a denial as
                            // lasting.
                            permissionRequested = true;
                        }
                    }
                }
            });
        }

        return rootView;
    }

    private boolean hasLocationPermission() {
        // Below API 23 permissions are granted at install, so the runtime check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both the GPS and the network provider must be on; either one off reports false and selects
     * the no-GPS layout.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        if (locationManager != null) {
            try {
                isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return isGpsEnabled && isNetworkEnabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled; results for any other code fall through the
            // switch untouched.
            case locationRequestCode: {
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((ToolCoverageActivity) getActivity()).refreshCoverageFragment();
                } else {
                    // Asked before and no rationale to show: open the app settings once.
                    if(permissionRequested &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        // The settings screen opens only on the first such denial; later denials
                        // leave the flag set, and the button then opens settings on its own.
                        if (!settingsPromptShown) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                        settingsPromptShown = true;
                    }
                }
                break;
            }

        }

    }

    /**
     * A connecting network counts as available, so the map layout can be chosen before the link is
     * fully up.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * On null it asks again two seconds later with no limit, repeating until a location arrives.
     */
    private void loadMapForLocation(Location location) {
        if (location != null) {
            // Latitude and longitude go in as their String.valueOf decimal forms, for example
            // 48.8566 and 2.3522, alongside the country ISO from the arguments.
            final String url = MapUrls.buildMapUrl(String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), countryIso);
            // The WebView is non-null here because this method is only reached from the map layout
            // path.
            webView.loadUrl(url);
        } else {
            // The retry is posted, so the main thread is not blocked while it waits.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each retry makes a fresh getLastLocation call and feeds its result back into
                    // this method, so a later non-null location ends the loop.
                    locationClient
                            .getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // The location can be null.
                                    loadMapForLocation(location);

                                }
                            });
                }
            }, 2000);
        }
    }

}
