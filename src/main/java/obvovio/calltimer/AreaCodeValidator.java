package obvovio.calltimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import obvovio.calltimer.Numbering.AesEncryptor;
import obvovio.calltimer.Numbering.Blablabla;
import obvovio.calltimer.Numbering.DbNotOpenedException;
import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.Numbering.PnnDatabase;

/**
 * Phone number helpers for caller ID: cleaning, the home area code, and the carrier and place of a
 * number from the numbering database.
 */
public class AreaCodeValidator {

    private static final String PREF_FILE_NAME = "sp_my_sh_pr_86";

    /**
     * Keeps the digits and a leading plus; for example "+52 (55) 1234-4321" becomes
     * "+525512344321".
     */
    public static String cleanNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * Keeps the characters the free-number list stores: digits, '*', '#' and '+'.
     */
    public static String formatNumber(String number) {
        return number.replaceAll("[^0-9*#+]", "");
    }

    /**
     * The encryptor for the names in the numbering database. The IV is fixed, taken from the first
     * 16 bytes of the key (zero bytes when there is no key), so names stored in one run decrypt in
     * a later one.
     */
    public static AesEncryptor getEncryptor(Context context) throws Blablabla.BlablablaException {
        byte[] key = Blablabla.getKeyProvider(context).a();
        byte[] iv = key == null ? new byte[16] : Arrays.copyOf(key, 16);
        return new AesEncryptor(key, iv);
    }

    /**
     * Stores the home area code that the country rules put in front of local numbers. It must have
     * 2 to 4 digits once a leading trunk 0 is dropped, so "055" is stored as 55.
     */
    public static boolean saveAreaCode(Context context, String areaCode) {
        String digits = areaCode.trim().replaceFirst("^0+", "");
        if (!digits.matches("\\d{2,4}")) {
            return false;
        }
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putInt("sp_tl_cl_id_cd", Integer.parseInt(digits)).apply();
        return true;
    }

    /**
     * Company and place ("MUNICIPIO, ESTADO") of a number. Entries stay null when the country has
     * no numbering data or the number is not found.
     */
    public static String[] lookupCompanyInfo(Context context, String number) {
        String[] info = new String[2];
        if (!NumberingFactory.getRule(context).isSupported()) {
            return info;
        }
        PnnDatabase db = null;
        try {
            db = PnnDatabase.getInstance(context);
            // NDC, estado, municipio, compania
            String[] details = db.getNumberDetails(number);
            if (details != null) {
                info[0] = details[3];
                if (TextUtils.isEmpty(details[2])) info[1] = details[1];
                else if (TextUtils.isEmpty(details[1])) info[1] = details[2];
                else info[1] = details[2] + ", " + details[1];
            }
        } catch (DbNotOpenedException | Blablabla.BlablablaException e) {
            Log.e("AreaCodeValidator", "lookupCompanyInfo: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return info;
    }

    /**
     * Turns on the country override that NumberingFactory honours, starting from the current
     * country, so the debug screen can change it.
     */
    public static void enableDebugMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (!preferences.contains("debug_cou_iso")) {
            preferences.edit().putString("debug_cou_iso", NumberingFactory.getCountryIso(context)).apply();
        }
    }
}
