/*
 * Builds a map page link from coordinates and a country code. countryToMcc turns a lowercase
 * two-letter country into a numeric code string. buildMapUrl combines that code with the
 * coordinates and fixed mnc and zoom values into one query string, Base64-encodes the whole query,
 * and appends it after the page address. Both methods are static and keep no state.
 */
package obvovio.calltimer.f;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class MapUrls {

    /**
     * Only the listed lowercase codes match, and "uk" and "gb" share one value. Any other string,
     * including uppercase "DE", falls through and returns "0". A null country throws
     * NullPointerException at the switch.
     */
    public static String countryToMcc(String country) {
        String mcc = "0";
        switch (country) {
            case "mx":
                mcc = "334"; break;
            case "co":
                mcc = "732"; break;
            case "cl":
                mcc = "730"; break;
            case "de":
                mcc = "262"; break;
            case "us":
                mcc = "310"; break;
            case "uk":
            case "gb":
                mcc = "234"; break;
            case "es":
                mcc = "214"; break;
        }
        return mcc;
    }

    public static String buildMapUrl(String lat, String lon, String country) {
        // Build query parameters
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("lat", lat);
        builder.appendQueryParameter("lon", lon);
        builder.appendQueryParameter("mcc", countryToMcc(country));
        builder.appendQueryParameter("mnc", "0");
        // appendQueryParameter percent-encodes each value. A Uri that holds only query parameters
        // prints as "?lat=..", so the substring(1) below drops the leading '?'. For example, lat
        // "1.5", lon "2" and country "de" give "lat=1.5&lon=2&mcc=262&mnc=0&zoom=30".
        builder.appendQueryParameter("zoom", "30");

        // Generate encoded query blob
        String queryBlob = builder.build().toString().substring(1);

        // Base64 encode the blob and build url
        byte[] bytes;
        try {
            // Java always supports UTF-8, so the catch and its platform-default fallback are not
            // expected to run.
            bytes = queryBlob.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = queryBlob.getBytes();
        }
        // The encoded text forms the entire query, so the individual parameters do not appear
        // after the '?' in readable form.
        return "https://maps.radioopt.com/v02/ui/index.html?" + Base64.encodeToString(bytes, Base64.DEFAULT);
    }

}
