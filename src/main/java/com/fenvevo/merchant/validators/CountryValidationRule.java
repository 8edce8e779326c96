package com.fenvevo.merchant.validators;

/**
 * How mobile phone numbers of one country look: the prefixes around the number and the digits
 * after the mobile prefix. Implemented by the built-in rules of PhoneNumberValidator and by the
 * countries of a server phone spec.
 */
public interface CountryValidationRule {

    /**
     * The country calling code, e.g. "44" for GB.
     */
    String getCountryPrefix();

    /**
     * The international dial prefix, e.g. "00".
     */
    String getInternationalPrefix();

    /**
     * The national trunk prefix, e.g. "0"; empty for countries without one.
     */
    String getNationalTrunk();

    int getSubscriberNumberLengthMax();

    int getSubscriberNumberLengthMin();

    /**
     * A regular expression for the start of a mobile number after the country code.
     */
    String getMobilePrefixRegex();

    /**
     * True when the rule holds no data.
     */
    boolean isEmpty();
}
