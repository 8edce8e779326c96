/*
 * Holds one checkout option, made of an id, a title and a list of keywords, and maps those
 * keywords to the card reader type used for it. The reader type is derived only from the keywords,
 * by checking them in a fixed priority. No method shown assigns the images map, so getImages
 * returns whatever the field already holds.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheckoutPreference {

    private static final String KEYWORD_PAX_STONE = "pax-stone";
    private static final String KEYWORD_AIR = "air";
    public static final String KEYWORD_PIN_PLUS = "pin+";

    private Map< String, String > mImages;

    private int mId;
    private String mTitle;
    private List<String> mKeywords;


    private CheckoutPreference() {}

    /**
     * The varargs array becomes a fixed-size list. Calling with no keywords gives an empty list,
     * so every includes check returns false and getReaderType falls back to CHIPSIG.
     */
    public CheckoutPreference(final int id, final String title, final String... keywords) {
        mId = id;
        mTitle = title;
        mKeywords = Arrays.asList(keywords);

    }

    public int getId() {
        return mId;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    public String getTitle() {
        return mTitle;
    }

    public Map< String, String > getImages() {
        return mImages;
    }

    /**
     * The order of checks decides conflicts: keywords "air" and "pin+" together give PINPLUS_GMX,
     * because the "pin+" check runs first.
     */
    public ReaderType getReaderType() {
        if (includesPinPlusGmx()) {
            return ReaderType.PINPLUS_GMX;
        } else if (includesPinPlusAir()) {
            return ReaderType.PINPLUS_AIR;
        } else if (includesPaxStoneReader()) {
            return ReaderType.PAX_STONE_READER;
        }
        return ReaderType.CHIPSIG;
    }

    /**
     * Matching is an exact, case-sensitive list lookup, so "PIN+" or " pin+" would not count.
     */
    public boolean includesPinPlusGmx() {
        return mKeywords != null && mKeywords.contains(KEYWORD_PIN_PLUS);
    }

    public boolean includesPinPlusAir() {
        return mKeywords != null && mKeywords.contains(KEYWORD_AIR);
    }

    public boolean includesPaxStoneReader() {
        return mKeywords != null && mKeywords.contains(KEYWORD_PAX_STONE);
    }
}
