/*
 * Describes one card reader: text, supported Android versions, accepted card schemes, the
 * notification for an unmatched card and the API it uses. getCardScheme tries each scheme's regex
 * against a card number and returns the first that finds a match. PIN_PLUS_READER is a preset
 * built by getPinPlusReader.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reader implements Serializable {

    /**
     * Built once when the class loads; each direct call to getPinPlusReader returns a new,
     * separate instance.
     */
    public static final Reader PIN_PLUS_READER = getPinPlusReader();

    private String mDescription;
    private Notification mNotificationUnmatchedCard;
    private List<String> mVersionAndroid;
    private List<CardScheme> mCardSchemes;
    private String mButtonText;
    private boolean mIgnoreCardSchemes = false;
    private Directive.Api mApi;

    public Directive.Api getApi() {
        return mApi;
    }

    public List<CardScheme> getCardSchemes() {
        return mCardSchemes;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so the list cannot grow
     * or shrink.
     */
    void setCardSchemes(CardScheme... cardSchemes) {
        mCardSchemes = Arrays.asList(cardSchemes);
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<String> getVersionAndroid() {
        return mVersionAndroid;
    }

    public CardScheme getCardScheme(String cardNumber) {
        // Null or empty input returns null before any scheme is tried.
        if (TextUtils.isEmpty(cardNumber)) {
            return null;
        }

        List<CardScheme> cardSchemes = getCardSchemes();

        // A reader with no scheme list, such as the PIN+ preset, never matches a card.
        if (cardSchemes == null) {
            return null;
        }

        for (CardScheme cardScheme : cardSchemes) {
            String regex = cardScheme.getRegex();

            // Schemes without a regex are skipped rather than treated as matching.
            if (regex != null) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(cardNumber);
                // find() accepts a match anywhere in the number unless the regex is anchored, so
                // "^4" matches "4111…"; when several schemes match, list order decides.
                if (matcher.find()) {
                    return cardScheme;
                }
            }
        }
        return null;
    }

    public Notification getNotificationUnmatchedCard() {
        return mNotificationUnmatchedCard;
    }

    public boolean isIgnoreCardSchemes() {
        return mIgnoreCardSchemes;
    }

    /**
     * Sets version "1.0", the PIN+ API, description "PIN+" and ignoreCardSchemes true, and leaves
     * card schemes null.
     */
    public static Reader getPinPlusReader() {
        Reader reader = new Reader();
        reader.mVersionAndroid = Collections.singletonList("1.0");
        reader.mApi = Directive.Api.TXGW_PINPLUS_READER;
        reader.mIgnoreCardSchemes = true;
        reader.mDescription = "PIN+";
        return reader;
    }

    /**
     * Card schemes and button text are not included in this string.
     */
    @Override
    public String toString() {
        return "Reader{" +
                "description=" + mDescription + "'" +
                ", notification=" + mNotificationUnmatchedCard +
                ", version=" + mVersionAndroid +
                ", ignore card schemes=" + mIgnoreCardSchemes +
                ", api=" + mApi +
                '}';
    }
}
