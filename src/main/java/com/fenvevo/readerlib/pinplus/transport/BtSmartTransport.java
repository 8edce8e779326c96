/*
 * Carries PIN+ frames over a GATT connection. connect starts the connection, and the callbacks in
 * mGattCallback then discover services, pick a write and a notify characteristic and switch
 * notifications on. Only after that does the listener hear onConnected and send accept frames.
 * Outgoing frames become a queue of chunks with one write outstanding at a time; each write
 * response moves the queue on or retries its head. Incoming notifications pile up in mIncoming and
 * are cut into whole frames by the length in their header. The write state is guarded by this
 * object's lock and the incoming buffer by its own.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * PIN+ link over a Bluetooth Smart (GATT) connection. The reader offers one of the given
 * services; frames go out through its writable characteristic in chunks of at most 20 bytes and
 * come in as notifications, which are put back together by the frame length.
 */
public abstract class BtSmartTransport implements PinPlusTransport {

    /**
     * The standard client characteristic configuration descriptor, which switches notifications
     * on.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Largest chunk for one characteristic write; send cuts a 45-byte frame into chunks of 20, 20
     * and 5 bytes, written one after another.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * A failed chunk is written again up to this many times, so it gets at most four attempts; on
     * the next failure onChunkWritten drops every queued chunk, including those of later frames.
     */
    private static final int MAX_WRITE_RETRIES = 3;

    private final Context mContext;
    private final String mAddress;
    private final List<UUID> mServiceUuids;

    private Listener mListener;
    private BluetoothGatt mGatt;
    /**
     * The writable characteristic picked by setUpCharacteristics; every outgoing chunk is set on
     * it before its write.
     */
    private BluetoothGattCharacteristic mTxCharacteristic;
    /**
     * Volatile because the GATT callbacks set it and send and isConnected read it on other
     * threads; it turns true only when the notification descriptor write succeeds.
     */
    private volatile boolean mIsConnected;

    /**
     * Outgoing chunks in order; the head is the chunk in flight and leaves the queue only when its
     * write succeeds, so a retry resends the same bytes.
     */
    private final LinkedList<byte[]> mPendingChunks = new LinkedList<>();
    /**
     * True while a write is outstanding, so send only queues and the write callback moves on to
     * the next chunk.
     */
    private boolean mIsWriting;
    private int mWriteRetries;
    /**
     * Received bytes that do not yet make a whole frame; guarded by its own lock rather than by
     * this.
     */
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

    protected BtSmartTransport(Context context, String address, List<UUID> serviceUuids) {
        mContext = context;
        mAddress = address;
        mServiceUuids = serviceUuids;
    }

    @Override
    public void connect(Listener listener) {
        // Kept for the GATT callbacks; the early failures below report to the listener argument on
        // the caller's thread.
        mListener = listener;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // With no adapter, or an address that fails the platform's format check, the failure is
        // reported at once without touching GATT.
        if (adapter == null || mAddress == null || !BluetoothAdapter.checkBluetoothAddress(mAddress)) {
            Log.e("Cannot connect to PIN+ at " + mAddress + ": no adapter or no valid address");
            listener.onConnectionFailed();
            return;
        }

        try {
            BluetoothDevice device = adapter.getRemoteDevice(mAddress);
            // autoConnect false asks for a direct connection; the outcome arrives later in
            // mGattCallback.
            mGatt = device.connectGatt(mContext, false, mGattCallback);
        } catch (RuntimeException e) {
            Log.e("Cannot connect to PIN+ at " + mAddress, e);
            mGatt = null;
        }
        // A throw and a null from connectGatt both end in an immediate onConnectionFailed.
        if (mGatt == null) {
            listener.onConnectionFailed();
        }
    }

    @Override
    public synchronized boolean send(byte[] frame) {
        // Until the descriptor write completes the link is not open, and frames are refused rather
        // than queued.
        if (!mIsConnected) {
            return false;
        }
        // An empty frame adds no chunks but still returns true.
        for (int offset = 0; offset < frame.length; offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, frame.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(frame, offset, chunk, 0, length);
            mPendingChunks.add(chunk);
        }
        // With a write outstanding the new chunks wait; onChunkWritten picks them up after the
        // current one.
        if (!mIsWriting) {
            writeNextChunk();
        }
        return true;
    }

    @Override
    public void disconnect() {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = mGatt;
            mGatt = null;
            mIsConnected = false;
            // Chunks still queued are dropped, so a frame not fully written by now is lost.
            mPendingChunks.clear();
            mIsWriting = false;
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (RuntimeException e) {
                Log.e("Error closing the PIN+ connection", e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * A Bluetooth Smart link has no settings to apply.
     */
    @Override
    public void configure(ReaderParameters readerParameters) {
    }

    private synchronized void writeNextChunk() {
        // Writing stops when the link is gone or nothing is queued; the next send starts it again.
        if (mGatt == null || mTxCharacteristic == null || mPendingChunks.isEmpty()) {
            mIsWriting = false;
            return;
        }
        mIsWriting = true;
        mTxCharacteristic.setValue(mPendingChunks.peek());
        // A write the stack refuses counts at once as a failed attempt and is retried through
        // onChunkWritten; after four refusals the queue is cleared, which ends this recursion.
        if (!mGatt.writeCharacteristic(mTxCharacteristic)) {
            onChunkWritten(false);
        }
    }

    /**
     * Called from the write callback and from writeNextChunk when a write is refused; it advances
     * or retries the queue and then writes again.
     */
    private void onChunkWritten(boolean success) {
        synchronized (this) {
            if (success) {
                mPendingChunks.poll();
                mWriteRetries = 0;
            } else if (mWriteRetries < MAX_WRITE_RETRIES) {
                mWriteRetries++;
            } else {
                Log.e("Giving up on a PIN+ frame after " + MAX_WRITE_RETRIES + " retries");
                mPendingChunks.clear();
                mWriteRetries = 0;
            }
        }
        // Events are reported per chunk, not per frame; a failure reports NACK_RECEIVED and RESEND
        // even on the attempt that empties the queue.
        if (success) {
            mListener.onLinkEvent(LinkEvent.ACK_RECEIVED);
        } else {
            mListener.onLinkEvent(LinkEvent.NACK_RECEIVED);
            mListener.onLinkEvent(LinkEvent.RESEND);
        }
        writeNextChunk();
    }

    /**
     * Adds received bytes and hands on every frame that is complete.
     */
    private void onBytesReceived(byte[] bytes) {
        // The lock covers only the append and the snapshot; frames are cut from the copy and
        // handed on outside it.
        byte[] buffer;
        synchronized (mIncoming) {
            mIncoming.write(bytes, 0, bytes.length);
            buffer = mIncoming.toByteArray();
        }
        int offset = 0;
        // Each pass takes the frame at offset: for 00 02 01 01 0E 00 05 the length is 3 + 2 = 5,
        // the first five bytes go to the listener and 00 05 is left for the next pass.
        while (true) {
            byte[] rest = new byte[buffer.length - offset];
            System.arraycopy(buffer, offset, rest, 0, rest.length);
            int frameLength = PinPlusUtils.getFrameLength(rest, rest.length);
            // -1 means fewer than three header bytes, and a larger length means the frame's tail
            // is still to come; either way the rest, even an empty one, replaces the buffer to
            // wait for the next notification.
            if (frameLength < 0 || frameLength > rest.length) {
                synchronized (mIncoming) {
                    mIncoming.reset();
                    mIncoming.write(rest, 0, rest.length);
                }
                return;
            }
            byte[] frame = new byte[frameLength];
            System.arraycopy(rest, 0, frame, 0, frameLength);
            offset += frameLength;
            mListener.onFrameReceived(frame);
        }
    }

    /**
     * Tries the services in the given order and takes the first with both a writable and a
     * notifying or indicating characteristic; one characteristic can serve as both. It returns
     * whether the descriptor write was started, and onDescriptorWrite finishes the connection.
     */
    private boolean setUpCharacteristics(BluetoothGatt gatt) {
        for (UUID serviceUuid : mServiceUuids) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                continue;
            }
            BluetoothGattCharacteristic tx = null;
            BluetoothGattCharacteristic rx = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (tx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    tx = characteristic;
                }
                if (rx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    rx = characteristic;
                }
            }
            // A service lacking either side is skipped in favour of the next one in the list.
            if (tx == null || rx == null) {
                continue;
            }
            mTxCharacteristic = tx;
            // Notifications are switched on locally here; the descriptor write below asks the
            // reader to send them.
            gatt.setCharacteristicNotification(rx, true);
            BluetoothGattDescriptor descriptor = rx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without the configuration descriptor the setup fails here, without trying the later
            // services.
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connected is not yet open: services are discovered next, the descriptor is written,
            // and only then comes onConnected.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    disconnect();
                    mListener.onConnectionFailed();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Read before disconnect clears it, so a drop of an open link reports
                // onDisconnected while a failure during setup reports onConnectionFailed.
                boolean wasConnected = mIsConnected;
                disconnect();
                if (wasConnected) {
                    mListener.onDisconnected();
                } else {
                    mListener.onConnectionFailed();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Covers a failed discovery, no listed service with both characteristics, a missing
            // descriptor and a refused descriptor write.
            if (status != BluetoothGatt.GATT_SUCCESS || !setUpCharacteristics(gatt)) {
                Log.e("No PIN+ service found on " + mAddress);
                disconnect();
                mListener.onConnectionFailed();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The only descriptor this class writes is the notification configuration, so its
            // success marks the link open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mIsConnected = true;
                mListener.onConnected();
            } else {
                disconnect();
                mListener.onConnectionFailed();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onChunkWritten(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Null or empty notifications never reach reassembly.
            if (value != null && value.length > 0) {
                onBytesReceived(value);
            }
        }
    };
}
