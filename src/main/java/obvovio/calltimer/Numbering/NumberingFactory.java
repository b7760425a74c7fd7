/*
 * Picks the numbering rule for the user's country and holds the state the rules share.
 * getCountryIso checks first for a debug override, then for a stored country code in the app's
 * preferences, then for the SIM's country, and getRule maps that code to one of four country rules
 * or to UnsupportedRule. NumberingRule keeps the context, caches the stored area code and imports
 * each rule's data resource into PnnDatabase.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Provide currently supported rules to normalize the phone number and remove operator codes.
 */
public class NumberingFactory {
    public static NumberingRule getRule(Context context)
    {
        String countryIso = getCountryIso(context);

        // Cases are lower-case two-letter codes, the form getSimCountryIso returns. Any other
        // value, including the empty string, gives UnsupportedRule.
        switch (countryIso)
        {
            case "mx":
                return new MexicoRule(context);
            case "co": // Colombia
                return new ColombiaRule(context);
            case "br": // Brasil
                return new BrazilRule(context);
            case "in": // India
                return new IndiaRule(context);
            default:
                if (countryIso.length() == 0) {
                    Log.d("NumberingFactory", "getInstance: countryIso is empty");
                }
                // Is not supported
                return new UnsupportedRule(context);
        }
    }

    public static String getCountryIso(Context context) {
        String countryIso;
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        countryIso = sharedPreferences.getString("sp_cou_iso", "");

        // use debug country iso to obtain different behavior depending on what country iso is written
        if (sharedPreferences.contains("debug_cou_iso")) {
            // Returned untrimmed, even when empty, and it overrides both the stored value and the
            // SIM.
            String debugCouIso = sharedPreferences.getString("debug_cou_iso", "");
            Log.d("NumberingFactory", "getCountryIso: contains: " + debugCouIso);
            return debugCouIso;
        }

        if (TextUtils.isEmpty(countryIso)) {
            // Get countryIso from SIM
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Consulted only when no country code is stored. Unlike the stored value, the SIM
            // value is trimmed.
            countryIso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(countryIso)) {
                // The SIM gives no country iso
                countryIso = "";
            } else {
                countryIso = countryIso.trim();
            }
        }

        return countryIso;
    }

    public static abstract class NumberingRule {
        Context context;
        int cachedAreaCode = 0;

        NumberingRule(Context context) {
            this.context = context;
        }

        public int getAreaCode() {
            // 0 also means not loaded, so while no area code is stored the preferences are read on
            // every call. Once the value is non-zero, later changes to the preference are not seen
            // by this rule.
            if (cachedAreaCode == 0) {
                cachedAreaCode = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getInt("sp_tl_cl_id_cd", 0);
            }
            return cachedAreaCode;
        }

        public boolean isSupported() {
            return true;
        }

        /**
         * Imports the rule's data resource on every call and reports whether the import succeeded;
         * open or read errors count as a failed import.
         */
        public boolean importData() {
            PnnDatabase db = null;
            try {
                db = PnnDatabase.getInstance(context);
                return db.importFromResource(getDataResId());
            } catch (DbNotOpenedException | IOException e) {
                return false;
            } finally {
                if (db != null) {
                    // Runs after the return value is computed, so the database is closed on
                    // success and on failure.
                    db.close();
                }
            }
        }

        abstract int getDataResId();

        public abstract String getWhereClause();

        /**
         * Each shown rule returns as many entries as its getWhereClause has placeholders: 2, or 12
         * for IndiaRule.
         */
        public abstract String[] splitNumber(String normalized);

        public abstract String getSortOrder();

        /**
         * Each shown rule returns null when the cleaned number fails isValidNumber.
         */
        public abstract String normalize(String number);

        abstract boolean isValidNumber(String number);

        public abstract boolean usesAreaCode();

        public abstract int getExampleResId();
    }
}
