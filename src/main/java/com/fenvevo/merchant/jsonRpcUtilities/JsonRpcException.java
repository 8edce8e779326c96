/*
 * Exception that carries an integer error code and an I/O-failure flag. Neither constructor sets
 * them, so the code stays 0 and the flag false unless the setters run before callObject reads
 * them.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

/**
 * Wrapper for Exceptions thrown during a JSON-RPC method call.
 */
public class JsonRpcException extends Exception {
	
	private static final long serialVersionUID = 4657697652848090922L;
	private boolean mIOException;
	private int mErrorCode = 0;

	
	public JsonRpcException(Object obj){
		super(obj.toString());
	}
	
    public JsonRpcException(String message, Throwable t) {
        super(message, t);
    }

	public boolean isIOException() {
		return mIOException;
	}

	public void setIOException(boolean mIOException) {
		this.mIOException = mIOException;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}
}
