package com.fenvevo.readerlib.model;

/**
 * The reader families the library can talk to. CHIPSIG is the Datecs audio reader; the PIN+
 * readers come as GMX (audio cable or Bluetooth Smart) and AIR (USB cable or Bluetooth Smart).
 */
public enum ReaderType {
    CHIPSIG,
    PINPLUS_GMX,
    PINPLUS_AIR,
    PAX_STONE_READER
}
