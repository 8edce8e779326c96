/*
 * One section of a screen: title, footer, text, fields, fieldset, toggle controls and conditions,
 * buttons, URL, animation, background and visibility flags. Fields are found by ref through
 * RefEntity.getEntity, and most properties have setters so a section can also be built in code.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Section extends RefEntity implements Serializable {

    private boolean mOptional;
    private String mTitle;
    private String mFooter;
    private ToggleControls mToggleControls;
    /**
     * Starts as the immutable empty list, so getField finds nothing before setFields is called and
     * adding to the returned list fails.
     */
    private List<Field> mFields = Collections.EMPTY_LIST;
    private FieldSet mFieldset;
    private String mUrl;
    private boolean mHidden; //default -- false
    /**
     * Unlike Screen.getButtons, this list has no default and can be null.
     */
    private List<ButtonData> mButtons;
    private String mAnimation;
    private Background mBackground;
    /**
     * Has no setter here; it is read only through the getter.
     */
    private List<ToggleCondition> mToggleConditions;
    private String mText;

    public Section() {
    }

    public String getText() {
        return mText;
    }

    public List<ToggleCondition> getToggleConditions() {
        return mToggleConditions;
    }

    public void setFooter(String footer) {
        mFooter = footer;
    }

    public void setToggleControls(ToggleControls toggleControls) {
        mToggleControls = toggleControls;
    }

    public String getAnimation() {
        return mAnimation;
    }

    /**
     * The animation is stored as a string taken from a parameter named url.
     */
    public void setAnimation(String url) {
        mAnimation = url;
    }

    public String getFooter() {
        return mFooter;
    }

    public ToggleControls getToggleControls() {
        return mToggleControls;
    }

    /**
     * Returns whatever setFields last stored, which may be null if null was passed.
     */
    public List<Field> getFields() {
        return mFields;
    }

    public Field getField(String fieldRef) {
        // Null for a null ref, a null field list or no match; the first field with an equal ref
        // wins.
        return getEntity(getFields(), fieldRef);
    }

    public FieldSet getFieldset() {
        return mFieldset;
    }

    public List<ButtonData> getButtons() {
        return mButtons;
    }

    public boolean isOptional() {
        return mOptional;
    }

    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setFields(List<Field> fields) {
        mFields = fields;
    }

    public void setFieldset(FieldSet fieldset) {
        mFieldset = fieldset;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setButtons(List<ButtonData> buttons) {
        mButtons = buttons;
    }

    public Background getBackground() {
        return mBackground;
    }

    /**
     * Protected, unlike most other setters in this class.
     */
    protected void setBackground(Background background) {
        mBackground = background;
    }

    /**
     * Omits ref, text, background and toggle conditions.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Section{");
        sb.append("optional=").append(mOptional);
        sb.append(", title='").append(mTitle).append('\'');
        sb.append(", footer='").append(mFooter).append('\'');
        sb.append(", toggleControls=").append(mToggleControls);
        sb.append(", fields=").append(mFields);
        sb.append(", fieldset=").append(mFieldset);
        sb.append(", url='").append(mUrl).append('\'');
        sb.append(", hidden=").append(mHidden);
        sb.append(", buttons=").append(mButtons);
        sb.append(", animation='").append(mAnimation).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Constants are lower-case, so converting a name with valueOf needs "transparent" or "opaque",
     * not upper-case.
     */
    public enum Background {
        transparent, opaque
    }
}
