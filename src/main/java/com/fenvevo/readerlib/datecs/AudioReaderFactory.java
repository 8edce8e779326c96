package com.fenvevo.readerlib.datecs;

import android.content.Context;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderManager;

import java.io.IOException;

/**
 * Opens a new connection to the Datecs reader on the audio jack on each call.
 */
public class AudioReaderFactory {

    private final Context mContext;

    public AudioReaderFactory(Context context) {
        mContext = context;
    }

    public AudioReader getReader() throws IOException {
        return AudioReaderManager.getReader(mContext);
    }
}
