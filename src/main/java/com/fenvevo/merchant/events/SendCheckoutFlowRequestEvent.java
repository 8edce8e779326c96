package com.fenvevo.merchant.events;

import android.app.Activity;
import android.app.Dialog;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Asks for the checkout screens of a new payment. The activity is the one starting the payment;
 * it hosts the location dialogs and is finished when the payment cannot start.
 */
public class SendCheckoutFlowRequestEvent {

    private final RpcEventProgressHelper.ResponseProgressHandler mHandler;
    private final Activity mActivity;

    public SendCheckoutFlowRequestEvent(RpcEventProgressHelper.ResponseProgressHandler handler, Activity activity) {
        mHandler = handler;
        mActivity = activity;
    }

    public RpcEventProgressHelper.ResponseProgressHandler getHandler() {
        return mHandler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Closes the handler's progress dialog when the request is not sent after all.
     */
    public void cancelProgressDialog() {
        Dialog progressDialog = mHandler.getProgressIndicator();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
