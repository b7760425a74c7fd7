/*
 * Normalizes Brazilian numbers to 10 or 11 digits that start with a two-digit area code, which
 * splitNumber then cuts off for the database lookup. normalize strips a +55 or 0055 prefix,
 * prepends the stored area code to 8-digit numbers and removes leading digits from some longer
 * numbers that start with 0. Anything that does not end up as 10 or 11 digits gives null.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.calltimer.full.R;

import java.util.Locale;
import java.util.regex.Pattern;

import obvovio.calltimer.AreaCodeValidator;

/**
 * Numbers like: +55 21 2234-4321
 * area code: 21
 * number: 2234-4321
 */
class BrazilRule extends NumberingFactory.NumberingRule {

    private static Pattern prefixPattern = Pattern.compile("^(\\+55|0055)");

    BrazilRule(Context context) {
        super(context);
    }

    @Override
    public String getWhereClause() {
        // With the h_b desc sort order, the first matching row is the one for this area code whose
        // h_b is the largest not above the rest of the number.
        return String.format(Locale.US, "%s=? and %s<=?", "h_a", "h_b");
    }

    @Override
    public String[] splitNumber(String normalized) {
        return new String[]{normalized.substring(0, 2), normalized.substring(2)};
    }

    @Override
    public String normalize(String number) {

        String cleaned = AreaCodeValidator.cleanNumber(number);

        cleaned = prefixPattern.matcher(cleaned).replaceFirst("");

        int len = cleaned.length();

        if (len == 8) {
            // With stored area code 21, 22344321 becomes 2122344321.
            cleaned = getAreaCode() + cleaned;
        } else if (len == 10 || (len == 11 && cleaned.charAt(0) != '0')) {
            // already in national format
        } else if (len > 10 && len < 15 && cleaned.charAt(0) == '0' && cleaned.charAt(1) != '0') {
            switch (len) {
                case 11:
                    // 02122344321 becomes 2122344321.
                    cleaned = cleaned.substring(1);
                    break;
                case 12:
                    // Applies only when the fourth digit is 9, as in 021912345678 becoming
                    // 21912345678; otherwise the 12 digits fail validation.
                    if (cleaned.charAt(0) == '0' && cleaned.charAt(3) == '9') {
                        cleaned = cleaned.substring(1);
                    }
                    break;
                case 13:
                    // Drops the 0 and the two digits after it: 0152122344321 becomes 2122344321.
                    cleaned = cleaned.substring(3);
                    break;
                case 14:
                    if (cleaned.charAt(0) == '0' && cleaned.charAt(5) == '9') {
                        cleaned = cleaned.substring(3);
                    }
                    break;
            }
        } else if (len > 13 && cleaned.charAt(0) == '+') {
            // leave numbers with a leading + alone
        } else if (len > 14) {
            // Start 00
            if(cleaned.startsWith("00")) {

            }
        };

        if (!isValidNumber(cleaned)) {
            return null;
        }

        return cleaned;
    }

    @Override
    boolean isValidNumber(String number) {
        int len = number.length();
        return (len == 10 || len == 11) && number.matches("\\d+");
    }

    @Override
    int getDataResId() {
        return R.raw.pnn3;
    }

    @Override
    public boolean usesAreaCode() {
        return true;
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleBr;
    }

    @Override
    public String getSortOrder() {
        return "h_b desc";
    }
}
