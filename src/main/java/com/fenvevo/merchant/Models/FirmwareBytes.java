package com.fenvevo.merchant.Models;

/**
 * One downloaded firmware file for the reader: its signature, loaded first, and its binary.
 */
public class FirmwareBytes {

    private final byte[] mSignatureBytes;
    private final byte[] mBinaryBytes;

    public FirmwareBytes(byte[] signatureBytes, byte[] binaryBytes) {
        mSignatureBytes = signatureBytes;
        mBinaryBytes = binaryBytes;
    }

    public byte[] getSignatureBytes() {
        return mSignatureBytes;
    }

    public byte[] getBinaryBytes() {
        return mBinaryBytes;
    }
}
