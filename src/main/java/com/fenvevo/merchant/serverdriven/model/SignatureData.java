/*
 * Data for a signature screen: signature type, business, amount, cardholder, card scheme logo,
 * card number, three forms of legal text, images and button labels. getLegalText falls back from
 * the plain to the long legal text, getSubstringOfCardNumber cuts a suffix of the card number, and
 * getCardSchemeLogos reads a nested map out of the images.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {

    /**
     * A public string key; this class does not use it itself.
     */
    public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";

    private Type mType;
    private String mToBusiness;
    /**
     * Held as a string and returned exactly as stored, without numeric parsing or formatting.
     */
    private String mAmount;
    private String mCardholderName;
    private String mCardSchemeLogo;
    private String mCardNumber;
    private String mLegalText;
    private String mShortLegalText;
    private String mLongLegalText;
    private Map<String, Object> mImages;
    /**
     * Two fields in one declaration, each with its own getter and setter.
     */
    private String mPayButtonText, mCancelButtonText;

    public SignatureData() {
    }

    /**
     * The short text is separate and is not part of the getLegalText fallback.
     */
    public String getShortLegalText() {
        return mShortLegalText;
    }

    public void setShortLegalText(String shortLegalText) {
        mShortLegalText = shortLegalText;
    }

    /**
     * Any non-null plain text wins, even an empty string; otherwise the long text is used. Plain
     * null and long "X" gives "X"; both null gives null.
     */
    public String getLegalText() {
        return mLegalText != null ? mLegalText : mLongLegalText;
    }

    public void setLegalText(String legalText) {
        mLegalText = legalText;
    }

    public void setLongLegalText(String longLegalText) {
        mLongLegalText = longLegalText;
    }

    public String getToBusiness() {
        return mToBusiness;
    }

    public void setToBusiness(String toBusiness) {
        mToBusiness = toBusiness;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public void setCardholderName(String cardholderName) {
        mCardholderName = cardholderName;
    }

    public String getCardSchemeLogo() {
        return mCardSchemeLogo;
    }

    public void setCardSchemeLogo(String cardSchemeLogo) {
        mCardSchemeLogo = cardSchemeLogo;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    /**
     * Returns the last lastDigits characters: 4 on "1234567812345678" gives "5678", 0 gives "". A
     * count above the length throws StringIndexOutOfBoundsException and a null card number throws
     * NullPointerException.
     */
    public String getSubstringOfCardNumber(int lastDigits) {
        return mCardNumber.substring(mCardNumber.length() - lastDigits, mCardNumber.length());
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public String getPayButtonText() {
        return mPayButtonText;
    }

    public void setPayButtonText(String payButtonText) {
        mPayButtonText = payButtonText;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    /**
     * Upper-cases with Locale.US so the result does not depend on the device locale, e.g.
     * "signature_elv" becomes SIGNATURE_ELV. An unknown name throws IllegalArgumentException and
     * null throws NullPointerException.
     */
    public void setType(String type) {
        mType = Type.valueOf(type.toUpperCase(Locale.US));
    }

    public void setImages(Map<String, Object> images) {
        mImages = images;
    }

    public Map<String, String> getCardSchemeLogos() {
        // Returns null when images are unset, the key is absent or the key maps to null.
        if (mImages != null && mImages.containsKey("card_scheme_logo")) {
            // Only the Map type is checked at runtime (ClassCastException otherwise); the String
            // types of keys and values are unchecked, so a wrong value type fails only when read.
            final Map<String, String> imagesMap = (Map<String, String>) mImages.get("card_scheme_logo");
            return imagesMap;
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints every field, including the full card number and the images map.
        return "SignatureData{" +
                "mType=" + mType +
                ", mToBusiness='" + mToBusiness + '\'' +
                ", mAmount='" + mAmount + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mCardSchemeLogo='" + mCardSchemeLogo + '\'' +
                ", mCardNumber='" + mCardNumber + '\'' +
                ", mLegalText='" + mLegalText + '\'' +
                ", mShortLegalText='" + mShortLegalText + '\'' +
                ", mLongLegalText='" + mLongLegalText + '\'' +
                ", mPayButtonText='" + mPayButtonText + '\'' +
                ", mCancelButtonText='" + mCancelButtonText + '\'' +
                ", mImages=" + mImages +
                '}';
    }

    public enum Type {
        SIGNATURE_CREDIT,
        SIGNATURE_ELV,
        SIGNATURE_ELV_LONG
    }
}
