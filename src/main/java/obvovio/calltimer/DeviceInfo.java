package obvovio.calltimer;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calltimer.full.BuildConfig;

/**
 * Describes the app build, the device and its network for a support mail.
 */
public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceDetails() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return "App: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") " + BuildConfig.FLAVOR + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Operator: " + tm.getNetworkOperatorName() + " (" + tm.getNetworkCountryIso() + ")";
    }
}
