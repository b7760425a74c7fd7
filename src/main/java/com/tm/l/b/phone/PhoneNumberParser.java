/*
 * Parses a dialed number against the caller's region with PhoneNumberUtil and reports whether the
 * call is national or international, the number type and the area prefix. parseNumber reduces the
 * text to digits, extractCountryCode reads an international code after a "00" or "+" start,
 * getCandidateRegions lists the regions to try, and parseWithCandidates tries each region until
 * one validates the number, after which buildInfo fills the result. Parse exceptions are reported
 * and skipped; no validating region, or input shorter than two characters, gives a default
 * PhoneNumberInfo. maskNumber is a separate static helper that hides the tail of a number.
 */
package com.tm.l.b.phone;

import android.util.Pair;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberParser {
    public PhoneNumberParser() {
    }

    // Replaces the trailing digits with fixed digits, more of them for longer numbers.
    public static String maskNumber(String phone) {
        // Null input returns the empty string.
        String res = "";
        if (phone != null) {
            int length = phone.length();
            if (length < 4) {
                res = phone;
            } else if (length < 6) {
                // For example "12345" (length 5) becomes "123" + "23".
                length -= 2;
                res = phone.substring(0, length) + "23";
            } else if (length < 8) {
                length -= 3;
                res = phone.substring(0, length) + "234";
            } else {
                // For example "0123456789" (length 10) becomes "012345" + "2345"; the result
                // always keeps the original length.
                res = phone.substring(0, length - 4) + "2345";
            }
        }

        return res;
    }

    public PhoneNumberInfo parseNumber(String phone, String sCC) {
        String str = normalizeDigits(phone);
        // Two characters are required because extractCountryCode reads the first two; null or
        // shorter input gives a default info.
        return str != null && str.length() >= 2?this.parseWithCandidates(str, sCC):new PhoneNumberInfo();
    }

    private Pair<Integer, String> extractCountryCode(String phone, String sCC) {
        String str = "";
        PhoneNumberUtil pn = PhoneNumberUtil.getInstance();
        Integer iCC = null;
        // 48 is '0' and 43 is '+'; since normalizeDigits turns a leading '+' into "00", the plus
        // check only matters for text that was not normalized.
        boolean isFirstZero = phone.charAt(0) == 48;
        boolean isSecondZero = phone.charAt(1) == 48;
        boolean isPlus = phone.charAt(0) == 43;
        int start = -1;
        if(isFirstZero && isSecondZero || isPlus) {
            // Skips leading zeros and plus signs to find start, then grows the candidate code one
            // digit at a time, up to three digits, stopping at the first one that maps to a real
            // region ("ZZ" means none). Example: "004930123" gives start 2; "4" maps to no region,
            // "49" does, so str becomes "30123".
            for(int i = 0; i < phone.length(); ++i) {
                if (start == -1) {
                    if (phone.charAt(i) != 48 && phone.charAt(i) != 43) {
                        start = i;
                    }
                } else if (i - start <= 3) {
                    iCC = (int)Long.parseLong(phone.substring(start, i));
                    String nsCC = pn.getRegionCodeForCountryCode(iCC);
                    if (nsCC != null && !nsCC.equals("ZZ")) {
                        // The remainder after the code, used as a second parse attempt; it stays
                        // "" when no code is matched.
                        str = phone.substring(i);
                        break;
                    }
                }
            }
        }

        // Without any parsed code, the country code of the given region is used.
        if(iCC == null) {
            iCC = pn.getCountryCodeForRegion(sCC);
        }

        return new Pair(iCC, str);
    }

    // The given region comes first when it belongs to the country code, otherwise only the code's regions are tried.
    private List<String> getCandidateRegions(int iCC, String sCC) {
        List<String> validRegions = new ArrayList<>();
        // Example: sCC "US" with code 1 gives "US" followed by all regions of code 1, so the
        // caller's own region is tried first; if sCC is not among them, only the code's regions
        // are tried and any match counts as international.
        validRegions.add(sCC);
        List<String> regionCodes = PhoneNumberUtil.getInstance().getRegionCodesForCountryCode(iCC);
        if (regionCodes.contains(sCC)) {
            validRegions.addAll(regionCodes);
            regionCodes = validRegions;
        }

        return regionCodes;
    }

    private PhoneNumberInfo parseWithCandidates(String str, String sCC) {
        PhoneNumberUtil pn = PhoneNumberUtil.getInstance();
        Pair<Integer, String> phoneInfo = this.extractCountryCode(str, sCC);
        if (phoneInfo.first == null) {
            return new PhoneNumberInfo();
        } else {
            int iCC = (phoneInfo.first).intValue();
            List<String> candidateRegions = this.getCandidateRegions(iCC, sCC);
            Iterator regionIterator = candidateRegions.iterator();

            while (regionIterator.hasNext()) {
                String nsCC = (String) regionIterator.next();
                Logger.logInfo("RO.PHONE_NUMBER_CLASSIFIER", "parseNumber - sCC: " + nsCC);

                try {
                    // The full normalized text is tried first, then the part after the extracted
                    // code; a region is skipped only when both fail validation.
                    Phonenumber.PhoneNumber pnp = pn.parse(str, nsCC);
                    if (!this.isValidForRegion(pnp, nsCC)) {
                        pnp = pn.parse(phoneInfo.second, nsCC);
                        if(!this.isValidForRegion(pnp, nsCC)) {
                            continue;
                        }
                    }

                    return buildInfo(sCC, iCC, nsCC, pnp);
                } catch (Exception e) {
                    TMCoreMediator.reportException(e);
                }
            }

            return new PhoneNumberInfo();
        }
    }

    private PhoneNumberInfo buildInfo(String sCC, int iCC, String nsCC, Phonenumber.PhoneNumber pnp) {
        PhoneNumberInfo info = new PhoneNumberInfo();
        info.setPrefix(this.formatPrefix(pnp, iCC));
        info.setNumberType(toNumberType(PhoneNumberUtil.getInstance().getNumberType(pnp)));
        // National only when the matching region is the caller's own region; a match in another
        // region sharing the country code counts as international.
        if (sCC.equals(nsCC)) {
            info.setCallDirection(CallDirection.NATIONAL);
        } else {
            info.setCallDirection(CallDirection.INTERNATIONAL);
        }

        return info;
    }

    private String formatPrefix(Phonenumber.PhoneNumber pnp, int iCC) {
        String nationalNumber = PhoneNumberUtil.getInstance().getNationalSignificantNumber(pnp);
        int areaCodeLength = PhoneNumberUtil.getInstance().getLengthOfGeographicalAreaCode(pnp);
        // Example: iCC 49 with national number "30123456" and area length 2 gives "+49-30";
        // numbers without a geographic area code get "".
        return areaCodeLength > 0 ? "+" + iCC + "-" + nationalNumber.substring(0, areaCodeLength) : "";
    }

    private boolean isValidForRegion(Phonenumber.PhoneNumber pnp, String sCC) {
        PhoneNumberUtil pn = PhoneNumberUtil.getInstance();
        // A number must be valid on its own and also belong to the given region.
        if(!pn.isValidNumber(pnp)) {
            return false;
        }
        return pn.isValidNumberForRegion(pnp, sCC);
    }

    private NumberType toNumberType(PhoneNumberUtil.PhoneNumberType pnt) {
        NumberType numberType;
        // Only these three library types are mapped; every other type becomes UNKNOWN.
        switch(pnt) {
            case FIXED_LINE:
                numberType = NumberType.FIXED_LINE;
                break;
            case MOBILE:
                numberType = NumberType.MOBILE;
                break;
            case FIXED_LINE_OR_MOBILE:
                numberType = NumberType.FIXED_LINE_OR_MOBILE;
                break;
            default:
                numberType = NumberType.UNKNOWN;
        }

        return numberType;
    }

    // Keeps only digits; a leading '+' becomes "00".
    private String normalizeDigits(String str) {
        String out = null;
        if(str != null) {
            StringBuilder builder = new StringBuilder(str.length());
            char[] chars = str.toCharArray();
            int length = chars.length;

            // Example: "+49 (30) 123" becomes "004930123"; a '+' anywhere but first, spaces and
            // other symbols are dropped.
            for(int i = 0; i < length; ++i) {
                char c = chars[i];
                int newdigit = Character.digit(c, 10);
                if(newdigit != -1) {
                    builder.append(newdigit);
                } else if(i == 0 && c == 43) {
                    builder.append("00");
                }
            }

            out = builder.toString();
        }

        return out;
    }

    public enum NumberType {
        UNKNOWN(-1),
        FIXED_LINE(0),
        MOBILE(1),
        FIXED_LINE_OR_MOBILE(2);

        private final int value;

        private NumberType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum CallDirection {
        UNKNOWN(-1),
        INTERNATIONAL(0),
        NATIONAL(1);

        private final int value;

        private CallDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
