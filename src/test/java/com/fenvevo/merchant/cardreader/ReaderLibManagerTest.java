/*
 * Tests the chip & signature reader path using the in-process AudioJackReader, which each test
 * attaches, presents cards to, or gives a message responder. Setup logs in through the details RPC
 * so the merchant's reader type is CHIPSIG, grants microphone access, and registers the test on
 * the CoreState bus. The subscriber methods turn hot-plug, firmware-progress and reader-response
 * events into entries of mEvents, which tests poll with waitFor and compare in order. plug
 * simulates headset plugging with sticky broadcasts, and unplug detaches the reader after each
 * test.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.datecs.audioreader.AudioJackReader;
import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.datecs.AudioReaderFactory;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chip & signature reader on the headset jack, as the SDK's ReaderLibManager sees it.
 */
public class ReaderLibManagerTest extends SdkTestCase {

    /**
     * Written by bus subscribers and read by waitFor polls; a CopyOnWriteArrayList allows appends
     * while another thread iterates it.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    private ReaderLibManager mManager;

    @Before
    public void logInWithTheChipReader() {
        AtomicReference<rpcEventGetDetails> details = new AtomicReference<>();
        RpcEventProgressHelper.RpcEventHandler<rpcEvent> answer = e -> details.set((rpcEventGetDetails) e);
        rpcManager.Instance().postAction(new rpcActionGetDetails(mServer.getMerchant().issueAccessToken()), answer);
        waitFor("details", () -> details.get() != null);
        CoreState.Instance().get(UserModel.class).setUserDetails(details.get().getUserDetails());
        assertEquals(ReaderType.CHIPSIG, CoreState.getReaderType());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mManager = CoreState.Instance().get(ReaderLibManager.class);
        // Registration makes the three subscriber methods below receive bus events for this
        // instance.
        CoreState.getBus().register(this);
    }

    @After
    public void unplug() {
        // The responder is cleared so a throwing one cannot answer requests in the next test, and
        // the reader is detached so the next test starts with none attached.
        AudioJackReader.getInstance().setMessageResponder(null);
        AudioJackReader.getInstance().detach();
    }

    @Subscribe
    public void onHotPlugged(CardReaderHotPluggedEvent event) {
        mEvents.add(event.getPluggedIn());
    }

    @Subscribe
    public void onFirmwareProgress(FirmwareInfoReceivedEvent event) {
        mEvents.add(event.getBytesSent() + "/" + event.getTotalBytes());
    }

    @Subscribe
    public void onReaderResponses(CardReaderResponseEvent event) {
        mEvents.addAll(event.getReaderResponses());
    }

    private static void plug(int state, int microphone) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone));
        // The main looper is idled so the broadcast's receivers have run before plug returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAPlugWithAMicrophoneCountsAsAReaderPluggedIn() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 3 first, so its restore after unplugging is observable.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mManager.installHotPlugListener();

        // A plug without a microphone produces no event; only state 1 with microphone 1 counts as
        // plugged in and raises the volume to maximum.
        plug(1, 0);
        assertTrue(mEvents.isEmpty());
        plug(1, 1);
        assertTrue(mManager.isDevicePluggedIn());
        assertTrue(mManager.isMaxVolume());
        plug(0, 0);

        // Exactly one true and one false event, and the volume back at its earlier 3.
        assertEquals(Arrays.asList(true, false), mEvents);
        assertFalse(mManager.isDevicePluggedIn());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void firmwareGoesToTheReaderInBlocksWithProgressToTheEnd() throws Exception {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", false, "DC000001", 90);
        plug(1, 1);
        mManager.installHotPlugListener();
        waitFor("reader ready", mManager::isReadyToTransmit);
        mEvents.clear();
        byte[] firmware = new byte[600];
        Arrays.fill(firmware, (byte) 7);

        DatecsTRRSChipReaderDevice reader = (DatecsTRRSChipReaderDevice) mManager.getDevice();
        assertTrue(reader.updateFirmware(reader.getFirmwareFileInformation(new ByteArrayInputStream(firmware))));
        // 600 bytes in 256-byte steps give 256, 512 and 600, followed by one more 600/600 at the
        // end. Waiting for the count as well makes the test wait for that last event.
        waitFor("update", () -> mEvents.contains("600/600") && mEvents.size() == 4);

        assertEquals(Arrays.asList("256/600", "512/600", "600/600", "600/600"), mEvents);
        assertArrayEquals(firmware, AudioJackReader.getInstance().getReceivedFirmware());
    }

    @Test
    public void trrsReaderStopsAfterTheUnplugAndReadsCardsWhenStartedAgain() {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", false, "DC000001", 90);
        plug(1, 1);
        DatecsTRRSChipReaderDevice reader = new DatecsTRRSChipReaderDevice(CardReaderManager.getInstance());
        // A dynamic Proxy implements every listener callback by recording its method name, so the
        // order of callbacks can be compared.
        CardReaderDevice.OnCardReaderListener listener = (CardReaderDevice.OnCardReaderListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CardReaderDevice.OnCardReaderListener.class},
                (proxy, method, args) -> {
                    mEvents.add(method.getName());
                    return null;
                });
        assertTrue(reader.start(listener));
        waitFor("reader ready", () -> mEvents.contains("onReady"));
        reader.stop();
        waitFor("reader stopped", () -> mEvents.contains("onStopped"));

        // Cleared after the first stop, so the list holds only the second run: started, ready,
        // then the read of the presented card.
        mEvents.clear();
        assertTrue(reader.start(listener));
        waitFor("reader ready again", () -> mEvents.contains("onReady"));
        AudioJackReader.getInstance().presentCard("4111111111111111", "JANE DOE", 12, 30, new byte[]{1});
        assertTrue(reader.readCard());
        waitFor("card read", () -> mEvents.size() > 2);
        assertEquals(Arrays.asList("onStarted", "onReady", "onReadComplete"), mEvents);

        // Unplugging before stop must still end in onStopped.
        plug(0, 0);
        reader.stop();
        waitFor("reader stopped after the unplug", () -> mEvents.contains("onStopped"));
    }

    @Test
    public void emvReaderAnswersEachFailedRequestWithTheReadersStatusCode() throws Exception {
        AudioJackReader.getInstance().attach("Chip & Signature", "1.0", true, "DC000002", 90);
        // Every request makes the reader throw with status 0x6A, and the test expects that status
        // as the response's error code.
        AudioJackReader.getInstance().setMessageResponder(request -> {
            throw new AudioReaderException(0x6A, "Refused");
        });
        plug(1, 1);
        mManager.installHotPlugListener();
        waitFor("reader ready", mManager::isReadyToTransmit);
        mEvents.clear();

        // Accepting the messages returns true; the responses arrive later as a bus event.
        assertTrue(mManager.processMessages(Collections.singletonList("AKQAAA=="), null));
        waitFor("responses", () -> !mEvents.isEmpty());
        assertEquals(0x6A, ((ReaderResponse) mEvents.get(0)).getReaderError().getErrorCode());
    }

    @Test
    public void readerThatCannotBeOpenedFailsWithAnIoError() {
        // The factory is overridden so opening the reader always throws an IOException.
        AudioReaderWrapper wrapper = new AudioReaderWrapper(new AudioReaderFactory(RuntimeEnvironment.getApplication()) {
            @Override
            public AudioReader getReader() throws IOException {
                throw new IOException("Audio jack busy");
            }
        });

        assertThrows(IOException.class, wrapper::powerOn);
        // powerOn rethrows the IOException, while processMessages instead answers the message with
        // a response carrying error code 1.
        assertEquals(1, wrapper.processMessages(Collections.singletonList("AKQAAA==")).get(0).getReaderError().getErrorCode());
        wrapper.close();
    }
}
