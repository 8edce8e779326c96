package com.fenvevo.merchant.cardreader;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio readers need the music stream at full volume. The volume the user had is kept when it is
 * raised and put back by restoreVolumeSetting.
 */
public class AudioVolumeManager {

    private static final int STREAM = AudioManager.STREAM_MUSIC;

    private final AudioManager mAudioManager;
    /**
     * -1 while nothing is saved.
     */
    private int mSavedVolume = -1;

    public AudioVolumeManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(STREAM);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(STREAM);
    }

    public boolean isMaxVolume() {
        return getCurrentVolume() >= getMaxVolume();
    }

    /**
     * Saves the current volume only once, so raising twice still restores the user's own volume.
     * May throw SecurityException, for example in do-not-disturb mode.
     */
    public void setMaxVolume() {
        if (mSavedVolume < 0) {
            mSavedVolume = getCurrentVolume();
        }
        mAudioManager.setStreamVolume(STREAM, getMaxVolume(), 0);
    }

    /**
     * Does nothing when no volume was saved.
     */
    public void restoreVolumeSetting() {
        if (mSavedVolume < 0) {
            return;
        }
        mAudioManager.setStreamVolume(STREAM, mSavedVolume, 0);
        mSavedVolume = -1;
    }
}
