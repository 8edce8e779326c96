/*
 * Tunes the cable link to a PinPlus reader by running a speed negotiation and storing the dividers
 * it settles on. startNegotiation creates the negotiation, keeps the chosen configuration,
 * registers on the app bus and starts reader detection. Bus events then drive the run: a ready
 * event starts doNegotiation, responses and errors go to the negotiation, and a hot-plug event
 * aborts it. The callbacks end in onSuccess or onFailure, and each unregisters and posts a
 * ResultEvent. Static helpers choose a configuration for this phone and estimate a run's length,
 * and fetchConfigurations downloads configurations.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedNegotiationController {

    @Inject
    protected ReaderLibManager mReaderLibManager;

    @Inject
    protected EventTracker mTracker;

    @Inject
    protected UserModel mUserModel;

    private final Context mContext;
    /**
     * Replaced on each startNegotiation call and null before the first one, which abort checks
     * for.
     */
    private SpeedNegotiation mSpeedNegotation;
    /**
     * Read in doNegotiation for the start and target speeds and the voice-recognition flag.
     */
    private SpeedNegotiationConfigurations.Configuration mConfiguration;
    /**
     * Only one download is tracked; fetchConfigurations cancels the previous one before replacing
     * it.
     */
    private NetworkUtils.DownloadTask mDownloadConfigurationTask;

    /**
     * Wall-clock start of the current negotiation, used by saveResults to report elapsed
     * milliseconds.
     */
    private long mStartedAtMs;

    @Inject
    public SpeedNegotiationController(Context context) {
        // Fills the @Inject fields from the CoreState scope during construction; the generated
        // factory also runs its member injector afterwards.
        CoreState.Instance().inject(this);
        mContext = context;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
        // Any hot-plug event aborts the run, whether the reader was plugged in or out; the flag is
        // only logged.
        Log.e("User removed device during speed negotiation: PluggedIn: " + event.getPluggedIn());
        abort();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        // Reader errors go unchanged to the negotiation created in startNegotiation.
        mSpeedNegotation.onError(event.getReaderResponses());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        // The device is cast to PinPlusReaderDevice to match the PINPLUS_GMX type requested in
        // startNegotiation; a ready event for another device class would throw ClassCastException
        // here.
        doNegotiation((PinPlusReaderDevice) event.getDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        mSpeedNegotation.onResponse(event.getReaderResponses());
    }

    public void register(){
        CoreState.getBus().register(this);
    }

    public void unregister(){
        CoreState.getBus().unregister(this);
    }

    public void startNegotiation(SpeedNegotiationConfigurations.Configuration configuration) {
        // A new SpeedNegotiation for each run, sharing the app bus, so nothing carries over from
        // an earlier run.
        mSpeedNegotation = new SpeedNegotiation(mContext, CoreState.getBus());
        mConfiguration = configuration;
        // Registration comes before detection so the ready event that starts doNegotiation reaches
        // this controller.
        register();

        mReaderLibManager.detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
    }

    private void doNegotiation(PinPlusReaderDevice device) {
        // Cable mode with OpenSL off; only voice-recognition mode comes from the configuration.
        ReaderParameters readerParameters = new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.CABLE)
                .setUseVoiceRecognitionMode(mConfiguration.getUseVoiceRec())
                .setUseOpenSL(false)
                .create();

        // Argument order is tx start, rx start, tx target, rx target.
        NegotiationParameters negotiationParameters = new NegotiationParameters(mConfiguration.getTxStart(), mConfiguration.getRxStart(), mConfiguration.getTxTarget(), mConfiguration.getRxTarget());

        mStartedAtMs = System.currentTimeMillis();
        try {
            // Abort and error both end in onFailure, a change to the IDLE state ends in onSuccess,
            // and per-message quality events are ignored.
            mSpeedNegotation.newNegotiatedPinPlusReaderDevice(device, readerParameters, negotiationParameters, new SpeedNegotiation.Callback() {
                @Override
                public void onAborted(PinPlusReaderDevice reader, SpeedNegotiationInfo info) {
                    onFailure();
                }

                @Override
                public void onProcessedMessage(PinPlusReaderDevice reader, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event) {
                }

                @Override
                public void onStateChange(PinPlusReaderDevice reader, SpeedNegotiationInfo negotiationInfo, SpeedNegotiation.State state) {
                    // Only IDLE counts as completion; other state changes are ignored.
                    if (state == SpeedNegotiation.State.IDLE) {
                        onSuccess(negotiationInfo);
                    }
                }

                @Override
                public void onError(PinPlusReaderDevice reader, SpeedNegotiationInfo info, SpeedNegotiation.Error error) {
                    onFailure();
                }
            });

        } catch (RuntimeException e) {
            // A RuntimeException while setting up the negotiation is logged and reported as a
            // failed ResultEvent instead of propagating.
            Log.e("Error during speed negotiation", e);
            onFailure();
        }
    }


    /**
     * Looks up the filters listed under Build.MODEL and returns the configuration named by the
     * first filter whose two version checks both accept the current SDK level. If the model has no
     * entry, or no filter matches, it returns the configuration keyed "default". For example, with
     * filters A then B that both accept SDK 28, A's configuration is returned.
     */
    public static SpeedNegotiationConfigurations.Configuration getConfigurationForDevice(SpeedNegotiationConfigurations cfg) {
        List<SpeedNegotiationConfigurations.Filter> availableConfigs = cfg.getDevices().get(Build.MODEL);

        if (availableConfigs == null) {
            return cfg.getConfigurations().get("default");
        }

        for (SpeedNegotiationConfigurations.Filter filter : availableConfigs) {
            String configName = filter.getConfig();

            boolean matchMinVersion = filter.matchesLe(Build.VERSION.SDK_INT);
            boolean matchMaxVersion = filter.matchesGe(Build.VERSION.SDK_INT);

            if (matchMinVersion && matchMaxVersion) {
                return cfg.getConfigurations().get(configName);
            }
        }

        return cfg.getConfigurations().get("default");
    }

    public void onFailure() {
        // Unregistering first stops further reader events reaching this controller after the run
        // has ended.
        unregister();
        CoreState.getBus().post(new ResultEvent(false));
    }

    public void onSuccess(SpeedNegotiationInfo info) {
        unregister();
        // saveResults runs before the success event is posted.
        saveResults(info);
        CoreState.getBus().post(new ResultEvent(true));
    }

    private void saveResults(SpeedNegotiationInfo info) {
        // Reports the merchant code, both dividers, the voice-recognition flag and the
        // milliseconds since mStartedAtMs.
        mTracker.speedNegotiationEvent(mUserModel.getMerchantCode(), info.getRxDivider(), info.getTxDivider(),
                info.getParameters().isUseVoiceRecognitionMode(), System.currentTimeMillis() - mStartedAtMs);

        // The same dividers and flag are stored as the user's ManchesterPreferences.
        ManchesterPreferences preferences = new ManchesterPreferences(info.getRxDivider(), info.getTxDivider(),
                info.getParameters().isUseVoiceRecognitionMode());
        CoreState.Instance().getUserPreferences().setManchesterPreferences(preferences);
    }

    public void fetchConfigurations(String url, NetworkUtils.DownloadTask.Callback callback) {
        // Cancelling first keeps only the latest download tracked.
        cancelDownload();

        mDownloadConfigurationTask = new NetworkUtils.DownloadTask(callback);
        mDownloadConfigurationTask.execute(url);
    }

    public void cancelDownload() {
        if (mDownloadConfigurationTask != null) {
            mDownloadConfigurationTask.cancel(true);
            // The reference is cleared, so a second call does nothing.
            mDownloadConfigurationTask = null;
        }
    }

    public void abort() {
        // Does nothing before the first startNegotiation; otherwise it aborts the negotiation and
        // has the reader manager forget the device.
        if (mSpeedNegotation != null) {
            mSpeedNegotation.abort();

            mReaderLibManager.forgetDevice();
        }
    }

    /**
     * Estimates minutes from how far rx and tx must step from start to target, weighting each step
     * by 0.3, truncating and flooring at 2. Example: rx 20 to 10 and tx 30 to 10 give 3 + 6 = 9
     * minutes, while rx 5 to 3 and tx 4 to 3 give 0.9, which truncates to 0 and becomes 2.
     */
    public static int getDurationForConfigMinutes(SpeedNegotiationConfigurations.Configuration configuration) {
        int rxSteps = configuration.getRxStart() - configuration.getRxTarget();
        int txSteps = configuration.getTxStart() - configuration.getTxTarget();

        final double normalizer = 0.3;

        // The int cast truncates toward zero; a target above its start gives negative steps that
        // lower the total.
        int totalTestTime = (int) (rxSteps * normalizer + txSteps * normalizer);

        //We should have at least two minutes
        return Math.max(2, totalTestTime);
    }

    /**
     * Bus result of a run: true when posted from onSuccess, false when posted from onFailure.
     */
    public static class ResultEvent {
        boolean mIsSuccessful;

        public ResultEvent(boolean isSuccessful) {
            mIsSuccessful = isSuccessful;
        }

        public boolean isSuccessful() {
            return mIsSuccessful;
        }
    }
}
