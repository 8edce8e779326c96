package com.fenvevo.readerlib.model;

/**
 * An error reported by a reader. The code is what is sent to the backend.
 */
public interface ReaderError {
    int getErrorCode();
}
