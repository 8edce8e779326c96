/*
 * One server-described screen: type, texts, URL, sections, buttons, image, animation, progress,
 * switch control and supplementary info. Sections and buttons are found by ref through
 * RefEntity.getEntity over lists that default to empty, and supplementary values are read through
 * a type-checked accessor.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Screen extends RefEntity implements Serializable {

    public static final String IMAGES = "images";

    public static final String RECEIPT_URLS = "receipt_urls";

    private Type mType;
    private String mTitle;
    private String mSubtitle;
    private String mUrl;
    private List<Section> mSections;
    private List<ButtonData> mButtons;
    private Map<String, String> mImage;
    private Animation mAnimation;
    private String mMessage;
    /**
     * Boxed, so it stays null when no progress is given.
     */
    private Integer mProgress;
    private boolean mSkippable;
    private String mText;
    private SwitchControl mSwitchControl;
    private Map<String, Object> mSuppInfo;

    public Screen() {
    }

    public Map<String, Object> getSuppInfo() {
        return mSuppInfo;
    }

    /**
     * Returns the value only when the key is present and the value is an instance of tClass,
     * otherwise null. A Double 2.0 asked for as Integer gives null, and so does a stored null,
     * since isInstance(null) is false.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSuppInfo(String key, Class<T> tClass) {
        if (mSuppInfo != null && mSuppInfo.containsKey(key) && tClass.isInstance(getSuppInfo().get(key))) {
            return (T) getSuppInfo().get(key);
        }

        return null;
    }

    public String getMessage() {
        return mMessage;
    }

    public Integer getProgress() {
        return mProgress;
    }

    public boolean isSkippable() {
        return mSkippable;
    }

    public String getText() {
        return mText;
    }

    public SwitchControl getSwitchControl() {
        return mSwitchControl;
    }

    public boolean hasSwitchControl() {
        return mSwitchControl != null;
    }

    public Type getType() {
        return mType;
    }

    protected void setType(Type type) {
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Replaces a null list with the shared immutable empty list, so callers never get null but
     * cannot add to the result.
     */
    public List<Section> getSections() {
        if (mSections == null) {
            mSections = Collections.EMPTY_LIST;
        }
        return mSections;
    }

    /**
     * Null when the ref is null or no section has that ref.
     */
    public Section getSection(String sectionRef) {
        return getEntity(getSections(), sectionRef);
    }

    /**
     * Same null-to-empty rule as getSections.
     */
    public List<ButtonData> getButtons() {
        if (mButtons == null) {
            mButtons = Collections.EMPTY_LIST;
        }
        return mButtons;
    }

    public ButtonData getButton(String buttonRef) {
        return getEntity(getButtons(), buttonRef);
    }

    public Map<String, String> getImage() {
        return mImage;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    /**
     * Omits image, animation, message, progress, switch control and supplementary info.
     */
    @Override
    public String toString() {
        return "Screen{" +
                "ref='" + mRef + '\'' +
                ", type='" + mType + '\'' +
                ", title='" + mTitle + '\'' +
                ", subtitle='" + mSubtitle + '\'' +
                ", sections=" + mSections +
                ", buttons=" + mButtons +
                '}';
    }

    public enum Type {
        GENERIC_TABLE,
        PAYMENT_OPTIONS,
        INFORMATION,
        READ_CARD,
        SMS_ENTRY,
        MANUAL_PAYMENT,
        RECEIPT,
        APP_SELECT,
        TX_FAILED,
        SIGNATURE,
        INSTALLMENTS,
        TRANSACTION_PROGRESS,
        TIPPING,
        STONE_PAYMENT,
    }
}
