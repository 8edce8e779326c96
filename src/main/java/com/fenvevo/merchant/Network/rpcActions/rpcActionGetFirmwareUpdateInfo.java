/*
 * Builds the "get_firmware_update" request for the "reader" API from the reader's serial number,
 * firmware versions, name, battery level and connection type.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

public class rpcActionGetFirmwareUpdateInfo extends rpcAction {

    private static final String COMMAND = "get_firmware_update";

    public rpcActionGetFirmwareUpdateInfo(CardReaderDeviceInfo readerDeviceInfo) {
      super(COMMAND, "reader");
      // Null device info yields an empty reader object, and an unsupported connection mode throws
      // IllegalStateException from createReaderInfo.
      addKV("reader", createReaderInfo(readerDeviceInfo));
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetFirmwareUpdateInfo.class;
    }

}
