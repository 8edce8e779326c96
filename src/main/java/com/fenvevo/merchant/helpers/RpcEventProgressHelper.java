/*
 * Closes out RPC requests in the UI: it dismisses a progress dialog, routes the response event to
 * success or error callbacks, and shows messages. finish() takes either a Dialog or a handler.
 * ResponseProgressHandler.onEvent runs a fixed sequence: dismiss the indicator, show the error and
 * call onError or call onSuccess, then run an optional completion handler once.
 * SimpleActionHandler fills in the callbacks with a toast or a titled dialog.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.Utils;

public class RpcEventProgressHelper {

    public interface RpcEventHandler<T extends rpcEvent> {
        void onEvent(T event);
    }

    /**
     * Any object that is neither a Dialog nor an RpcEventHandler, and a null object, is ignored,
     * so the event is dropped.
     */
    public static void finish(final Object obj, final rpcEvent event) {
        if (null != obj) {
            if (obj instanceof Dialog) {
                try {
                    ((Dialog) obj).dismiss();
                } catch (final IllegalArgumentException e) {
                    Log.e("IllegalArgumentException: View not attached to window manager");
                }
            } else if (obj instanceof RpcEventHandler) {
                ((RpcEventHandler) obj).onEvent(event);
            }
        }
    }

    /**
     * After receiving the response,
     * dismiss the progress indicator and
     * dispatch the event to the success or error methods
     */
    public static abstract class ResponseProgressHandler<T extends rpcEvent> implements RpcEventHandler<T> {
        /**
         * This is set to null after the first event, so getProgressIndicator returns null once a
         * response has been handled.
         */
        private Dialog mProgressIndicator;
        private RpcEventHandler<T> mOnCompleteHandler;

        public ResponseProgressHandler() {
        }

        public ResponseProgressHandler(Dialog progressIndicator) {
            mProgressIndicator = progressIndicator;
        }

        public ResponseProgressHandler(RpcEventHandler<T> onCompleteHandler) {
            this.mOnCompleteHandler = onCompleteHandler;
        }

        /**
         * This method is final so that every subclass keeps the order of dismissal, then the error
         * or success callback, then the completion handler.
         */
        @Override
        final public void onEvent(T event) {
            try {
                if (null != mProgressIndicator && mProgressIndicator.isShowing()) {
                    mProgressIndicator.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // A dismiss that fails with IllegalArgumentException is swallowed, so the
                // callbacks still run.
                e.getMessage();
            } finally {
                // Clearing the field in finally means a later event never tries to dismiss the
                // same dialog again.
                mProgressIndicator = null;
            }

            if (event.isError()) {
                // The long toast is shown before onError, so a subclass that also shows a message
                // in onError makes two messages appear.
                showErrorMessage(event);
                onError(event);
            } else {
                onSuccess(event);
            }

            if (null != mOnCompleteHandler) {
                mOnCompleteHandler.onEvent(event);
                // Cleared after one call, so a second event on this handler does not notify the
                // completion handler again.
                mOnCompleteHandler = null;
            }
        }

        /**
         * Subclasses can override this to replace or suppress the default toast from
         * displayErrorMessage.
         */
        public void showErrorMessage(final rpcEvent event) {
            displayErrorMessage(event);
        }

        public Dialog getProgressIndicator() {
            return mProgressIndicator;
        }

        public abstract void onSuccess(T event);

        public abstract void onError(rpcEvent event);
    }

    public static class SimpleActionHandler extends ResponseProgressHandler {

        private final Context mContext;
        private final String mDialogTitle;
        private final int mMsgId;

        public SimpleActionHandler(Dialog dialog, Context context, int msgId, String dialogTitle) {
            super(dialog);
            mDialogTitle = dialogTitle;
            mMsgId = msgId;
            mContext = context;
        }

        public SimpleActionHandler(Dialog dialog, Context context, int msgId) {
            this(dialog, context, msgId, null);
        }

        @Override
        public void onError(rpcEvent event) {
            if (mContext != null) {
                showMessage(event.getPrintableErrorMessage());
            }
        }

        @Override
        public void onSuccess(rpcEvent event) {
            if (mContext != null) {
                String message = null;
                // A msgId of 0 leaves message null, and showMessage then shows nothing on success.
                if (mMsgId != 0) {
                    message = mContext.getString(mMsgId);
                }

                showMessage(message);
            }
        }

        private void showMessage(String message) {

            // A title chooses a dialog through Utils.showMessage; without a title a short toast
            // appears.
            if (message != null && !message.isEmpty()) {
                if (mDialogTitle != null) {
                    Utils.showMessage(mContext, message, mDialogTitle);
                } else {
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    public static void displayErrorMessage(final rpcEvent event) {
        // This uses the application context from CoreState, so it needs no Activity.
        Toast.makeText(CoreState.Instance().getContext(), event.getPrintableErrorMessage(), Toast.LENGTH_LONG).show();
    }
}
