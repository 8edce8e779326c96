package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.List;

/**
 * A card reader the library attached. It is started with a listener, which then hears about
 * everything the reader does until it is stopped.
 */
public abstract class CardReaderDevice {

    /**
     * How the app checks out with a reader: ECOM readers hand over card data, EMV and PINPLUS
     * readers run an EMV transaction driven by the server.
     */
    public enum DeviceType {
        TYPE_UNKOWN,
        TYPE_ECOM,
        TYPE_EMV,
        TYPE_PINPLUS
    }

    public enum DeviceId {
        ID_UNKNOWN(DeviceType.TYPE_UNKOWN),
        ID_DATECS_CHIP(DeviceType.TYPE_ECOM),
        ID_DATECS_EMV(DeviceType.TYPE_EMV),
        ID_PINPLUS(DeviceType.TYPE_PINPLUS);

        private final DeviceType mType;

        DeviceId(DeviceType type) {
            mType = type;
        }

        public DeviceType getType() {
            return mType;
        }
    }

    /**
     * A card read by an ECOM reader.
     */
    public interface CardInfo {
        String getCard();

        String getHolder();

        int getMonth();

        int getYear();

        byte[] getData();

        boolean isEncrypted();

        boolean isELV();
    }

    /**
     * Callbacks arrive on the reader's own thread. A reader only calls the ones for the commands
     * it supports.
     */
    public interface OnCardReaderListener {
        void onStarted(CardReaderDevice device);

        void onStopped(CardReaderDevice device);

        void onReady(CardReaderDevice device);

        void onReadComplete(CardReaderDevice device, CardInfo cardInfo);

        void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse readerResponse);

        void onDeviceInfoReceived(CardReaderDevice sender);

        void onDeviceInfoError(PinPlusParseErrorException ex, ConnectionMode connectionMode);

        void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> data);

        void onWaitingForCardResultDatecs(CardReaderDevice device, Integer result);

        void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse data);

        void onCardStatusResult(CardReaderDevice device, ReaderResponse data);

        void onError(CardReaderDevice device, List<ReaderResponse> data, ReaderError readerError);

        void onDisplayTextPleaseWait(CardReaderDevice device);

        void onEchoResult(CardReaderDevice device, ReaderResponse data);

        void onSetComParams(CardReaderDevice device);

        void onPrepareFileLoadResult(CardReaderDevice device);

        void onLoadFileResult(CardReaderDevice device);

        void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo info);
    }

    protected final CardReaderManager mCardReaderManager;
    private final DeviceId mDeviceId;
    protected OnCardReaderListener mListener;
    protected CardReaderDeviceInfo mDeviceInfo;

    protected CardReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId) {
        mCardReaderManager = cardReaderManager;
        mDeviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return mDeviceId;
    }

    /**
     * Null until the reader has reported about itself.
     */
    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public String getDeviceName() {
        return mDeviceInfo == null ? null : mDeviceInfo.getDeviceName();
    }

    public String getDeviceVersion() {
        return mDeviceInfo == null ? null : mDeviceInfo.getFirmwareVersionString();
    }

    /**
     * The battery level in percent, or -1 when unknown.
     */
    public int getBatteryLevel() {
        return mDeviceInfo == null ? -1 : mDeviceInfo.getBatteryLevel();
    }

    /**
     * Starts the reader; returns false when it cannot start now.
     */
    public abstract boolean start(OnCardReaderListener listener);

    public abstract boolean stop();

    public abstract void disconnect();

    public abstract boolean isReady();

    public abstract boolean isConnected();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mDeviceId + ", " + mDeviceInfo + "}";
    }
}
