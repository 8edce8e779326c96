package com.fenvevo.readerlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.datecs.audioreader.AudioReader;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.AbstractDatecsReaderDevice;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.datecs.AudioReaderFactory;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransports;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry point of the reader library. Holds the single current reader device, attaches new ones and
 * watches the headset jack for audio readers.
 */
public class CardReaderManager {

    /**
     * Told about each attach: the new device, or null when no reader answered.
     */
    public interface OnDeviceAttachedListener {
        void onDeviceAttached(CardReaderDevice device);
    }

    /**
     * Told when a TRRS plug goes in or out of the headset jack.
     */
    public interface OnTrrsStateChangeListener {
        void onTrrsStateChanged(boolean pluggedIn);
    }

    private static CardReaderManager sInstance;

    private final Context mContext;
    private final EventBus mEventBus;
    private final boolean mDebugLogging;
    private final AudioPlugStateManager mAudioPlugStateManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile CardReaderDevice mDevice;
    /**
     * Counts stops, so an attach still running when the device is stopped is dropped.
     */
    private int mAttachGeneration;
    private OnDeviceAttachedListener mOnDeviceAttachedListener;

    private CardReaderManager(Context context, EventBus eventBus, boolean debugLogging) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mEventBus = eventBus;
        mDebugLogging = debugLogging;
        mAudioPlugStateManager = new AudioPlugStateManager(mContext);
        mAudioPlugStateManager.register();
    }

    /**
     * Creates the manager once; later calls keep the existing one.
     *
     * @param debugLogging logs every frame exchanged with a reader
     */
    public static synchronized void Init(Context context, EventBus eventBus, boolean debugLogging) {
        if (sInstance == null) {
            sInstance = new CardReaderManager(context, eventBus, debugLogging);
        }
    }

    /**
     * Throws when Init was not called.
     */
    public static synchronized CardReaderManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("CardReaderManager.Init() was not called");
        }
        return sInstance;
    }

    /**
     * Stops the current device and stops watching the jack. Does nothing without an instance.
     */
    public static synchronized void destroy() {
        if (sInstance == null) {
            return;
        }
        sInstance.stopDevice();
        sInstance.mAudioPlugStateManager.unregister();
        sInstance = null;
    }

    public Context getContext() {
        return mContext;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public boolean isDebugLogging() {
        return mDebugLogging;
    }

    public AudioPlugStateManager getAudioPlugStateManager() {
        return mAudioPlugStateManager;
    }

    public CardReaderDevice getDevice() {
        return mDevice;
    }

    public void setOnDeviceAttachedListener(OnDeviceAttachedListener listener) {
        mOnDeviceAttachedListener = listener;
    }

    public void setOnTrrsStateChangeListener(OnTrrsStateChangeListener listener) {
        mAudioPlugStateManager.setOnTrrsStateChangeListener(listener);
    }

    public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mAudioPlugStateManager.getOnTrrsStateChangeListener();
    }

    /**
     * Stops and drops the current device.
     */
    public synchronized void stopDevice() {
        CardReaderDevice device = mDevice;
        mDevice = null;
        mAttachGeneration++;
        if (device != null) {
            device.stop();
        }
    }

    /**
     * Cuts the link of the current device; the device itself is kept.
     */
    public void disconnectDevice() {
        CardReaderDevice device = mDevice;
        if (device != null) {
            device.disconnect();
        }
    }

    /**
     * Asks the reader on the audio jack who it is, off the calling thread. A reader that runs EMV
     * becomes a DatecsEmvChipReaderDevice, any other a DatecsTRRSChipReaderDevice. The listener
     * hears the result on the main thread, null when no reader answered.
     */
    public void attachDatecsDevice() {
        stopDevice();
        final int generation;
        synchronized (this) {
            generation = mAttachGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CardReaderDevice device = probeDatecsDevice();
                synchronized (CardReaderManager.this) {
                    if (generation != mAttachGeneration) {
                        Log.w("Datecs attach outdated by a stop, dropping it");
                        return;
                    }
                    mDevice = device;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDeviceAttached(device);
                    }
                });
            }
        }, "Datecs-Attach").start();
    }

    private CardReaderDevice probeDatecsDevice() {
        AudioReaderFactory factory = new AudioReaderFactory(mContext);
        AudioReaderWrapper probe = new AudioReaderWrapper(factory);
        try {
            probe.powerOn();
            AudioReader.Identification ident = probe.getIdent();
            String serialNumber = probe.getSerialNumber();
            int batteryLevel = probe.getBattery().percent;
            probe.powerOff();

            AbstractDatecsReaderDevice device;
            if (ident.emv) {
                device = new DatecsEmvChipReaderDevice(this, new AudioReaderWrapper(factory));
            } else {
                device = new DatecsTRRSChipReaderDevice(this);
            }
            device.setDeviceInfo(new CardReaderDeviceInfo(ReaderType.CHIPSIG, ConnectionMode.CABLE, ident.name,
                    serialNumber, ident.version, null, null, batteryLevel));
            Log.i("Datecs reader attached: " + ident);
            return device;
        } catch (Exception e) {
            Log.e("No Datecs reader answered: " + e);
            return null;
        } finally {
            try {
                probe.close();
            } catch (Exception e) {
                Log.e("Exception during close(): ", e);
            }
        }
    }

    /**
     * Builds a PIN+ device for the given parameters with a link from the transport factory and
     * tells the listener at once. The link is opened when the device is started.
     */
    public void attachPinPlusDevice(ReaderParameters readerParameters) {
        stopDevice();
        PinPlusTransport transport = PinPlusTransports.getFactory().create(mContext, readerParameters);
        CardReaderDevice device = null;
        if (transport != null) {
            device = new PinPlusReaderDevice(this, readerParameters, transport);
        } else {
            Log.e("No link for " + readerParameters);
        }
        synchronized (this) {
            mDevice = device;
        }
        notifyDeviceAttached(device);
    }

    private void notifyDeviceAttached(CardReaderDevice device) {
        // A device dropped while attaching is not announced.
        if (device != null && device != mDevice) {
            return;
        }
        if (mOnDeviceAttachedListener != null) {
            mOnDeviceAttachedListener.onDeviceAttached(device);
        }
    }
}
