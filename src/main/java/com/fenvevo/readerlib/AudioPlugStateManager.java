/*
 * Tracks whether a plug with a microphone contact sits in the headset jack by listening to
 * headset-plug broadcasts. Each broadcast, including the sticky one handed back on register,
 * recomputes one flag and passes it to the listener. The mIsRegistered guard makes a repeated
 * register or unregister do nothing.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvevo.android.logging.Log;

/**
 * Watches the headset jack. Audio readers need a TRRS plug, that is a plug with a microphone
 * contact; plain headphones do not count.
 */
public class AudioPlugStateManager {

    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_MICROPHONE = "microphone";

    private final Context mContext;
    /**
     * Volatile, so a read from another thread sees the value set by the latest broadcast.
     */
    private volatile boolean mIsTrrsConnected;
    private CardReaderManager.OnTrrsStateChangeListener mListener;
    private boolean mIsRegistered;

    private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlugIntent(intent);
        }
    };

    public AudioPlugStateManager(Context context) {
        mContext = context;
    }

    /**
     * Starts watching. The sticky plug broadcast, if any, gives the current state at once.
     */
    public void register() {
        if (mIsRegistered) {
            return;
        }
        mIsRegistered = true;
        // Returns the last sticky headset-plug intent, or null when none was sent yet; then the
        // flag stays false until the first broadcast.
        Intent sticky = mContext.registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (sticky != null) {
            onPlugIntent(sticky);
        }
    }

    public void unregister() {
        if (!mIsRegistered) {
            return;
        }
        mIsRegistered = false;
        mContext.unregisterReceiver(mHeadsetPlugReceiver);
    }

    public boolean isTrrsConnected() {
        return mIsTrrsConnected;
    }

    public void setOnTrrsStateChangeListener(CardReaderManager.OnTrrsStateChangeListener listener) {
        mListener = listener;
        // A new listener learns the current state right away.
        if (listener != null) {
            listener.onTrrsStateChanged(mIsTrrsConnected);
        }
    }

    public CardReaderManager.OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mListener;
    }

    private void onPlugIntent(Intent intent) {
        // A missing extra reads as 0; for example state=1 with microphone=0 (plain headphones)
        // gives false.
        boolean plugged = intent.getIntExtra(EXTRA_STATE, 0) == 1;
        boolean microphone = intent.getIntExtra(EXTRA_MICROPHONE, 0) == 1;
        mIsTrrsConnected = plugged && microphone;
        Log.d("Headset plug: plugged=" + plugged + ", microphone=" + microphone);
        // The listener hears every broadcast, even one that leaves the state unchanged.
        if (mListener != null) {
            mListener.onTrrsStateChanged(mIsTrrsConnected);
        }
    }
}
