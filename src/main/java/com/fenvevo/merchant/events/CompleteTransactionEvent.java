/*
 * Reports the end of a transaction with its id, its status, an optional result JSON and an
 * optional error message and code. The shorter constructors chain to the full one, leaving JSON
 * and message null and the code 0.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransactionEvent {

	private final TransactionStatus mStatus;
	private final String mTxId;
	private final String mJson;
	private final String mErrorMessage;
	private final int mErrorCode;

	public CompleteTransactionEvent(String transactionId, TransactionStatus status) {
		this(transactionId, status, null);
	}

	public CompleteTransactionEvent(String transactionId, TransactionStatus status, String json) {
		this(transactionId, status, json, null, 0);
	}

	public CompleteTransactionEvent(String transactionId, TransactionStatus status, String json, String errorMsg, int errorCode) {
		mTxId = transactionId;
		mStatus = status;
		mJson = json;
		mErrorMessage = errorMsg;
		mErrorCode = errorCode;
	}

	/**
	 * True only for SUCCESSFUL; every other status, including null, counts as unsuccessful.
	 */
	public boolean isSuccessful() {
		return mStatus == TransactionStatus.SUCCESSFUL;
	}

	public TransactionStatus getStatus() {
		return mStatus;
	}

	public String getTransactionId() {
		return mTxId;
	}

	public String getResultJson() {
		return mJson;
	}

	/**
	 * Parses the JSON on every call and returns true only when the top-level "screens" key holds
	 * an array. Null JSON, unparsable JSON, a missing key or a non-array value all give false.
	 */
	public boolean hasScreens() {
		if (mJson == null) {
			return false;
		}
		try {
			JSONObject result = new JSONObject(mJson);
			JSONArray screens = result.optJSONArray("screens");
			return screens != null;
		} catch (JSONException ignored) {
		}
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
