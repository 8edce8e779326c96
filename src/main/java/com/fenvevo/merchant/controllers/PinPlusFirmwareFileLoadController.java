/*
 * Uploads a list of firmware files to a PinPlus reader, one signature and one binary per file.
 * uploadSignature hands a file's signature to prepareFileLoad, and uploadBinary sends the first
 * fixed-size block of that file's binary. Each onFileBlockLoaded call then sends the next block
 * until the last one, after which the listener receives SUCCESS. Moving from signature to binary
 * and from one file to the next is left to the caller's calls, and the device and firmware bytes
 * must be set beforehand. Progress and a remaining-time estimate cover the binary bytes of all
 * files and are posted on the bus as FirmwareFileLoadUpdateEvent.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PinPlusFirmwareFileLoadController {
    /**
     * setLoadFileBlockSize can override this; the size must be above zero because uploadBinary
     * divides by it.
     */
    private static final int DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES = 512;

    private PinPlusReaderDevice mPinPlusReaderDevice;
    private FirmwareFileLoadResultListener mFirmwareFileLoadResultListener;

    private List<FirmwareBytes> mFirmwareBytes;
    private InputStream mBinaryFileInputStream;
    private int mLoadFileBlockSizeInBytes = DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES;
    /**
     * Number of whole blocks in the current binary; the remainder goes out as the final block at
     * index mBlockCount.
     */
    private int mBlockCount;
    private int mCurrentBlockIndex;

    /**
     * Sum of every file's binary length, set by setFirmwareBytes and used as the progress
     * denominator.
     */
    private int mTotalByteSize;
    private int mNumOfBytesLoaded;
    /**
     * Actual length of the last block sent, which the next acknowledgement adds to the loaded
     * count.
     */
    private int mSentBlockSizeInBytes;

    private long mFileLoadStartTimeMs;

    public PinPlusFirmwareFileLoadController(final FirmwareFileLoadResultListener resultListener) {
        mFirmwareFileLoadResultListener = resultListener;
    }

    /**
     * A new file starts with its signature; its binary is sent by a later uploadBinary call.
     */
    public void uploadNextFile(final int index) {
        uploadSignature(index);
    }

    public void uploadSignature(final int index) {
        mPinPlusReaderDevice.prepareFileLoad(mFirmwareBytes.get(index).getSignatureBytes());
    }

    public void uploadBinary(final int index) {
        try {
            byte[] binBytes = mFirmwareBytes.get(index).getBinaryBytes();
            // Example: 1300 bytes with 512-byte blocks gives 2, so blocks go out at indexes 0 and
            // 1 with 512 bytes each, then index 2 carries the remaining 276 bytes flagged as last.
            mBlockCount = binBytes.length / mLoadFileBlockSizeInBytes;
            mBinaryFileInputStream = new ByteArrayInputStream(binBytes);
            byte[] firstFileBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);

            mCurrentBlockIndex = 0;
            // The clock starts with the first file only, as the loaded bytes count since then.
            if (mNumOfBytesLoaded == 0) {
                mFileLoadStartTimeMs = System.currentTimeMillis();
            }
            // Recording the real length keeps progress exact when a block is shorter than the
            // nominal size.
            mSentBlockSizeInBytes = firstFileBlock.length;
            mPinPlusReaderDevice.loadFile(firstFileBlock, false);
        } catch (IOException e) {
            Log.e("IOException during reading bin resource");
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    /**
     * Progress spans all files and adds the size of the block that was sent. Example: 1024 of 4096 bytes
     * after 1000 ms gives 25% and 1000 / 0.25 × 0.75 = 3000 ms remaining.
     */
    public void onFileBlockLoaded() {
        mCurrentBlockIndex++;
        mNumOfBytesLoaded += mSentBlockSizeInBytes;
        final float progress = ((float) mNumOfBytesLoaded / (float) mTotalByteSize);
        final long timeSinceBegin = System.currentTimeMillis() -  mFileLoadStartTimeMs;
        final long estimatedRemainingTime = (long) (timeSinceBegin / progress * (1-progress));

        CoreState.getBus().post(new FirmwareFileLoadUpdateEvent(estimatedRemainingTime, (int) (progress*100)));

        try {
            // The last block reads everything left in the stream and tells the device, through the
            // flag, that the file ends here.
            if (mCurrentBlockIndex <= mBlockCount) {
                boolean lastBlock = mCurrentBlockIndex == mBlockCount;
                byte[] fileBlock;
                if (lastBlock) {
                    fileBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream);
                } else {
                    fileBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
                }
                mSentBlockSizeInBytes = fileBlock.length;
                mPinPlusReaderDevice.loadFile(fileBlock, lastBlock);
            } else {
                // Reached on the acknowledgement that follows the last block, once per binary.
                onResult(PinPlusResultEvent.Result.SUCCESS);
            }
        } catch (IOException e) {
            Log.e("IOException during uploading bin file:", e);
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    private void onResult(final PinPlusResultEvent.Result result) {
        mFirmwareFileLoadResultListener.onFileLoadResult(result);
    }

    public void setPinPlusReaderDevice(final PinPlusReaderDevice pinPlusReaderDevice) {
        this.mPinPlusReaderDevice = pinPlusReaderDevice;
    }

    /**
     * A null stream means no binary has been started, so there is nothing to close.
     */
    private void closeFirmwareFileInputStream() {
        if (mBinaryFileInputStream == null) {
            return;
        }

        try {
            mBinaryFileInputStream.close();
        } catch (IOException e) {
            Log.e("IOException during closing stream", e);
        }
    }

    public void setLoadFileBlockSize(final int loadFileBlockSize) {
        this.mLoadFileBlockSizeInBytes = loadFileBlockSize;
    }

    public void cleanup() {
        closeFirmwareFileInputStream();
    }

    /**
     * The total is recomputed from scratch, but the loaded count is left as it is; resetProgress
     * clears that.
     */
    public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
        mFirmwareBytes = firmwareBytes;
        mTotalByteSize = 0;
        for (FirmwareBytes fileBytes : firmwareBytes) {
            mTotalByteSize += fileBytes.getBinaryBytes().length;
        }
    }

    public boolean hasFirmwareBytes() {
        return mFirmwareBytes != null;
    }

    /**
     * Loaded bytes accumulate across files until this is called; the next file then starts the
     * clock of the remaining-time estimate again.
     */
    public void resetProgress() {
        mNumOfBytesLoaded = 0;
    }

    /**
     * Receives SUCCESS after each completed binary and FAILURE when reading a block throws an
     * IOException.
     */
    public interface FirmwareFileLoadResultListener {
        void onFileLoadResult(PinPlusResultEvent.Result result);
    }

}
