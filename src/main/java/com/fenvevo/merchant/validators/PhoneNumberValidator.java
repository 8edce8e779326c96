package com.fenvevo.merchant.validators;

import android.text.TextUtils;

import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

import java.util.Locale;

public class PhoneNumberValidator {

    /**
     * For GB this is "00" + "44" = "0044".
     */
    protected static String getFullCountryPrefix(final CountryValidationRule rule) {
        return rule.getInternationalPrefix() + rule.getCountryPrefix();
    }

    /**
     * Builds the pattern for the part after the country prefix: the mobile prefix, then the
     * subscriber digits. GB gives "^(7)[0-9]{9}$" and AT gives "^(6)[0-9]{3,12}$". The group keeps
     * an alternation such as ES's "6[0-9]|7[1-9]" inside the prefix. If either length is 0 or
     * less, any positive number of digits is accepted.
     */
    private static String getNationalNumberRegex(final CountryValidationRule rule) {
        final String mobilePrefixRegex = String.format("^(%s)", rule.getMobilePrefixRegex());
        final String regularNumberRegex;
        if (rule.getSubscriberNumberLengthMin() > 0 && rule.getSubscriberNumberLengthMax() > 0) {
            if (rule.getSubscriberNumberLengthMin() == rule.getSubscriberNumberLengthMax()) {
                regularNumberRegex = String.format(Locale.ENGLISH, "%s[0-9]{%d}$",
                        mobilePrefixRegex, rule.getSubscriberNumberLengthMin());
            } else {
                regularNumberRegex = String.format(Locale.ENGLISH, "%s[0-9]{%d,%d}$",
                        mobilePrefixRegex, rule.getSubscriberNumberLengthMin(), rule.getSubscriberNumberLengthMax());
            }
        } else {
            regularNumberRegex = String.format("%s[0-9]+$", mobilePrefixRegex);
        }
        return regularNumberRegex;
    }

    /**
     * Checks whether the phone number is valid or not
     *
     * @param phoneNumber          - a CharSequence containing the phone number to check
     * @param businessCountryCode  - the two letter string representation of the business country code.
     *                             e.g "GB" or "US"
     * @return true if the phone number is valid
     */
    private static boolean isPhoneValid(final CharSequence phoneNumber, final String businessCountryCode) {
        // Accepts a number valid for the business country or, failing that, one valid for any
        // supported country it dials into.
        return isValidMobilePhoneNumberForCountry(phoneNumber.toString(), businessCountryCode)
                || isValidMobilePhoneNumberForSupportedCountry(phoneNumber.toString());
    }

    /**
     * Checks whether the phone number is valid according to
     * the phone specification provided or not
     *
     * @param phoneNumber          - a CharSequence containing the phone number to check
     * @param spec                 - the phone spec
     * @param businessCountryCode  - the two letter string representation of the business country code.
     *                             e.g "GB" or "US"
     * @return true if the phone number is valid
     */
    public static boolean isPhoneValid(final CharSequence phoneNumber, final PhoneSpec spec, final String businessCountryCode) {
        // A null or empty number fails before any rule is consulted.
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        if (spec == null) {
            return isPhoneValid(phoneNumber, businessCountryCode);
        }

        // With a spec, its local country rule takes the place of the business country.
        return isValidMobilePhoneNumberForSpec(phoneNumber.toString(), spec)
                || isValidMobilePhoneNumberForSupportedCountry(phoneNumber.toString());
    }

    /**
     * Checks whether the phone number is valid for a specific country or not
     *
     * @param phoneNumber          - a CharSequence containing the phone number to check
     * @param spec                 - the phone spec
     * @param businessCountryCode  - the two letter string representation of the country. e.g "GB" or "US"
     * @return true if the phone number is valid
     */
    public static boolean isPhoneValidForCountry(final CharSequence phoneNumber, final PhoneSpec spec, final String businessCountryCode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        if (spec == null) {
            return isValidMobilePhoneNumberForCountry(phoneNumber.toString(), businessCountryCode);
        }

        return isValidMobilePhoneNumberForSpec(phoneNumber.toString(), spec);
    }

    /**
     * Normalises the phone number to have a correct country prefix,
     * according to the phone specification object provided
     * or by using the business country code provided
     *
     * @param phoneNumber - the CharSequence containing the phone number to be normalised
     * @param spec        - the phone spec
     * @param countryCode - the two letter string representation of the country. e.g "GB" or "US"
     * @return a normalised phone, or the original phone number
     */
    public static String normalisePhoneNumber(final String phoneNumber, final PhoneSpec spec, final String countryCode) {
        if (spec == null || spec.getLocalCountry().isEmpty()) {
            return normalisePhoneNumber(phoneNumber, countryCode);
        }
        return normalisePhoneNumberWithRule(phoneNumber, spec.getLocalCountry());
    }

    /**
     * Normalises the phone number to have a correct country prefix,
     * otherwise returns the phone number
     *
     * @param phoneNumber          - a CharSequence containing the phone number to be normalised
     * @param businessCountryCode  - the two letter string representation of the business country code.
     *                             e.g "GB" or "US"
     * @return a normalised phone, or the original phone number
     */
    public static String normalisePhoneNumber(final String phoneNumber, final String businessCountryCode) {
        // A number dialled internationally to another country is normalised by the country it
        // names. Every other number uses the business country's rule.
        if (isForeignNumber(phoneNumber, businessCountryCode)) {
            return normalisePhoneNumber(phoneNumber);
        }
        return normalisePhoneNumberWithRule(phoneNumber, CountryRule.forCode(businessCountryCode));
    }

    /**
     * Checks whether the phone number provided confers to the expected country format
     *
     * @param phoneNumber          - a CharSequence containing the phone number to be checked
     * @param businessCountryCode  - the two letter string representation of the business country code.
     *                             e.g "GB" or "US"
     * @return true if the phone number doesn't conform to the expected format
     */
    public static boolean isForeignNumber(final String phoneNumber, final String businessCountryCode) {
        // A null or unknown country code makes every number count as foreign.
        final CountryRule countryRule = CountryRule.forCode(businessCountryCode);
        if (countryRule == null) {
            return true;
        }
        // Foreign means the number starts with "+" or the international prefix and, once
        // normalised, does not start with the country's full prefix. For GB, "+49 151..." is
        // foreign and "+44 7..." is not.
        return startsWithInternationalDialPrefix(phoneNumber, countryRule)
                && !startsWithPrefixForCountry(phoneNumber, countryRule);
    }

    /**
     * Only numbers that start with an international prefix can match a country here.
     */
    private static boolean isValidMobilePhoneNumberForSupportedCountry(final String phoneNumber) {
        final CountryRule countryRule = getCountryRuleForPhoneNumber(phoneNumber);
        if (countryRule == null) {
            return false;
        }
        return isValidMobilePhoneNumberForCountry(phoneNumber, countryRule.getCountryCode());
    }

    protected static boolean isValidMobilePhoneNumberForCountry(final String phoneNumber, final String countryCode) {
        if (!isLongEnoughForMobilePhone(phoneNumber)) {
            return false;
        }
        final CountryRule countryRule = CountryRule.forCode(countryCode);
        if (countryRule == null) {
            return false;
        }
        return isValidMobilePhoneNumberForRule(phoneNumber, countryRule);
    }

    private static boolean isValidMobilePhoneNumberForRule(final String phoneNumber, final CountryValidationRule countryRule) {
        // Keeps only digits and "+", so "+44 (0)7911-123456" becomes "+4407911123456".
        final String unformattedMobileLabel = phoneNumber.replaceAll("[^0-9+]", "");
        // For countries with a trunk, the number must start with "00"+code, "+"+code or the trunk.
        // Countries with an empty trunk pass this check with any number.
        if (!isValidCountryPrefix(unformattedMobileLabel, countryRule)) {
            return false;
        }

        // For GB, "07911123456" normalises to "00447911123456". Dropping "0044" leaves
        // "7911123456", which matches "^(7)[0-9]{9}$".
        final String normalisationMobileLabel = normalisePhoneNumberWithRule(unformattedMobileLabel, countryRule);
        final String fullCountryPrefix = getFullCountryPrefix(countryRule);
        final String withoutCountryPrefix = normalisationMobileLabel.startsWith(fullCountryPrefix)
                ? normalisationMobileLabel.substring(fullCountryPrefix.length())
                : normalisationMobileLabel;
        return withoutCountryPrefix.matches(getNationalNumberRegex(countryRule));
    }

    private static boolean isValidCountryPrefix(final String phoneNumber,
                                                final CountryValidationRule countryRule) {
        if (countryRule.getNationalTrunk().isEmpty()) {
            return true;
        }
        return phoneNumber.startsWith(String.format("%s%s", countryRule.getInternationalPrefix(), countryRule.getCountryPrefix()))
                || phoneNumber.startsWith(String.format("+%s", countryRule.getCountryPrefix()))
                || phoneNumber.startsWith(countryRule.getNationalTrunk());
    }

    /**
     * Needs at least five characters, counted before formatting is stripped.
     */
    private static boolean isLongEnoughForMobilePhone(final String phoneNumber) {
        return phoneNumber != null && phoneNumber.length() > 4;
    }

    private static boolean isValidMobilePhoneNumberForSpec(final String phoneNumber, final PhoneSpec spec) {
        if (!isLongEnoughForMobilePhone(phoneNumber)) {
            return false;
        }
        return isValidMobilePhoneNumberForRule(phoneNumber, spec.getLocalCountry());
    }

    private static boolean startsWithPrefixForCountry(final String phoneNumber, final CountryRule countryRule) {
        if (!startsWithInternationalDialPrefix(phoneNumber, countryRule)) {
            return false;
        }

        final String normalisationMobileLabel = normalisePhoneNumberWithRule(phoneNumber, countryRule);
        return normalisationMobileLabel.startsWith(getFullCountryPrefix(countryRule));
    }

    private static boolean startsWithInternationalDialPrefix(final String phoneNumber, final CountryRule countryRule) {
        if (phoneNumber == null || countryRule == null) {
            return false;
        }

        final String unformattedMobileLabel = phoneNumber.replaceAll("[^0-9+]", "");
        if (unformattedMobileLabel.startsWith("+")) {
            return true;
        }

        return unformattedMobileLabel.startsWith(countryRule.getInternationalPrefix());
    }

    /**
     * The first rule in declaration order wins, so when two rules share a prefix the earlier one
     * is returned.
     */
    private static CountryRule getCountryRuleForPhoneNumber(final String phoneNumber) {
        for (final CountryRule countryRule : CountryRule.values()) {
            if (startsWithPrefixForCountry(phoneNumber, countryRule)) {
                return countryRule;
            }
        }
        return null;
    }

    protected static String normalisePhoneNumber(final String phoneNumber) {
        final CountryRule countryRule = getCountryRuleForPhoneNumber(phoneNumber);
        return normalisePhoneNumberWithRule(phoneNumber, countryRule);
    }

    /**
     * GB examples: "+44 7911 123456" becomes "00447911123456". "07911123456" has its trunk
     * replaced and becomes "00447911123456". "+44 (0)7911..." becomes "004407911...", then the
     * "00440" is cut to "0044".
     */
    private static String normalisePhoneNumberWithRule(final String unformattedMobileLabel, final CountryValidationRule countryRule) {
        if (countryRule == null) {
            return unformattedMobileLabel;
        }

        String normalisedMobileLabel = unformattedMobileLabel.replaceAll("[^0-9+]", "");
        // first replace a leading + with the international prefix
        final String internationalPrefix = countryRule.getInternationalPrefix();
        if (normalisedMobileLabel.startsWith("+")) {
            // replaceFirst takes a regex; "." matches the leading "+".
            normalisedMobileLabel = normalisedMobileLabel.replaceFirst(".", internationalPrefix);
        }

        // replace the national trunk with the country prefix if the prefix is missing
        final String countryPrefix = getFullCountryPrefix(countryRule);
        final String trunkPrefix = countryRule.getNationalTrunk();
        // A number that already starts with the international prefix is left as it is, even if it
        // names another country. With an empty trunk the else branch always matches, so ES
        // "612345678" becomes "0034612345678".
        if (normalisedMobileLabel.startsWith(countryPrefix)
                || normalisedMobileLabel.startsWith(internationalPrefix)) {
            // this is all good
        } else if (normalisedMobileLabel.startsWith(trunkPrefix)) {
            // The trunk is used as a regex; every trunk listed is plain digits.
            normalisedMobileLabel = normalisedMobileLabel.replaceFirst(trunkPrefix, countryPrefix);
        }

        // now drop the trunk following the country prefix
        final String trunkPrefixToFind = countryPrefix + trunkPrefix;
        // With an empty trunk this prefix equals the country prefix, and replacing it with itself
        // leaves the number unchanged.
        if (normalisedMobileLabel.startsWith(trunkPrefixToFind)) {
            normalisedMobileLabel = normalisedMobileLabel.replaceFirst(trunkPrefixToFind, countryPrefix);
        }

        return normalisedMobileLabel;
    }

    /**
     * Values in order: international dial prefix, country calling code, national trunk, mobile
     * prefix regex, and the minimum and maximum number of digits after the mobile prefix.
     */
    enum CountryRule implements CountryValidationRule {
        AT("00", "43", "0", "6", 3, 12),
        BE("00", "32", "0", "4", 8, 8),
        BR("00", "55", "", "[1-9][0-9][6-9]", 7, 8),
        CH("00", "41", "0", "7[4-9]", 7, 7),
        CL("00", "56", "0", "9[4-9]", 7, 7),
        DE("00", "49", "0", "1[5-7]", 8, 9),
        ES("00", "34", "", "6[0-9]|7[1-9]", 7, 7),
        FR("00", "33", "0", "[67]", 8, 8),
        GB("00", "44", "0", "7", 9, 9),
        IE("00", "353", "0", "8[35-9]", 7, 7),
        IT("00", "39", "", "3", 8, 10),
        NL("00", "31", "0", "6", 8, 8),
        PL("00", "48", "", "(50|51|53|57|60|66|69|72|73|78|79|88)", 7, 7),
        PT("00", "351", "", "9", 8, 8),
        RU("00", "7", "8", "9[0-9][0-9]", 7, 7),
        SE("00", "46", "0", "7", 6, 8),
        US("00", "1", "", "[2-9][0-9][0-9][2-9]", 6, 6),
        BG("00", "359", "0", "8[7-9]", 3, 10),
        CY("00", "357", "0", "9[45679]", 3, 10),
        CZ("00", "420", "0", "(60[1-8]|702|7[237][0-9]|790)", 3, 10),
        DK("00", "45", "0", "(2[0-9]|3[01]|4[0-2]|5[0-3]|6[01]|71|81)", 3, 10),
        EE("00", "372", "0", "5[0-9]", 3, 10),
        FI("00", "358", "0", "[45]", 3, 10),
        GR("00", "30", "0", "69[03456789]", 3, 10),
        HR("00", "385", "0", "(9[12589]|97[6-9])", 3, 10),
        HU("00", "36", "0", "[3267]0", 3, 10),
        LV("00", "371", "0", "2", 3, 10),
        LT("00", "370", "8", "6", 3, 10),
        LU("00", "352", "0", "6[2-9][1-8]", 3, 10),
        MT("00", "356", "0", "(77|79|98|99)", 3, 10),
        NO("00", "47", "0", "[49]", 3, 10),
        RO("00", "40", "0", "7[1-8]", 3, 10),
        SI("00", "386", "0", "[3-7][0-9]", 3, 10),
        SK("00", "421", "0", "9(0[1-9]|1[0-8]|40|44|48|49|50)", 3, 10);

        private final String mInternationalPrefix;

        private final String mPrefix;

        private final String mNationalTrunk;

        private final String mMobilePrefixRegex;

        private final int mMinLength;

        private final int mMaxLength;

        CountryRule(final String internationalPrefix, final String prefix, final String nationalTrunk,
                    final String mobilePrefixRegex, final int minLength, final int maxLength) {
            mInternationalPrefix = internationalPrefix;
            mPrefix = prefix;
            mNationalTrunk = nationalTrunk;
            mMobilePrefixRegex = mobilePrefixRegex;
            mMinLength = minLength;
            mMaxLength = maxLength;
        }

        public final String getCountryCode() {
            return name();
        }

        @Override
        public final String getCountryPrefix() {
            return mPrefix;
        }

        @Override
        public final String getInternationalPrefix() {
            return mInternationalPrefix;
        }

        @Override
        public final String getNationalTrunk() {
            return mNationalTrunk;
        }

        @Override
        public final int getSubscriberNumberLengthMax() {
            return mMaxLength;
        }

        @Override
        public final int getSubscriberNumberLengthMin() {
            return mMinLength;
        }

        @Override
        public final String getMobilePrefixRegex() {
            return mMobilePrefixRegex;
        }

        /**
         * Always false, so a spec holding one of these rules never falls back to the country-code
         * path.
         */
        @Override
        public final boolean isEmpty() {
            return false;
        }

        /**
         * Upper-casing with Locale.ENGLISH makes "gb" match GB whatever the device locale. A null
         * code matches nothing and returns null.
         */
        static CountryRule forCode(final String code) {
            final String test = code != null ? code.toUpperCase(Locale.ENGLISH) : code;
            for (final CountryRule rule : CountryRule.values()) {
                if (rule.getCountryCode().equals(test)) {
                    return rule;
                }
            }
            return null;
        }
    }
}
