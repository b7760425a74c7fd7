/*
 * Rule returned for any country without its own rule. isSupported and importData report false, and
 * every other method throws UnsupportedOperationException, so callers must check isSupported
 * before using the rule.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

class UnsupportedRule extends NumberingFactory.NumberingRule {

    UnsupportedRule(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean importData() {
        // Returns false without opening PnnDatabase, unlike the base implementation.
        return false;
    }

    @Override
    public int getAreaCode() {
        // Overridden so that it throws instead of reading the stored area code.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getWhereClause() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] splitNumber(String numberNormalized) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String normalize(String number) {
        throw new UnsupportedOperationException();
    }

    @Override
    boolean isValidNumber(String number) {
        throw new UnsupportedOperationException();
    }

    @Override
    int getDataResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean usesAreaCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getExampleResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSortOrder() {
        throw new UnsupportedOperationException();
    }
}
