package obvovio.calltimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvovio.calltimer.Numbering.NumberingFactory;

/**
 * Country numbering rules, the raw numbering data and the encryption of its stored names.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaCodeValidatorTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private NumberingFactory.NumberingRule ruleFor(String countryIso, String areaCode) {
        context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putString("sp_cou_iso", countryIso).commit();
        if (areaCode != null) {
            assertTrue(AreaCodeValidator.saveAreaCode(context, areaCode));
        }
        return NumberingFactory.getRule(context);
    }

    @Test
    public void areaCodeNeedsTwoToFourDigitsAfterTheTrunkZero() {
        assertFalse(AreaCodeValidator.saveAreaCode(context, "5"));
        assertFalse(AreaCodeValidator.saveAreaCode(context, "55a"));
        assertTrue(AreaCodeValidator.saveAreaCode(context, "055"));
        assertEquals(55, ruleFor("mx", null).getAreaCode());
    }

    @Test
    public void mexicanNumbersBecomeTenDigits() {
        NumberingFactory.NumberingRule rule = ruleFor("mx", "55");
        assertEquals("5512345678", rule.normalize("+52 55 1234 5678"));
        assertEquals("5512345678", rule.normalize("+52 1 55 1234 5678"));
        assertEquals("5512345678", rule.normalize("044 55 1234 5678"));
        assertEquals("2221234567", rule.normalize("01 222 123 4567"));
        assertEquals("5512345678", rule.normalize("1234-5678"));
        assertNull(rule.normalize("12345"));
    }

    @Test
    public void brazilianNumbersLoseCountryTrunkAndCarrierPrefixes() {
        NumberingFactory.NumberingRule rule = ruleFor("br", "21");
        assertEquals("2122344321", rule.normalize("+55 21 2234-4321"));
        assertEquals("11987654321", rule.normalize("0055 11 98765-4321"));
        assertEquals("2122344321", rule.normalize("2234-4321"));
        assertEquals("2122344321", rule.normalize("021 2234-4321"));
        assertEquals("2122344321", rule.normalize("0 41 21 2234-4321"));
        assertNull(rule.normalize("12345"));
    }

    @Test
    public void colombianNumbersKeepTheirLastTenDigits() {
        NumberingFactory.NumberingRule rule = ruleFor("co", null);
        assertEquals("3151234567", rule.normalize("+57 315 123 4567"));
        assertEquals("3151234567", rule.normalize("315 123 4567"));
        assertNull(rule.normalize("009 57 315 123 4567"));
    }

    @Test
    public void indianNumbersLoseTheTrunkZeroOrGainTheAreaCode() {
        NumberingFactory.NumberingRule rule = ruleFor("in", "011");
        assertEquals("9876543210", rule.normalize("09876543210"));
        assertEquals("9876543210", rule.normalize("+91 98765 43210"));
        assertEquals("1123456789", rule.normalize("2345 6789"));
        assertNull(rule.normalize("987654321"));
    }

    @Test
    public void importedDataFindsCompanyAndPlace() {
        String[][] cases = {
                {"mx", "+52 1 81 8300 1234", "OPERADOR MOVIL EJEMPLO", "MONTERREY, NUEVO LEON"},
                {"co", "+57 315 123 4567", "OPERADOR MOVIL EJEMPLO", "BOGOTA, BOGOTA D.C."},
                {"br", "+55 11 98765-4321", "OPERADORA MOVEL EXEMPLO", "SAO PAULO, SAO PAULO"},
                {"in", "09876543210", "MOBILE OPERATOR EXAMPLE", "MUMBAI, MAHARASHTRA"},
        };
        for (String[] c : cases) {
            NumberingFactory.NumberingRule rule = ruleFor(c[0], null);
            assertTrue(c[0], rule.isSupported() && rule.importData());
            assertArrayEquals(c[0], new String[]{c[2], c[3]}, AreaCodeValidator.lookupCompanyInfo(context, c[1]));
        }
        // A number outside every block, and a country without data, give nothing.
        assertArrayEquals(new String[2], AreaCodeValidator.lookupCompanyInfo(context, "09123456789"));
        ruleFor("us", null);
        assertArrayEquals(new String[2], AreaCodeValidator.lookupCompanyInfo(context, "+1 202 555 0100"));
    }

    @Test
    public void storedNamesDecryptWithAFreshEncryptor() throws Exception {
        String stored = AreaCodeValidator.getEncryptor(context).encrypt("Ciudad de Mexico");
        assertEquals("Ciudad de Mexico", AreaCodeValidator.getEncryptor(context).decrypt(stored));
    }
}
