/*
 * Normalizes Mexican numbers to 10 digits and splits off a two- or three-digit area code for the
 * lookup. Seven- or eight-digit numbers get the stored area code, and longer ones lose a leading
 * +52, +521, 044 or 01. Any result that is not 10 digits gives null.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.calltimer.full.R;

import java.util.Locale;
import java.util.regex.Pattern;

import obvovio.calltimer.AreaCodeValidator;

/**
 * Numbers like: +52 (55) 1234-4321
 * area code: +52 55
 * number: 1234-4321
 */
class MexicoRule extends NumberingFactory.NumberingRule {

    private static Pattern prefixPattern = Pattern.compile("^(\\+521?|044|01)");

    MexicoRule(Context context) {
        super(context);
    }

    @Override
    public String getWhereClause() {
        // Single-range lookup: with h_b desc, the first row has the largest h_b not above the rest
        // of the number.
        return String.format(Locale.US, "%s=? and %s<=?", "h_a", "h_b");
    }

    @Override
    public String[] splitNumber(String normalized) {
        // 5512344321 gives [55, 12344321], and 2221234567 gives [222, 1234567].
        int prefixSize = normalized.matches("(55|81|33).*$") ? 2 : 3;

        return new String[]{normalized.substring(0, prefixSize), normalized.substring(prefixSize)};
    }

    @Override
    public String normalize(String number) {

        String cleaned = AreaCodeValidator.cleanNumber(number);
        int len = cleaned.length();

        if (len < 7) { // too short, left as is
        }
        else if (len < 9) { // 7 or 8 digits
            // prepend the stored area code if there is one
            int areaCode = getAreaCode();
            // With area code 55, 12344321 becomes 5512344321. When no area code is stored, the
            // number stays short and fails validation.
            cleaned = (areaCode > 0 ? areaCode + cleaned : cleaned);
        } else if (len == 9) { // XXXXXXX-X
            // left as is
        } else if (len > 10) {
            // 0445512344321 becomes 5512344321.
            cleaned = prefixPattern.matcher(cleaned).replaceFirst("");
        }

        if ( !isValidNumber(cleaned) ) {
            return null;
        }

        return cleaned;
    }

    @Override
    boolean isValidNumber(String number) {
        return number.length() == 10 && number.matches("\\d+");
    }

    @Override
    int getDataResId() {
        return R.raw.pnn1;
    }

    @Override
    public boolean usesAreaCode() {
        return true;
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleMx;
    }

    @Override
    public String getSortOrder() {
        return "h_b desc";
    }
}
