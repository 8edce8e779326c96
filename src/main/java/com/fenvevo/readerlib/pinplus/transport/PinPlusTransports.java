package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;

/**
 * Holds the factory the manager asks for PIN+ links. The default one makes the Bluetooth Smart
 * links; another factory can be set, for example to reach a reader through another link.
 */
public class PinPlusTransports {

    private static final PinPlusTransport.Factory DEFAULT_FACTORY = new PinPlusTransport.Factory() {
        @Override
        public PinPlusTransport create(Context context, ReaderParameters readerParameters) {
            if (readerParameters.getConnectionMode() != ConnectionMode.BLUETOOTH_SMART) {
                return null;
            }
            if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
                return new BtSmartAirTransport(context, readerParameters.getAddress());
            }
            return new BtSmartGmxTransport(context, readerParameters.getAddress(), readerParameters.isWubleReader(),
                    readerParameters.isPinCSR(), readerParameters.isPinLite());
        }
    };

    private static PinPlusTransport.Factory sFactory = DEFAULT_FACTORY;

    private PinPlusTransports() {
    }

    public static synchronized PinPlusTransport.Factory getFactory() {
        return sFactory;
    }

    /**
     * Null restores the default factory.
     */
    public static synchronized void setFactory(PinPlusTransport.Factory factory) {
        sFactory = factory != null ? factory : DEFAULT_FACTORY;
    }
}
