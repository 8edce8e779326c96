package com.fenvevo.readerlib.model;

/**
 * Commands queued to the worker thread of a Datecs reader device.
 */
public enum ReaderCommandType {
    GetCardInfo,
    UpdateFirmware,
    EnterProtectedMode,
    ProcessMessages,
    WaitForCard,
    StopReader
}
