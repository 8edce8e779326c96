/*
 * Immutable set of link settings for a PIN+ reader. The Builder collects values through chained
 * setters, create copies them into the final fields, and buildUpon goes the other way, so one
 * value is changed by building a new instance instead of changing this one. SpeedNegotiation uses
 * that round trip to swap only the tx sample rate divider while keeping every other setting.
 */
package com.fenvevo.readerlib.model;

/**
 * Everything needed to attach a PIN+ reader: which reader, over which link, and the link settings.
 * Built with {@link Builder}; unset values keep their defaults.
 */
public class ReaderParameters {

    /**
     * The audio link sends at the sample rate divided by this value; a smaller divider is faster.
     */
    public static final int DEFAULT_TX_SAMPLE_RATE_DIVIDER = 8;

    /**
     * All fields are final and set once from the builder, so an instance never changes after
     * create.
     */
    private final ReaderType mReaderType;
    private final ConnectionMode mConnectionMode;
    private final String mBluetoothName;
    private final String mAddress;
    private final boolean mIsWubleReader;
    private final boolean mIsPinCSR;
    private final boolean mIsPinLite;
    private final int mTxSampleRateDivider;
    private final boolean mUseVoiceRecognitionMode;
    private final boolean mUseOpenSL;

    /**
     * Only Builder.create calls this. The values are copied at that moment, so later setter calls
     * on the same builder do not reach an instance already created.
     */
    private ReaderParameters(Builder builder) {
        mReaderType = builder.mReaderType;
        mConnectionMode = builder.mConnectionMode;
        mBluetoothName = builder.mBluetoothName;
        mAddress = builder.mAddress;
        mIsWubleReader = builder.mIsWubleReader;
        mIsPinCSR = builder.mIsPinCSR;
        mIsPinLite = builder.mIsPinLite;
        mTxSampleRateDivider = builder.mTxSampleRateDivider;
        mUseVoiceRecognitionMode = builder.mUseVoiceRecognitionMode;
        mUseOpenSL = builder.mUseOpenSL;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isWubleReader() {
        return mIsWubleReader;
    }

    public boolean isPinCSR() {
        return mIsPinCSR;
    }

    public boolean isPinLite() {
        return mIsPinLite;
    }

    public int getTxSampleRateDivider() {
        return mTxSampleRateDivider;
    }

    public boolean isUseVoiceRecognitionMode() {
        return mUseVoiceRecognitionMode;
    }

    /**
     * A builder that starts from these parameters, so single values can be changed.
     */
    public Builder buildUpon() {
        // Every field is passed back, including the Bluetooth name and the OpenSL flag, which have
        // no getters, so they survive a round trip. A field added to this class must also be added
        // here and in the constructor, or a rebuilt instance silently gets the builder default for
        // it.
        return new Builder()
                .setReaderType(mReaderType)
                .setConnectionMode(mConnectionMode)
                .setBluetoothName(mBluetoothName)
                .setAddress(mAddress)
                .setIsWubleReader(mIsWubleReader)
                .setIsPinCSR(mIsPinCSR)
                .setIsPinLite(mIsPinLite)
                .setTxSampleRateDivider(mTxSampleRateDivider)
                .setUseVoiceRecognitionMode(mUseVoiceRecognitionMode)
                .setUseOpenSL(mUseOpenSL);
    }

    @Override
    public String toString() {
        return "ReaderParameters{" +
                "mReaderType=" + mReaderType +
                ", mConnectionMode=" + mConnectionMode +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mIsWubleReader=" + mIsWubleReader +
                ", mIsPinCSR=" + mIsPinCSR +
                ", mIsPinLite=" + mIsPinLite +
                ", mTxSampleRateDivider=" + mTxSampleRateDivider +
                ", mUseVoiceRecognitionMode=" + mUseVoiceRecognitionMode +
                ", mUseOpenSL=" + mUseOpenSL +
                '}';
    }

    /**
     * The defaults are PINPLUS_GMX, NOT_SET, a divider of 8, all flags false and both strings
     * null. No setter and not create check their input, so null values or a divider of zero are
     * accepted as they are.
     */
    public static class Builder {
        private ReaderType mReaderType = ReaderType.PINPLUS_GMX;
        private ConnectionMode mConnectionMode = ConnectionMode.NOT_SET;
        private String mBluetoothName;
        private String mAddress;
        private boolean mIsWubleReader;
        private boolean mIsPinCSR;
        private boolean mIsPinLite;
        private int mTxSampleRateDivider = DEFAULT_TX_SAMPLE_RATE_DIVIDER;
        private boolean mUseVoiceRecognitionMode;
        private boolean mUseOpenSL;

        public Builder setReaderType(ReaderType readerType) {
            mReaderType = readerType;
            return this;
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            mConnectionMode = connectionMode;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setIsWubleReader(boolean isWubleReader) {
            mIsWubleReader = isWubleReader;
            return this;
        }

        public Builder setIsPinCSR(boolean isPinCSR) {
            mIsPinCSR = isPinCSR;
            return this;
        }

        public Builder setIsPinLite(boolean isPinLite) {
            mIsPinLite = isPinLite;
            return this;
        }

        /**
         * The value is stored without a range check. The speed negotiation passes its current
         * candidate here, a value that is lowered one at a time.
         */
        public Builder setTxSampleRateDivider(int txSampleRateDivider) {
            mTxSampleRateDivider = txSampleRateDivider;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(boolean useVoiceRecognitionMode) {
            mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }

        public Builder setUseOpenSL(boolean useOpenSL) {
            mUseOpenSL = useOpenSL;
            return this;
        }

        /**
         * Can be called more than once. Each call returns a new instance holding the builder's
         * current values.
         */
        public ReaderParameters create() {
            return new ReaderParameters(this);
        }
    }
}
