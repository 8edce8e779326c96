/*
 * Validation rule for one input field: optional flag, type (phone or Luhn), a regex for the
 * complete value and one for use while typing, each with its own error text, a matches string and
 * a phone spec. Each regex is compiled into a Pattern on first request and the Pattern is reused
 * afterwards.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Validation implements Serializable {

    /**
     * Boxed, so it is null until set; setOptional stores a primitive, after which it is never
     * null.
     */
    private Boolean mOptional;
    private Type mType;
    private String mRegex;
    private String mErrorMessage;
    /**
     * Cache for the Pattern compiled from mRegex, filled by getRegexPattern.
     */
    private Pattern mRegexPattern;
    private String mMatches;
    private PhoneSpec mPhoneSpec;
    private String mRegexDuringTyping;// similar to mRegex but to be used while typing rather than once the whole field has been entered.
    private String mErrorDuringTyping;
    /**
     * Cache for the Pattern compiled from mRegexDuringTyping, filled by
     * getRegexWhileTypingPattern.
     */
    private Pattern mRegexTypingPattern;

    public Validation() {
    }

    /**
     * Omits the phone spec and the typing error text.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Validation{");
        sb.append("optional='").append(mOptional).append('\'');
        sb.append(", type='").append(mType).append('\'');
        sb.append(", regex='").append(mRegex).append('\'');
        sb.append(", regexDuringTyping='").append(mRegexDuringTyping).append('\'');
        sb.append(", errorMessage='").append(mErrorMessage).append('\'');
        sb.append(", matches='").append(mMatches).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getErrorDuringTyping() {
        return mErrorDuringTyping;
    }

    public enum Type {
        PHONE,
        LUHN
    }

    /**
     * Returns the boxed value; unboxing it while it is null throws NullPointerException.
     */
    public Boolean isOptional() {
        return mOptional;
    }

    protected void setOptional(boolean optional) {
        mOptional = optional;
    }

    public Type getType() {
        return mType;
    }

    protected void setType(Type type) {
        mType = type;
    }

    public String getRegex() {
        return mRegex;
    }

    /**
     * Must be called before the first getRegexPattern call, because an already compiled Pattern is
     * not recompiled afterwards.
     */
    protected void setRegex(String regex) {
        mRegex = regex;
    }

    public String getRegexDuringTyping() {
        return mRegexDuringTyping;
    }

    /**
     * Same ordering rule as setRegex, for getRegexWhileTypingPattern.
     */
    protected void setRegexDuringTyping(String regex) {
        mRegexDuringTyping = regex;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public PhoneSpec getPhoneSpec() {
        return mPhoneSpec;
    }

    protected void setErrorMessage(String errorMsg) {
        mErrorMessage = errorMsg;
    }

    public String getMatches() {
        return mMatches;
    }

    protected void setMatches(String matches) {
        mMatches = matches;
    }

    /**
     * Compiles once and then returns the cached Pattern; a null regex gives null, and an invalid
     * regex throws PatternSyntaxException on the first call.
     */
    public Pattern getRegexPattern() {
        if (mRegex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(mRegex);
        }
        return mRegexPattern;
    }

    /**
     * Same lazy compile and cache as getRegexPattern, for the while-typing regex.
     */
    public Pattern getRegexWhileTypingPattern() {
        if (mRegexDuringTyping != null && mRegexTypingPattern == null) {
            mRegexTypingPattern = Pattern.compile(mRegexDuringTyping);
        }
        return mRegexTypingPattern;
    }
}
