/*
 * Holds the outcome of one number parse: call direction, number type and area prefix. Every field
 * starts at UNKNOWN or the empty string, so a freshly built instance is also the result the parser
 * gives when a number cannot be parsed.
 */
package com.tm.l.b.phone;

public class PhoneNumberInfo {
    private PhoneNumberParser.CallDirection callDirection= PhoneNumberParser.CallDirection.UNKNOWN;
    private PhoneNumberParser.NumberType numberType = PhoneNumberParser.NumberType.UNKNOWN;
    /**
     * Set to "+<country code>-<area code>" for geographic numbers, otherwise left empty.
     */
    private String prefix = "";

    public PhoneNumberInfo() {
    }

    public PhoneNumberParser.CallDirection getCallDirection() {
        return this.callDirection;
    }

    public void setCallDirection(PhoneNumberParser.CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    public PhoneNumberParser.NumberType getNumberType() {
        return this.numberType;
    }

    public void setNumberType(PhoneNumberParser.NumberType numberType) {
        this.numberType = numberType;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
