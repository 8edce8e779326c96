/*
 * Takes a payment request that an outside app sends by intent or by view URI, and runs it through
 * checkout. onSafeCreate works out how the caller expects a reply, normalises and filters the
 * request parameters, and copies them into the APIInformation shared through the injected
 * UserModel and into the OrderModel singleton. onStart validates that stored state, so it relies
 * on the population step having already run. It then posts a checkout-flow request on the event
 * bus, first asking for microphone permission when certain readers are selected.
 * CheckoutFlowResponseHandler opens the server-driven checkout page on success or reports the
 * failure back. Replies go out through setResult, or by starting an intent or URI built from
 * APIInformation, and clearState then resets the shared models.
 */
package com.fenvevo.merchant.api;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.helpers.LocationHelper;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.ProposalErrorHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.PermissionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * Needs no access token to start (see requiresAccessToken), because it may run before the user has
 * logged in.
 */
public class LoadSumUpPaymentsActivity extends SumUpBaseActivity {
    /**
     * Set to true on the login intent that startAffiliateLoginActivity builds.
     */
    public static final String EXTRA_AFFILIATE = "isAffiliate";

    /**
     * Outside the SDK, a launch whose data URI does not start with this prefix is treated as a
     * call from the old API.
     */
    public static final String URI_NEW_PATTERN = "sumupmerchant://pay/1.0";
    public static final String URI_OLD_ACTION_PATTERN = "sumup://";
    public static final String URI_OLD_URL_PATTERN = "https://";
    /**
     * Internal bundle key, not a caller parameter: onSafeCreate adds it and populateApiInformation
     * copies it into APIInformation, where it turns on the duplicate legacy keys in responses.
     */
    private static final String PARAM_IS_STARTED_FROM_OLD_API = "isStartedFromOldApi";
    /**
     * Internal bundle key that carries the value from getCallbackType to populateApiInformation
     * inside the normalised parameters.
     */
    private static final String PARAM_CALLBACK_TYPE = "callback-type";
    /**
     * Matched in onRequestPermissionsResult so that a grant resumes sendCheckoutRequest.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;
    @Deprecated
    private static final String SUMUP_INTENT_ACTION_OLD = "com.SumUp.LoadSumUpPayments";
    private static final String SUMUP_INTENT_ACTION = "com.fenvevo.payment";
    public static final String INVALID_AFFILIATE_KEY_MESSAGE = "Invalid affiliate key.";
    public static final String DUPLICATE_FOREIGN_TX_ID_MESSAGE = "Duplicate foreign transaction ID.";
    public static final String TRANSACTION_FAILED_MESSAGE = "Transaction failed.";
    public static final String TRANSACTION_SUCCESSFUL_MESSAGE = "Transaction successful.";
    @Inject
    UserModel mUserModel;
    @Inject
    ReaderLibManager mReaderLibManager;
    @Inject
    EventTracker mTracker;
    @Inject
    LocationManager mLocationManager;
    /**
     * We set this flag to true, in order to not call {@link android.app.Activity#onBackPressed()} when we unexpectedly
     * redirect to {@link LoginActivity}. If we do call it, then the Affiliate App will return to the calling
     * activity and a bad state in the {@link OrderModel} object could occur.
     */
    private boolean mReadyToGo;

    //------ Activity Base ------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        // The theme has to be set before super.onCreate, so that it applies to the window and
        // views created from here on.
        setTheme(R.style.SumUpThemeLegacy);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState){
        // Injection has to come first, because every injected field below is still null until it
        // runs.
        CoreState.Instance().inject(this);
        // Nothing to do when started without action and extras
        if (getIntent().getAction() == null && getIntent().getExtras() == null) {
            // A bare launch stores nothing, so APIInformation keeps whatever it held before.
            return;
        } else if (CoreState.isSDK() && !mUserModel.isLoggedIn()) {
            Log.w("User is not logged in. Cancelling process");
            cancelCheckout(SumUpAPI.Response.ResultCode.ERROR_NOT_LOGGED_IN,
                        "Log in first before opening Checkout");
            return;
        }

        Bundle normalisedParameters;
        try {
            // getCallbackType throws IllegalArgumentException for a non-hierarchical view URI or,
            // outside the SDK, for an unknown action. The catch below then shows the message and
            // backs out.
            String callbackType = getCallbackType(getIntent());
            normalisedParameters = ApiUtils.getNormalisedParameters(
                    ApiUtils.getParametersFromIntent(getIntent(), callbackType));
            // The callback type is stored in the same bundle, so populateApiInformation can read
            // all of its input from one place.
            normalisedParameters.putString(PARAM_CALLBACK_TYPE, callbackType);
        } catch (IllegalArgumentException e) {
            Log.e(e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Leaves through onBackPressed, which resets the models only if API information was
            // already marked populated by an earlier validation.
            onBackPressed();
            return;
        }

        // Outside the SDK, a launch with no data URI, or with a URI that lacks URI_NEW_PATTERN (an
        // action-only intent, for example), is flagged as old API. A URI that starts with
        // URI_NEW_PATTERN is not flagged.
        if (!CoreState.isSDK() && (getIntent().getData() == null || !getIntent().getData().toString().startsWith(URI_NEW_PATTERN))) {
            normalisedParameters.putBoolean(PARAM_IS_STARTED_FROM_OLD_API, true);
        }

        // The access token is stripped on every route, in SDK builds and outside them, so an
        // integrator can never pass one through this path.
        if (normalisedParameters.containsKey(SumUpAPI.Param.ACCESS_TOKEN)) {
            Log.e("Removing forbidden parameter ACCESS_TOKEN for api integration");
            normalisedParameters.remove(SumUpAPI.Param.ACCESS_TOKEN);
        }

        // A tip can only come from an SDK caller; outside the SDK any tip parameter is dropped
        // before population.
        if (!CoreState.isSDK() && normalisedParameters.containsKey(SumUpAPI.Param.TIP_AMOUNT)) {
            Log.e("Removing forbidden parameter TIP_AMOUNT");
            normalisedParameters.remove(SumUpAPI.Param.TIP_AMOUNT);
        }

        populateApiInformation(normalisedParameters);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every start. A logged-out user is sent to login, and mReadyToGo is set first so
        // that onBackPressed skips its model reset. This activity then closes; the login intent
        // forwards the result target to LoginActivity.
        if (!mUserModel.isLoggedIn()) {
            startAffiliateLoginActivity();
            mReadyToGo = true;
            onBackPressed();
            return;
        }

        // The failure has already been shown or reported, either by a toast in
        // isCallbackValidForType or through cancelAffiliateCheckout, so this only backs out.
        if (!validateApiInformation()) {
            onBackPressed();
            return;
        }
        // Scanning also restarts in onResume and stops in onPause, so it runs only while the
        // activity is in the foreground.
        mLocationManager.startLocationScanning();
        sendCheckoutRequest();
    }

    /**
     * Puts the same code into the activity result and into the RESULT_CODE extra, then finishes.
     * It is used only on the SDK not-logged-in path.
     */
    private void cancelCheckout(final int returnCode, final String message) {
        Intent intent = new Intent();
        intent.putExtra(SumUpAPI.Response.RESULT_CODE, returnCode);
        intent.putExtra(SumUpAPI.Response.MESSAGE, message);
        setResult(returnCode, intent);
        finish();
    }

    private void sendCheckoutRequest() {
        // These readers need the microphone. With the permission granted, the hot-plug listener is
        // installed before the request; clearState clears it later. Without it, the method asks
        // for the permission and stops, and onRequestPermissionsResult calls it again once the
        // permission is granted.
        if (CoreState.isChipSigReaderSelected() || CoreState.isPinPlusGmxAudioSelected()) {
            if (PermissionUtils.hasMicrophonePermission(this)) {
                mReaderLibManager.installHotPlugListener();
            } else {
                // We need microphone permission in order to continue
                PermissionUtils.requestMicrophonePermission(this, REQUEST_MICROPHONE_PERMISSION);
                return; // Avoid sending request before permission has been granted
            }
        }

        // Not cancelable, so the user cannot dismiss the wait while the request is in flight. The
        // dialog goes to the response handler's base class.
        final Dialog progressDialog = ProgressDialogHelper.getProcessingDialog(this);
        progressDialog.setCancelable(false);

        // The request goes out as a bus event. The handler passed with it receives the outcome
        // through onSuccess or onError.
        CoreState.getBus().post(
                new SendCheckoutFlowRequestEvent(new CheckoutFlowResponseHandler(progressDialog), this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MICROPHONE_PERMISSION:
                // An empty grantResults array, as returned when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCheckoutRequest();
                } else if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    // We don't show explanation for denied permission, just finish loading.
                    sendAffiliateResponse(this, SumUpAPI.Response.ResultCode.ERROR_PERMISSION_DENIED,
                            "Microphone permission was denied",
                            false);
                    // With the feature flag on, a denial is reported at once as
                    // ERROR_PERMISSION_DENIED, with no explanation dialog. sendAffiliateResponse
                    // finishes the activity, and the permission is then marked as askable again.
                    PermissionUtils.setCanAskPermission(this, Manifest.permission.RECORD_AUDIO);
                } else {
                    // With the flag off, a dialog explains why the microphone is needed.
                    showMicrophonePermissionExplanation();
                }
                break;
            default:
                break;
        }
    }

    private void showMicrophonePermissionExplanation() {
        // After a denial this returns false only when the system will no longer show its own
        // prompt. In that case the positive button opens the app settings instead of asking again.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO);
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(canShowExplanation ? R.string.sumup_btn_ok : R.string.sumup_app_permission_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asking again leads back to onRequestPermissionsResult, so
                                // granting the permission resumes the checkout.
                                if (canShowExplanation) {
                                    PermissionUtils.requestMicrophonePermission(LoadSumUpPaymentsActivity.this,
                                            REQUEST_MICROPHONE_PERMISSION);
                                } else {
                                    PermissionUtils.startSettingsActivity(LoadSumUpPaymentsActivity.this);
                                }
                            }
                        })
                .setNeutralButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling reports ERROR_PERMISSION_DENIED to the caller;
                        // sendAffiliateResponse then clears state and finishes.
                        sendAffiliateResponse(LoadSumUpPaymentsActivity.this,
                                SumUpAPI.Response.ResultCode.ERROR_PERMISSION_DENIED,
                                "Microphone permission was denied",
                                false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        // Paired with endLocationScanning in onPause, so scanning restarts after any interruption.
        super.onResume();
        // Started again after a pause, e.g. by the microphone permission dialog.
        mLocationManager.startLocationScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.endLocationScanning();
    }

    //------ response -----------------------------------------------------------------------------

    private String getCallbackType(Intent intent){
        // The URI is null for intent-style launches; only the view branch below dereferences it.
        Uri uri = intent.getData();

        // --- uri style callback ---
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // A view action means a URI launch, which replies through a URL. It is tracked as
            // "uri".
            ApiUtils.reportApiVersion(mTracker, uri, "uri");

            // Only a hierarchical URI, one with a path and a query part, is accepted. An opaque
            // URI is rejected with IllegalArgumentException, which onSafeCreate catches.
            if(uri.isHierarchical()){
                return "callback_url";
            }else{
                throw new IllegalArgumentException("URI is not hierarchical");
            }
        }

        // --- activity style callback ---

        // Outside the SDK only the known intent actions are accepted
        if (!CoreState.isSDK()) {
            // Outside the SDK, only the two known actions pass, and each is tracked as "intent".
            // SDK launches skip the check.
            if (intent.getAction().equals(SUMUP_INTENT_ACTION_OLD) || intent.getAction().equals(SUMUP_INTENT_ACTION)) {
                ApiUtils.reportApiVersion(mTracker, uri, "intent");
            } else {
                throw new IllegalArgumentException("Unknown Intent Action " + intent.getAction());
            }
        }

        // getCallingActivity is non-null only when the caller used startActivityForResult. In that
        // case the reply is a result; otherwise the reply starts an activity by the callback
        // action.
        if(getCallingActivity() == null){
            return "callback_activity";
        }else{
            return "activity_for_result";
        }
    }

    private void populateApiInformation(Bundle normalisedParameters) {
        // This APIInformation is the shared object that createAffiliateResponseIntent later reads,
        // even from other activities.
        UserModel.APIInformation apiInfo = mUserModel.APIInformation();
        // getCallbackType only ever yields one of the three strings handled by the switch below.
        apiInfo.setCallbackType(normalisedParameters.getString(PARAM_CALLBACK_TYPE, null));

        // callback info
        switch (apiInfo.getCallbackType()) {
            case "callback_activity":
                apiInfo.setCallbackActivity(normalisedParameters.getString(ApiParameter.CALLBACK_ACTIVITY.canonicalName()));
                break;
            case "activity_for_result":
                // no further params
                break;
            case "callback_url":
                // Keeps the single callback URL and the success/failure pair.
                // createAffiliateResponseIntent uses the single URL whenever it is non-empty and
                // falls back to the pair otherwise.
                apiInfo.setCallbackUrl(normalisedParameters.getString(ApiParameter.CALLBACK_URI.canonicalName()));
                apiInfo.setCallbackUrls(
                        normalisedParameters.getString(ApiParameter.CALLBACK_URI_SUCCESS.canonicalName()),
                        normalisedParameters.getString(ApiParameter.CALLBACK_URI_FAILURE.canonicalName()));
                break;
        }

        apiInfo.setIsStartedFromOldApi(normalisedParameters.getBoolean(PARAM_IS_STARTED_FROM_OLD_API, false));

        if(!CoreState.isSDK()) {
            // In SDK builds the affiliate key is never taken from the parameters; the key already
            // held by UserModel is used instead.
            String affiliateKey = normalisedParameters.getString(ApiParameter.AFFILIATE_KEY.canonicalName());
            mUserModel.setAffiliateKey(affiliateKey);
        }

        String app_id = null;
        if(CoreState.isSDK()) {
            // An SDK integration is identified by the package name of the host app.
            app_id =  getApplicationContext().getPackageName();
        } else {
            app_id = normalisedParameters.getString(ApiParameter.APP_ID.canonicalName());
            // URL callers outside the SDK that give no app ID get the generic browser ID. For them
            // the "No app ID provided" check can therefore never fail.
            if (apiInfo.getCallbackType().equals("callback_url") && app_id == null) {
                app_id = SumUpAPI.Param.GENERIC_BROWSER_APP_ID;
            }
        }

        apiInfo.setAppId(app_id);

        // Clearing first ensures that the item added below is the only one in the order, so the
        // count check in validation reflects just this request.
        OrderModel.Instance().clearOrderPad();

        // populate order model
        final BigDecimal tipAmount = (BigDecimal) normalisedParameters.getSerializable(ApiParameter.TIP_AMOUNT.canonicalName());
        // Only a positive tip is applied; zero, a negative value or a missing tip leaves the order
        // without one.
        if (tipAmount != null && BigDecimalUtils.compareTo(tipAmount, BigDecimal.ZERO) > 0) {
            OrderModel.Instance().setTipAmount(tipAmount);
        }

        // populate order model
        final BigDecimal amount = (BigDecimal) normalisedParameters.getSerializable(ApiParameter.AMOUNT.canonicalName());

        // Only a positive amount adds an item. An amount of 0 leaves the order empty, so
        // validation later fails with "Valid amount to charge was not provided".
        if (amount != null && BigDecimalUtils.compareTo(amount, BigDecimal.ZERO) > 0) {
            final String title = normalisedParameters.getString(ApiParameter.TITLE.canonicalName());
            addProductToOrderModel(title, amount);
        }

        // skip success screen
        OrderModel.Instance().setSkipSuccessScreen(normalisedParameters.getBoolean(ApiParameter.SKIP_SUCCESS_SCREEN.canonicalName()));

        // currency
        String currency = normalisedParameters.getString(ApiParameter.CURRENCY.canonicalName());
        // ensure currency is always uppercase
        if (currency != null) {
            // Locale.ENGLISH keeps case mapping independent of the device locale; under a Turkish
            // locale, for example, "i" would not become a plain "I".
            currency = currency.toUpperCase(Locale.ENGLISH);
        }

        apiInfo.setCurrency(currency);

        apiInfo.setReceiptEmailAddress(normalisedParameters.getString(ApiParameter.RECEIPT_EMAIL.canonicalName()));
        apiInfo.setReceiptPhoneNumber(normalisedParameters.getString(ApiParameter.RECEIPT_PHONE.canonicalName()));

        Serializable object = normalisedParameters.getSerializable(ApiParameter.ADDITIONAL_INFO.canonicalName());
        // Only a Map is accepted. The cast is unchecked, so its entries are taken to be String to
        // String.
        if (object != null && object instanceof Map<?, ?>) {
            Map<String, String> additionalInfoMap = (Map<String, String>) object;
            apiInfo.addAdditionalInfo(additionalInfoMap);
        }

        apiInfo.setForeignTransactionId(normalisedParameters.getString(ApiParameter.FOREIGN_TRANSACTION_ID.canonicalName()));
    }

    private boolean validateApiInformation() {
        UserModel.APIInformation apiInfo = mUserModel.APIInformation();

        // An unusable callback gets only a toast, not a response, since a response could not be
        // delivered anyway.
        if (!isCallbackValidForType(apiInfo)) {
            return false;
        }

        // All other problems are reported to the caller as ERROR_INVALID_PARAM through its
        // callback.
        String apiInfoErrorMsg = getErrorMessageForApiInformation(mUserModel.APIInformation(), mUserModel.getAffiliateKey());
        if(apiInfoErrorMsg != null){
            cancelAffiliateCheckout(SumUpAPI.Response.ResultCode.ERROR_INVALID_PARAM, apiInfoErrorMsg);
            return false;
        }

        // onBackPressed and CheckoutFlowResponseHandler.onError both check this flag.
        apiInfo.setApiInformationPopulated(true);
        return true;
    }

    public boolean isCallbackValidForType(final UserModel.APIInformation apiInfo) {
        switch (apiInfo.getCallbackType()) {
            case "callback_activity":
                if (!ApiUtils.isCallbackActivityValid(this, apiInfo.getCallbackActivity())) {
                    // This means that the specified callback activity will not be able to receive the result
                    Toast.makeText(this, String.format("Activity not found for action: %s",
                            apiInfo.getCallbackActivity()), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
            case "callback_url":
                // Rejects only when the single URL fails to resolve and at least one URL of the
                // success/failure pair also fails. For example, an invalid single URL with a valid
                // success URL and a valid failure URL is accepted.
                if (!ApiUtils.isCallbackURLValid(this, apiInfo.getCallbackUrl())
                        && (!ApiUtils.isCallbackURLValid(this, apiInfo.getCallbackUrlForSuccess())
                        || !ApiUtils.isCallbackURLValid(this, apiInfo.getCallbackUrlForFailure()))) {
                    Log.e("Callback url could not be resolved");
                    Toast.makeText(LoadSumUpPaymentsActivity.this, "Callback url could not be resolved", Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
            case "activity_for_result":
            default:
                break;
        }

        return true;
    }

    private static Intent createAffiliateResponseIntent(int statusCode, String message,
            boolean receiptSend) {
        // Static and driven only by shared singleton state, so sendAffiliateResponse can build
        // replies for other activities too.
        final UserModel.APIInformation apiInformation = CoreState.Instance().get(UserModel.class).APIInformation();
        final boolean isSuccess = statusCode == SumUpAPI.Response.ResultCode.SUCCESSFUL;

        // No transaction exists when the failure happens before payment; the code and the info are
        // then null and are left out below.
        final String transactionCode = OrderModel.Instance().getTransaction() != null ?
                OrderModel.Instance().getTransaction().getTxCode() : null;
        final TransactionInfo transactionInfo = OrderModel.Instance().getTransaction() != null ?
                OrderModel.Instance().getTransaction().getTxInfo() : null;

        final Intent intent;
        // uri callback
        if (apiInformation.getCallbackType().equals("callback_url")) {
            // A non-empty single URL wins. Otherwise the success or failure URL is chosen by
            // whether statusCode equals SUCCESSFUL.
            String callbackUri = !TextUtils.isEmpty(apiInformation.getCallbackUrl()) ?
                    apiInformation.getCallbackUrl() : isSuccess ? apiInformation.getCallbackUrlForSuccess() :
                    apiInformation.getCallbackUrlForFailure();
            final Uri.Builder builder = Uri.parse(callbackUri).buildUpon();
            builder.appendQueryParameter(SumUpAPI.Response.STATUS, isSuccess ? SumUpAPI.Response.Status.STATUS_SUCCESS : SumUpAPI.Response.Status.STATUS_FAILURE);

            String resultString = null;
            // Only these four codes add a failure cause. Others, such as ERROR_NO_CONNECTIVITY or
            // ERROR_PERMISSION_DENIED, carry just the status and the message.
            switch (statusCode) {
                case SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED:
                    resultString = SumUpAPI.Response.FailureCauseMessage.TRANSACTION_FAILED;
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_GEOLOCATION_REQUIRED:
                    resultString = SumUpAPI.Response.FailureCauseMessage.GEOLOCATION_REQUIRED;
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_INVALID_PARAM:
                    resultString = SumUpAPI.Response.FailureCauseMessage.INVALID_PARAM;
                    break;
                case SumUpAPI.Response.ResultCode.ERROR_INVALID_TOKEN:
                    resultString = SumUpAPI.Response.FailureCauseMessage.INVALID_TOKEN;
                    break;
            }

            if (resultString != null) {
                // transaction failed ? add the failure cause
                builder.appendQueryParameter(SumUpAPI.Response.FAILURE_CAUSE, resultString);
            }

            // add message in both cases, the message can be used to explain better the result
            builder.appendQueryParameter(SumUpAPI.Response.MESSAGE, message);

            // add receipt status
            builder.appendQueryParameter(SumUpAPI.Response.RECEIPT_SENT, receiptSend ? "true" : "false");
            // only if tx is set
            if (!TextUtils.isEmpty(transactionCode)) {
                // For old-API callers the code is added a second time under the legacy key, so
                // that both old and new parsers find it.
                builder.appendQueryParameter(SumUpAPI.Response.TX_CODE, transactionCode);
                if (apiInformation.isStartedFromOldApi()) {
                    builder.appendQueryParameter(SumUpAPI.Response.TX_CODE_OLD_WEB, transactionCode);
                }
            }

            if (!TextUtils.isEmpty(apiInformation.getForeignTransactionId())) {
                builder.appendQueryParameter(SumUpAPI.Param.FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId());
            }

            // The reply URI is opened as a view intent, which sendAffiliateResponse starts when
            // there is no calling activity.
            intent = new Intent(Intent.ACTION_VIEW, builder.build());
        } else {
            // activity callback
            intent = new Intent(apiInformation.getCallbackActivity());

            // Both callback_activity and activity_for_result reach this branch. With
            // activity_for_result no callback action was stored, so the intent serves only as
            // result data.
            intent.putExtra(SumUpAPI.Response.MESSAGE, message);
            if (apiInformation.isStartedFromOldApi()) {
                intent.putExtra(SumUpAPI.Response.MESSAGE_OLD, message);
            }

            // For old-API callers, each value in this branch is written twice, once under its
            // current key and once under its legacy key.
            intent.putExtra(SumUpAPI.Response.RESULT_CODE, statusCode);
            if (apiInformation.isStartedFromOldApi()) {
                intent.putExtra(SumUpAPI.Response.RESULT_CODE_OLD, statusCode);
            }

            intent.putExtra(SumUpAPI.Response.RECEIPT_SENT, receiptSend);
            if (apiInformation.isStartedFromOldApi()) {
                intent.putExtra(SumUpAPI.Response.RECEIPT_SENT_OLD, receiptSend);
            }

            // only if tx is set
            if (!TextUtils.isEmpty(transactionCode)) {
                intent.putExtra(SumUpAPI.Response.TX_CODE, transactionCode);
                if (apiInformation.isStartedFromOldApi()) {
                    intent.putExtra(SumUpAPI.Response.TX_CODE_OLD, transactionCode);
                }
            }

            // Full transaction details are included only in SDK builds.
            if (CoreState.isSDK() && transactionInfo != null) {
                intent.putExtra(SumUpAPI.Response.TX_INFO, transactionInfo);
            }

            if (!TextUtils.isEmpty(apiInformation.getForeignTransactionId())) {
                intent.putExtra(SumUpAPI.Param.FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId());
            }
        }
        return intent;
    }

    /**
     * The delivery route depends on the given activity's getCallingActivity, not on the callback
     * type. The method then clears shared state, closes LoginActivity and finishes the activity.
     */
    public static void sendAffiliateResponse(Activity activity, int statusCode, String message, boolean receiptSend) {
        Intent intent = createAffiliateResponseIntent(statusCode, message, receiptSend);
        if (activity.getCallingActivity() != null) {
            activity.setResult(statusCode, intent);
        } else { // we start from URI or SDK
            activity.startActivity(intent);
        }

        clearState();
        LoginActivity.finishStatic();

        activity.finish();
    }

    /**
     * Works like sendAffiliateResponse with no receipt sent, but ends through onBackPressed.
     * clearState runs before it.
     */
    private void cancelAffiliateCheckout(int statusCode, String message) {
        Intent intent = createAffiliateResponseIntent(statusCode, message, false);

        if (getCallingActivity() != null) {
            setResult(statusCode, intent);
        } else { // we start from URI
            startActivity(intent);
        }

        clearState();

        // this will end the whole process
        onBackPressed();

        // Also end the Login Activity
        LoginActivity.finishStatic();
    }

    /**
     * Resets the order, the API information and the reader's hot-plug listener, so that the next
     * request starts from empty shared state.
     */
    private static void clearState() {
        OrderModel.Instance().clearOrderPad();
        CoreState.Instance().get(UserModel.class).clearAPIInformation();
        CoreState.Instance().get(ReaderLibManager.class).clearHotPlugListener();
    }

    private void addProductToOrderModel(String title, BigDecimal amount) {
        // An empty or null title falls back to the localized custom-item label.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.sumup_l10n_order_hint_custom_item);
        }

        kcProduct product = new kcProduct();
        product.setIsCustomItem(true);
        product.setTitle(title);
        kcPrice price = new kcPrice();
        // The amount is stored as the net price, formatted at high precision for the backend.
        price.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(amount));
        product.addPrice(price);
        OrderModel.Instance().addOrderItem(product, 0);
    }

    @Override
    public void onBackPressed(){
        // The reset runs at most once per activity, and only after validation marked the
        // information populated. The login redirect sets mReadyToGo beforehand, which skips it.
        if(!mReadyToGo){
            mReadyToGo = true;

            if(isApiInformationPopulated()){
                mUserModel.reset();
                OrderModel.Instance().clearOrderPad();
            }
        }

        super.onBackPressed();
    }

    /**
     * The checks run in order and the first failure is returned. For example, currency "GBP"
     * against a merchant currency of "EUR" yields the mismatch message, while "eur" against "EUR"
     * passes because the comparison ignores case.
     */
    private static String getErrorMessageForApiInformation(UserModel.APIInformation apiInfo, String affiliateKey){
        if (affiliateKey == null) {
            return "No affiliate key provided";
        }

        if (apiInfo.getAppId() == null) {
            return "No app ID provided";
        }

        if (apiInfo.getCurrency() == null) {
            return "No currency provided";
        }

        if (!OrderModel.Instance().getCurrency().equalsIgnoreCase(apiInfo.getCurrency())) {
            return "Currency provided doesn't match merchant currency.";
        }

        if(OrderModel.Instance().getCount() == 0){
            return "Valid amount to charge was not provided";
        }

        return null;
    }

    private void startAffiliateLoginActivity(){
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(EXTRA_AFFILIATE, true);
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to LoginActivity, so
        // its result reaches the original caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    private boolean isApiInformationPopulated(){
        return mUserModel.APIInformation().isApiInformationPopulated();
    }

    @Override
    protected boolean requiresAccessToken(){
        // Lets the activity open without an access token, which the logged-out path in onStart
        // relies on.
        return false;
    }

    /**
     * Receives the checkout-flow outcome; the base class gets the progress dialog.
     */
    protected class CheckoutFlowResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
        public CheckoutFlowResponseHandler(Dialog progressDialog){
            super(progressDialog);
        }

        @Override
        public void onSuccess(final rpcEvent evt){
            // On success, the server's JSON goes to the checkout page, which takes over this
            // activity's result target through FORWARD_RESULT before this activity finishes.
            Intent i = new Intent(LoadSumUpPaymentsActivity.this, CheckoutAPIDrivenPageActivity.class);
            i.putExtra(CheckoutAPIDrivenPageActivity.EXTRA_JSON_DATA, evt.getResultString());
            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            startActivity(i);
            finish();
        }

        @Override
        public void onError(final rpcEvent evt){
            final com.fenvevo.merchant.serverdriven.model.Error error = evt.getError();

            // Errors are ignored unless validation has marked the API information populated.
            if(!isApiInformationPopulated()){
                return;
            }

            // Outside the SDK, an error that carries a proposal is handed to ProposalErrorHelper
            // and is not reported to the caller.
            if (!CoreState.isSDK() && error.hasProposal()) {
                ProposalErrorHelper.handleProposal(LoadSumUpPaymentsActivity.this,
                        error.getData().getProposal());
            } else {
                // An IO error maps to ERROR_NO_CONNECTIVITY, and any other error to
                // ERROR_TRANSACTION_FAILED. Only ERROR_TRANSACTION_FAILED adds a failure cause to
                // a URL reply.
                int statusCode = evt.isIOError() ?
                        SumUpAPI.Response.ResultCode.ERROR_NO_CONNECTIVITY :
                        SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED;

                cancelAffiliateCheckout(statusCode, error.getMessage());
            }
        }

        @Override
        public void showErrorMessage(rpcEvent evt) {
            // Errors that carry a proposal skip the base class's message display.
            if (!evt.getError().hasProposal()) {
                super.showErrorMessage(evt);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 10, RESULT_OK resends the checkout. RESULT_CANCELED shows the location
        // dialog, whose two actions either report ERROR_GEOLOCATION_REQUIRED or resend the
        // checkout.
        if (requestCode == 10) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    sendCheckoutRequest();
                    break;
                case Activity.RESULT_CANCELED:
                    LocationHelper.showLocationDialogForAffiliate(this, new Runnable() {
                        @Override
                        public void run() {
                            sendAffiliateResponse(LoadSumUpPaymentsActivity.this, SumUpAPI.Response.ResultCode.ERROR_GEOLOCATION_REQUIRED,
                                    CoreState.Instance().getContext().getString(R.string.sumup_geolocation_unavailable_title), false);
                            finish();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            sendCheckoutRequest();
                        }
                    });
                    break;
                default:
                    // Any other result code for this request is treated as an illegal state and
                    // throws.
                    throw new IllegalStateException("Invalid result code = " + resultCode);
            }
        }
    }
}
