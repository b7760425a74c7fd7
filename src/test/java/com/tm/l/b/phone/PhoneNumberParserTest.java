package com.tm.l.b.phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Classification of the numbers in the call log: number type, national or international, and the
 * area-code prefix, as seen from the SIM's country.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberParserTest {

    private final PhoneNumberParser parser = new PhoneNumberParser();

    @Test
    public void nationalFixedLineGetsItsAreaCodePrefix() {
        // The leading 0 is the national trunk prefix; the area code follows it in the prefix:
        // +49-30.
        PhoneNumberInfo info = parser.parseNumber("030 12345678", "DE");

        assertEquals(PhoneNumberParser.NumberType.FIXED_LINE, info.getNumberType());
        assertEquals(PhoneNumberParser.CallDirection.NATIONAL, info.getCallDirection());
        assertEquals("+49-30", info.getPrefix());
    }

    @Test
    public void mobileNumberInInternationalFormOfTheOwnCountryIsNational() {
        // +49 is the SIM's own country, so the number is national despite the international form.
        PhoneNumberInfo info = parser.parseNumber("+49 151 23456789", "DE");

        assertEquals(PhoneNumberParser.NumberType.MOBILE, info.getNumberType());
        assertEquals(PhoneNumberParser.CallDirection.NATIONAL, info.getCallDirection());
    }

    @Test
    public void numberOfAnotherCountryIsInternational() {
        // 00 dials abroad from DE; country 44 gives the prefix +44-20.
        PhoneNumberInfo info = parser.parseNumber("0044 20 7946 0958", "DE");

        assertEquals(PhoneNumberParser.NumberType.FIXED_LINE, info.getNumberType());
        assertEquals(PhoneNumberParser.CallDirection.INTERNATIONAL, info.getCallDirection());
        assertEquals("+44-20", info.getPrefix());
    }

    @Test
    public void somethingThatIsNoNumberStaysUnknown() {
        // A single digit gives neither a type nor a direction.
        PhoneNumberInfo info = parser.parseNumber("1", "DE");

        assertEquals(PhoneNumberParser.NumberType.UNKNOWN, info.getNumberType());
        assertEquals(PhoneNumberParser.CallDirection.UNKNOWN, info.getCallDirection());
    }
}
