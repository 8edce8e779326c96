/*
 * Stand-in for the Datecs audio reader SDK (com.datecs.audioreader), which is not served.
 * Only the members the reader library calls are here.
 */
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

/**
 * Opens the audio jack for a reader. Opening always works; whether a reader answers shows on
 * powerOn().
 */
public class AudioReaderManager {

    private AudioReaderManager() {
    }

    public static AudioReader getReader(Context context) throws IOException {
        if (context == null) {
            throw new IOException("No context to open the audio jack");
        }
        return new AudioReader(AudioJackReader.getInstance());
    }
}
