/*
 * Runs JSON-RPC calls off the main thread and delivers typed results back through a Handler.
 * postAction gives the action an id, stores the action and its progress object under that id, and
 * queues it on RpcThread. That thread takes actions in order, at most two at a time, and runs each
 * call on its own worker thread, which posts the raw JSON back to mHandler. processEvent then
 * matches the response id to the stored entry, builds the rpcEvent by reflection, handles invalid
 * access tokens and finishes the progress. reset interrupts the loop thread and drops the
 * singleton.
 */
package com.fenvevo.merchant.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcClient;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Manages outgoing jsonRpc requests and incoming responses.
 *
 * Always use the {@link #Instance()} to retrieve the singleton; the first call must be issued on the main thread.
 */
public class rpcManager {

    /**
     * Number of semaphore permits: while two calls are still running, the loop thread blocks
     * before starting a third worker.
     */
    private static final int MAX_CONCURRENT_REQUESTS = 2;

    private static rpcManager sInstance;

    private final RpcThread mThread;

    /**
     * Keyed by rpc id. Entries are written by postAction on the caller's thread and removed in
     * processEvent on the handler's thread. Each value holds the action and the progress object
     * later passed to RpcEventProgressHelper.finish.
     */
    protected final Map<String, Pair<rpcAction,Object>> mResponseListeners;

    protected final Handler mHandler;

    protected rpcManager() {
        mThread = new RpcThread();
        mResponseListeners = new HashMap<>();
        // The no-argument Handler binds to the Looper of the constructing thread. Instance creates
        // the manager only on the main thread, so responses are processed there.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                RpcResponse response = (RpcResponse)msg.obj;
                processEvent(response.mEventClass, response.mJsonResponse);
            }
        };
        mThread.setName("RpcThread");
        mThread.start();
    }

    public static rpcManager Instance(){
        if (sInstance == null){
            // the first Instance call must be done on the UI thread as it will create the instance
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalThreadStateException("Must be created from the main thread!");
            }
            // An instance already registered in CoreState is preferred; a new one is constructed
            // only when none is found.
            sInstance = CoreState.Instance().get(rpcManager.class);
            if (sInstance == null) {
                sInstance = new rpcManager();
            }
        }
        return sInstance;
    }

    public static void reset() {
        if (sInstance != null) {
            // Interrupting breaks the loop in run whether it is waiting on the queue or on the
            // semaphore. Calls already running on worker threads still complete and post their
            // results.
            sInstance.mThread.interrupt();
        }
        sInstance = null;
    }

    public void postAction(rpcAction action) {
        postAction(action, false, null);
    }
    public void postAction(rpcAction action, Object progress) {
        postAction(action, false, null, progress);
    }

    public void postAction(rpcAction action, boolean priority, Object data) {
        postAction(action, priority, data, null);
    }

    public void postAction(rpcAction action, boolean priority, Object data, Object progress) {
        String id = getRpcIdForAction(action);
        // The listener is registered before queuing, so even a fast response finds its entry.
        mResponseListeners.put(id, new Pair<rpcAction, Object>(action, progress));
        mThread.sendAction(action, priority);
    }

    /**
     * Process an incoming response
     * @param response
     */
    private void processEvent(Class<? extends rpcEvent> eventClazz, JSONObject response){
        // Lookup the response listener
        final String rpcId = jsonUtil.getString(response, "id");
        // Removing the entry means each progress is finished at most once. An unknown or cleared
        // id gives null data, and finish is still called with it.
        Pair<rpcAction,Object> actionAndData = mResponseListeners.remove(rpcId);
        Object data = actionAndData == null ? null : actionAndData.second;

        rpcEvent event = getEventForResponse(eventClazz, response);
        // When the event cannot be built, the progress is not finished, although its listener
        // entry was already removed.
        if (event == null) return;

        if (event.isError()){
            if (isAccessTokenInvalid(event)) {
                CoreState.Instance().get(UserModel.class).clearAccessToken();
                // outside the SDK, send the user back to the login screen
                if (!CoreState.isSDK()) {
                    // Returning here skips both the error log and finishing the progress. Inside
                    // the SDK the token is still cleared, and the event then goes on to be logged
                    // and finished.
                    LoginActivity.startForExpiredAccessToken(true);
                    return;
                }
            }
            Log.e("Event " + event.getClass().getSimpleName() + " - Reason: " +
                            event.getPrintableErrorMessage());
        }
        RpcEventProgressHelper.finish(data, event);
    }

    /**
     * Helper to handle generating rpcIds for rpcActions
     * @param action
     */
    private static String getRpcIdForAction(rpcAction action) {
        String rpcId = action.getRpcId();
        if (TextUtils.isEmpty(rpcId)) {
            // Example: the first 8 chars of the 36-char device UUID, a "#", and a 36-char random
            // UUID give a 45-char id. An id already set on the action is kept, so reposting the
            // same action reuses its id.
            rpcId = CoreState.Instance().getUserPreferences().getDeviceUUID().toString().substring(0, 8)+
                    "#"+UUID.randomUUID().toString();
            action.setRpcId(rpcId);
        }
        return rpcId;
    }

    /**
     * Helper that generates the particular rpcEvent for the rpc Response.
     * @param response the JSONObject
     * @param eventClass the rpcEvent Class
     * @return the rpcEvent or null.
     */
    private static rpcEvent getEventForResponse(Class<? extends rpcEvent> eventClass, JSONObject response) {

        try {
            // Every event class needs a public constructor taking one JSONObject, because
            // getConstructor finds only public constructors. Any failure is logged and yields
            // null.
            return eventClass.getConstructor(JSONObject.class).newInstance(response);
        } catch (InvocationTargetException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: " + response, e.getCause());
        } catch (NoSuchMethodException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: " + response, e);
        } catch (InstantiationException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: " + response, e);
        } catch (IllegalAccessException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: " + response, e);
        }
        return null;
    }

    private static boolean isAccessTokenInvalid(rpcEvent event) {
        JSONObject errorJsonObject = event.getErrorAsJson();
        int errorCode = event.getErrorCode();
        // True only when the error data has endpoint_name "general" (in any case) and the error
        // code is 1, 2 or 3. A missing endpoint_name reads as null and gives false.
        return "general".equalsIgnoreCase(jsonUtil.getString(errorJsonObject, "data.endpoint_name", null)) &&
                (errorCode == 1 ||
                        errorCode == 2 ||
                        errorCode == 3);
    }

    /**
     * Carries the event class and the raw JSON from a worker thread to mHandler.
     */
    protected static final class RpcResponse {
        final Class<? extends rpcEvent> mEventClass;
        final JSONObject mJsonResponse;

        RpcResponse(Class<? extends rpcEvent> rpcEventClass, JSONObject jsonResponse ) {
            this.mEventClass = rpcEventClass;
            this.mJsonResponse = jsonResponse;
        }
    }

    private final class RpcThread extends Thread {

        /**
         * Unbounded deque: normal actions join the tail and priority actions go to the head, so
         * the most recent priority action runs first.
         */
        private final BlockingDeque<rpcAction> mQueue = new LinkedBlockingDeque<>();
        /**
         * Resolved from CoreState once, when the thread object is created, and shared by all
         * worker threads.
         */
        JsonRpcClient mRpcClient = CoreState.Instance().get(JsonRpcHttpClient.class);

        /**
         * Sends a rpcAction to the request loop thread for processing.
         * @param action
         * @param highpriority
         */
        final void sendAction(rpcAction action, boolean highpriority) {
            try {
                if (highpriority)
                    mQueue.addFirst(action);
                else
                    mQueue.put(action);
            }
            catch (InterruptedException e) {
                //the calling thread has been interrupted;
                mResponseListeners.remove(action.getRpcId());
            }
        }

        Semaphore mRpcRequestSemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS);

        /**
         * Blocks until the next queued action is available.
         *
         * @throws InterruptedException when this instance has been interrupted
         */
        private rpcAction getNextAction() throws InterruptedException {
           return mQueue.take();
        }

        @Override
        public final void run() {

            while (true) {
                rpcAction action;
                try {
                    action = getNextAction();
                    if (action == null)
                        continue;
                } catch (InterruptedException e) {
                    // this is the code path that is used to shut this thread down
                    break;
                }

                try {
                    // A permit is acquired before starting a worker and released by that worker
                    // after posting its response, which caps concurrent calls at
                    // MAX_CONCURRENT_REQUESTS. Queue order is kept because the loop waits here
                    // before taking the next action.
                    mRpcRequestSemaphore.acquire();
                } catch (InterruptedException e) {
                    // reset() shuts this thread down while it waits, as in take() above
                    break;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject response = mRpcClient.callObject(action);
                        // The what value 0 is ignored; handleMessage reads only obj.
                        mHandler.obtainMessage(0, new RpcResponse(action.getEventClass(), response)).sendToTarget();
                        mRpcRequestSemaphore.release();
                    }
                }).start();

            }
        }

    }

    public void clearResponseListeners() {
        // Pending calls still complete, but their responses then find no entry and are finished
        // with null data.
        mResponseListeners.clear();
    }
}
