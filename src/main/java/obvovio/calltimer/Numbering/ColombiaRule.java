/*
 * Normalizes Colombian numbers to exactly 10 digits and splits them into a three-character
 * operator code and the rest for the lookup. It uses no area code, so the area-code methods throw.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.calltimer.full.R;

import java.util.Locale;

import obvovio.calltimer.AreaCodeValidator;

/**
 * Numbers like: +57 3151234321
 * operator code: 315
 * number: 1234321
 */
class ColombiaRule extends NumberingFactory.NumberingRule {

    ColombiaRule(Context context) {
        super(context);
    }

    @Override
    public int getExampleResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAreaCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getWhereClause() {
        return String.format(Locale.US, "%s=? and %s<=?", "h_a", "h_b");
    }

    @Override
    public String[] splitNumber(String normalized) {
        // 3151234321 gives [315, 1234321]. A code starting with 03 loses those two characters, so
        // 0312345678 gives [1, 2345678].
        return new String[]{normalized.substring(0, 3).replaceAll("^03", ""), normalized.substring(3)};
    }

    @Override
    public String normalize(String number) {
        String cleaned = AreaCodeValidator.cleanNumber(number);

        int len = cleaned.length();
        if (len > 10) {
            boolean hasExplicitPrefix = cleaned.matches("(005|007|009|00414|00468|00456|00444)" + ".*$");
            if (!hasExplicitPrefix) {
                // Keeps the last 10 digits, so 573151234321 becomes 3151234321. Numbers starting
                // with one of the listed prefixes stay longer than 10 digits and so return null.
                cleaned = cleaned.substring(len - 10);
            }
        }

        if (!isValidNumber(cleaned)) {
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
        return R.raw.pnn2;
    }

    @Override
    public boolean usesAreaCode() {
        return false;
    }

    @Override
    public String getSortOrder() {
        return "h_b desc";
    }
}
