/*
 * Holds device matching rules and named setting sets as plain mutable data. mDevices maps each
 * string key to a list of Filter entries, and mConfigurations maps each string key to a
 * Configuration. Filter pairs a config string with optional upper and lower API-level bounds,
 * which matchesLe and matchesGe test. Configuration carries nullable rx/tx start and target
 * numbers and a UseVoiceRec flag. No lookup between the two maps happens in this class, and
 * toString prints the whole structure.
 */
package com.fenvevo.merchant.Models;

import java.util.List;
import java.util.Map;

public class SpeedNegotiationConfigurations {
    /**
     * Null until setDevices is called. The getters return the maps exactly as stored.
     */
    Map<String, List<Filter>> mDevices;
    Map<String, Configuration> mConfigurations;

    public Map<String, List<Filter>> getDevices() {
        return mDevices;
    }

    public void setDevices(Map<String, List<Filter>> devices) {
        this.mDevices = devices;
    }

    public Map<String, Configuration> getConfigurations() {
        return mConfigurations;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        this.mConfigurations = configurations;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationConfigurations{" +
                "devices=" + mDevices +
                ", configurations=" + mConfigurations +
                '}';
    }

    public static class Filter {
        /**
         * The bounds are boxed so that an absent bound is null rather than 0.
         */
        String mConfig;
        Integer mApiLevelLe;
        Integer mApiLevelGe;

        public String getConfig() {
            return mConfig;
        }

        public void setConfig(String config) {
            this.mConfig = config;
        }

        public Integer getApiLevelLe() {
            return mApiLevelLe;
        }

        public void setApiLevelLe(Integer apiLevelLe) {
            this.mApiLevelLe = apiLevelLe;
        }

        public Integer getApiLevelGe() {
            return mApiLevelGe;
        }

        public void setApiLevelGe(Integer apiLevelGe) {
            this.mApiLevelGe = apiLevelGe;
        }

        public boolean matchesLe(int api) {
            // A null upper bound accepts every level. With mApiLevelLe 25, api 25 matches and 26
            // does not.
            return mApiLevelLe == null || api <= mApiLevelLe;
        }

        public boolean matchesGe(int api) {
            // A null lower bound accepts every level. With mApiLevelGe 21, api 21 matches and 20
            // does not. A range check needs both methods.
            return mApiLevelGe == null || mApiLevelGe <= api;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "config='" + mConfig + '\'' +
                    ", apiLevelLe=" + mApiLevelLe +
                    ", apiLevelGe=" + mApiLevelGe +
                    '}';
        }
    }

    public static class Configuration {
        /**
         * Every field is boxed, so a value never set reads as null, and unboxing it would throw.
         */
        String mDescription;
        Integer mRxStart;
        Integer mTxStart;
        Integer mRxTarget;
        Integer mTxTarget;
        Boolean mUseVoiceRec;

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            this.mDescription = description;
        }

        public Integer getRxStart() {
            return mRxStart;
        }

        public void setRxStart(Integer rxStart) {
            this.mRxStart = rxStart;
        }

        public Integer getTxStart() {
            return mTxStart;
        }

        public void setTxStart(Integer txStart) {
            this.mTxStart = txStart;
        }

        public Integer getRxTarget() {
            return mRxTarget;
        }

        public void setRxTarget(Integer rxTarget) {
            this.mRxTarget = rxTarget;
        }

        public Integer getTxTarget() {
            return mTxTarget;
        }

        public void setTxTarget(Integer txTarget) {
            this.mTxTarget = txTarget;
        }

        public Boolean getUseVoiceRec() {
            return mUseVoiceRec;
        }

        public void setUseVoiceRec(Boolean useVoiceRec) {
            this.mUseVoiceRec = useVoiceRec;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "description='" + mDescription + '\'' +
                    ", rxStart=" + mRxStart +
                    ", txStart=" + mTxStart +
                    ", rxTarget=" + mRxTarget +
                    ", txTarget=" + mTxTarget +
                    ", useVoiceRec=" + mUseVoiceRec +
                    '}';
        }
    }
}
