/*
 * Normalizes Indian numbers to 10 digits and tests prefixes of 2 to 5 digits against the data in
 * one query. Short numbers get the stored area code prepended, and longer ones lose a leading +91,
 * 00 or 0. Anything that is not 10 digits gives null.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.calltimer.full.R;

import java.util.Locale;
import java.util.regex.Pattern;

import obvovio.calltimer.AreaCodeValidator;

public class IndiaRule extends NumberingFactory.NumberingRule {

    /**
     * Strips any repeated +91 followed by an optional 00 or 0.
     */
    private static Pattern prefixPattern = Pattern.compile("^((\\+91)*(00|0)?)");


    public IndiaRule(Context context) {
        super(context);
    }

    @Override
    public String getWhereClause() {
        // Each group matches a row whose h_a is the prefix and whose range from h_b to h_b+h_c
        // holds the rest of the number. The upper bound is cast to INTEGER so it compares as a
        // number. The 12 placeholders line up with the 12 entries splitNumber returns.
        return String.format(Locale.US,
                // one condition per prefix length from 2 to 5 digits
                "( " +
                        "(%s=? " + "and %s<=? " + "and (%s+%s)>=cast(? as INTEGER)) " + "or " +
                "(%s=? " + "and %s<=? " + "and (%s+%s)>=cast(? as INTEGER)) " + "or " +
                "(%s=? " + "and %s<=? " + "and (%s+%s)>=cast(? as INTEGER)) " + "or " +
                "(%s=? " + "and %s<=? " + "and (%s+%s)>=cast(? as INTEGER)) " + ")",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c"
        );
    }

    @Override
    public String[] splitNumber(String numberNormalized) {
        String[] splitted = new String[12];
        for (int i = 0 ; i < 4 ; i++) {
            // For 9876543210, i = 0 gives 98, 76543210, 76543210 and i = 3 gives 98765, 43210,
            // 43210. The rest appears twice because it fills both range checks.
            splitted[i * 3] = numberNormalized.substring(0, i+2);
            splitted[i * 3 + 1] = numberNormalized.substring(i+2);
            splitted[i * 3 + 2] = numberNormalized.substring(i+2);
        }
        return splitted;
    }

    @Override
    boolean isValidNumber(String number) {
        return number.length() == 10 && number.matches("\\d+");
    }

    @Override
    public boolean usesAreaCode() {
        return true;
    }

    @Override
    public String normalize(String number) {
        String cleaned = AreaCodeValidator.cleanNumber(number);

        int len = cleaned.length();

        if (len <= 8) { // up to 8 digits
            // With stored area code 11, 23456789 becomes 1123456789.
            cleaned = getAreaCode() + cleaned;
        } else if (len == 9) { // XXXXXXX-X
            // left as is
        } else if (len > 10) { // remove leading prefix
            // 09876543210 loses its leading 0 and becomes 9876543210.
            cleaned = prefixPattern.matcher(cleaned).replaceFirst("");
        };

        if (!isValidNumber(cleaned)) {
            return null;
        }

        return cleaned;
    }

    @Override
    int getDataResId() {
        return R.raw.pnn4;
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleIn;
    }

    @Override
    public String getSortOrder() {
        return "h_a desc";
    }
}
