/*
 * Runs ExampleHostActivity from start to end under Robolectric, playing both the user and the
 * phone. run checks the input from host.args, starts a StandInServer, prepares permissions, the
 * jack, Bluetooth, a contacts provider, a PIN+ advertisement and the PIN+ transport factory, and
 * then launches the host. drive loops over the main looper: launchStarted and reapFinished keep
 * mStack in step with the activities the SDK starts and finishes and hand results back, and once
 * the top screen has settled, screen reads its views and act types, signs, taps an input's choice
 * or a forward button. mDone and mChoices keep each action to once; the host's log and the
 * server's records are printed at the end.
 */
package com.fenvevo.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.datecs.audioreader.AudioJackReader;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransports;
import com.fenvevo.readerlib.stub.StandInPinPlusReader;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;
import com.fenvevo.stub.server.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs {@link ExampleHostActivity} under Robolectric against the stand-in server on
 * this machine's loopback, with the input of the command line (system property "host.args", see
 * the README), and prints each screen the SDK shows, what it taps, and at the end what the host
 * received and what the server recorded. It plays the user and the phone: it launches the
 * activities that are started and hands their results back, taps the buttons named by the input,
 * types into the fields, inserts the card into the reader and signs.
 * <p>
 * Not a test: its name matches none of surefire's test patterns, so "mvn test" leaves it out; it
 * runs when named: mvn -B -ntp -q test -Dtest=ExampleHostRun -Dhost.args="..."
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    /** Buttons tapped when no input names one on the screen, in this order. */
    private static final String[] FORWARD = {"log in", "charge", "pay", "confirm", "send", "done", "ok", "continue", "next", "close", "read"};
    /**
     * The top screen's text must stay unchanged this long before act runs on it; 30 s when a
     * dialog shows a progress bar.
     */
    private static final long SETTLED_MS = 400;
    /** A screen that stays this long with nothing left to do on it is left with Back. */
    private static final long BACK_AFTER_MS = 8000;
    /**
     * Every name parsed from host.args must be one of these, or run prints the list and returns
     * before starting the server.
     */
    private static final List<String> INPUTS = Arrays.asList("token", "email", "password", "affiliate-key", "reader",
            "amount", "currency", "title", "tip", "receipt-email", "receipt-phone", "foreign-id", "skip-success",
            "type", "card", "apps", "app", "signature", "sms", "tap", "jack", "settings", "contact-email", "contact-phone",
            "feature", "pinplus-reach");

    /**
     * Input in the order given; a name without "=" holds "true", and token=issued is replaced by a
     * token the server issues.
     */
    private final Map<String, String> mIn = new LinkedHashMap<>();
    /** The screen (activity or fragment) where each choice input is tapped; "tap" anywhere. */
    private static final Map<String, String> SCREEN_OF = Map.of("reader", "PaymentSettingsActivity",
            "type", "ChoosePaymentTypeFragment", "app", "ApplicationSelectionFragment", "tap", "");
    /** Button texts named by the input, each tapped once: {input name, text}. */
    private final List<String[]> mChoices = new ArrayList<>();
    /**
     * The running activities, top last; launch pushes, reapFinished removes.
     */
    private final List<Entry> mStack = new ArrayList<>();
    /**
     * Keys of actions already done; add returning false means the action was taken, so an
     * unchanged screen is not acted on twice.
     */
    private final Set<String> mDone = new HashSet<>();
    /**
     * Supplies the SDK's PIN+ links through asFactory, is given the card by insertCard and gates
     * its reach through setConnectable.
     */
    private final StandInPinPlusReader mPinPlus = new StandInPinPlusReader();
    /**
     * Index of the next toast to print, since the shown-toast list only grows.
     */
    private int mToastsShown;
    private StandInServer mServer;
    /**
     * How many SMS messages have had their payment link paid.
     */
    private int mLinksPaid;
    /**
     * The card is inserted at most once per run, on the first ReadCardFragment.
     */
    private boolean mCardGiven;
    /** With pinplus-reach=later, what the PIN+ reader advertises once it comes within reach. */
    private ScanResult mOutOfReach;

    /** A running activity and where its result goes. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * Null when the result goes nowhere, as for the host.
         */
        Entry resultTo;
        int requestCode;
        /**
         * started and resumed record how far the lifecycle got, so reapFinished pauses and stops
         * only what was reached.
         */
        boolean started;
        boolean resumed;

        Activity activity() {
            return controller.get();
        }
    }

    /** What the top activity shows: its text, the buttons, fields and drawing pads on it. */
    private static final class Screen {
        final StringBuilder text = new StringBuilder();
        /**
         * Button text to its tap action, in the order the views were walked, which is the order
         * find searches.
         */
        final Map<String, Runnable> buttons = new LinkedHashMap<>();
        final List<EditText> fields = new ArrayList<>();
        final List<View> pads = new ArrayList<>();
        Dialog dialog;
        /**
         * Set only by a progress bar inside a dialog.
         */
        boolean busy;
    }

    @Test
    public void run() throws Exception {
        parse(System.getProperty("host.args", ""));
        for (String name : mIn.keySet()) {
            if (!INPUTS.contains(name)) {
                System.out.println("Unknown input \"" + name + "\"; the inputs are " + INPUTS);
                return;
            }
        }
        // Choices are kept in this order with the taps after them; act tries them in turn, each
        // only on its own screen.
        for (String name : new String[]{"reader", "type", "app"}) {
            if (mIn.containsKey(name)) {
                mChoices.add(new String[]{name, mIn.get(name)});
            }
        }
        if (mIn.containsKey("tap")) {
            // SCREEN_OF maps "tap" to "", which every header contains, so these may be tapped on
            // any screen.
            for (String text : mIn.get("tap").split(",")) {
                mChoices.add(new String[]{"tap", text.trim()});
            }
        }

        // The finally below stops the server even when the run throws.
        StandInServer server = mServer = StandInServer.start(0, 0);
        System.out.println("Stand-in server: API " + server.getApiUrl() + ", transaction gateway " + server.getGatewayUrl());
        try {
            // The merchant's settings, name:value pairs separated by commas, e.g. tipping:on.
            JsonObject settings = new JsonObject();
            // For example "tipping:on,receipt" sets tipping to on and receipt to on; split with a
            // limit of 2 keeps colons inside the value.
            for (String setting : mIn.getOrDefault("settings", "").split(",")) {
                if (!setting.isBlank()) {
                    String[] pair = setting.split(":", 2);
                    settings.addProperty(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "on");
                }
            }
            server.getMerchant().updateSettings(settings);
            Application app = RuntimeEnvironment.getApplication();
            // The phone: the user allowed the microphone, the chip & signature reader (or with
            // reader=PIN+ nothing, or with jack=PIN+ the PIN+ reader's audio cable) is in the jack,
            // Bluetooth and location are on and the PIN+ reader is within reach, advertising its service.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // The chip reader is attached whatever jack says; only the plug broadcast below
            // depends on it.
            AudioJackReader.getInstance().attach("Chip & Signature", "1.0", true, "DC000001", 90);
            // An explicit jack input wins; otherwise a reader input containing "pin+" in any case
            // gives "none" and anything else "chip". Every value but "none" sends the plug
            // broadcast.
            String jack = mIn.getOrDefault("jack", mIn.getOrDefault("reader", "").toLowerCase().contains("pin+") ? "none" : "chip");
            if (!"none".equals(jack)) {
                PrintStream err = System.err;
                // Standard error is silenced for the broadcast only and restored right after.
                System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric prints the broadcast
                // Sticky, so receivers that register later still get the plug with state 1 and a
                // microphone.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
                System.setErr(err);
            }
            // PIN+ links the SDK asks PinPlusTransports for now come from mPinPlus; this is set
            // before the host starts.
            PinPlusTransports.setFactory(mPinPlus.asFactory());
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
            BluetoothDevice pinPlus = adapter.getRemoteDevice("0A:0B:0C:0D:0E:0F");
            shadowOf(pinPlus).setName("PIN+ 7F3A");
            // A reader input containing "air" advertises the Air service, anything else the GMX
            // CSR service.
            UUID service = mIn.getOrDefault("reader", "").toLowerCase().contains("air") ? BtSmartAirTransport.AIR_PIN_SERVICE_UUID
                    : BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID; // a complete list of 128-bit UUIDs (type 07), little-endian
            // 18 bytes: the length byte 17 covers the type byte and the 16 UUID bytes, low half
            // first and each half little-endian, which is the UUID's bytes reversed. The scan
            // result then gets RSSI -60 and timestamp 0.
            ScanResult advertisement = new ScanResult(pinPlus, ScanRecord.parseFromBytes(ByteBuffer.allocate(18)
                    .order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits())
                    .putLong(service.getMostSignificantBits()).array()), -60, 0);
            // The advertisement is held back and the reader refuses connections; act releases both
            // on the troubleshooting screen.
            if ("later".equals(mIn.get("pinplus-reach"))) {
                // Out of reach: no connection gets to it and it is not advertised, until the
                // troubleshooting screen.
                mOutOfReach = advertisement;
                mPinPlus.setConnectable(false);
            } else {
                shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);
            }

            Intent host = new Intent(app, ExampleHostActivity.class)
                    .putExtra(ExampleHostActivity.EXTRA_API_URL, server.getApiUrl())
                    .putExtra(ExampleHostActivity.EXTRA_GATEWAY_URL, server.getGatewayUrl())
                    .putExtra(ExampleHostActivity.EXTRA_AFFILIATE_KEY, mIn.getOrDefault("affiliate-key", MerchantAccount.AFFILIATE_KEY));
            // "issued" is replaced before the copy below, so the host receives a real token from
            // this server.
            if ("issued".equals(mIn.get("token"))) {
                mIn.put("token", server.getMerchant().issueAccessToken());
            }
            // copy skips absent and empty values, so "token=" sends no token at all.
            copy(host, "token", ExampleHostActivity.EXTRA_ACCESS_TOKEN);
            for (String name : new String[]{"amount", "currency", "title", "tip", "receipt-email", "receipt-phone", "foreign-id", "feature"}) {
                copy(host, name, name);
            }
            // Present and not "false" gives true; a bare "skip-success" parses to "true".
            host.putExtra(ExampleHostActivity.EXTRA_SKIP_SUCCESS, mIn.containsKey("skip-success") && !"false".equals(mIn.get("skip-success")));

            // Request code -1: the host's result goes nowhere.
            Entry hostEntry = launch(host, -1);
            try {
                drive(hostEntry);
            } catch (RuntimeException | AssertionError e) {
                System.out.println("> crashed: " + e);
                for (StackTraceElement line : e.getStackTrace()) {
                    if (line.getClassName().startsWith("com.fenvevo.")) {
                        System.out.println("    at " + line);
                    }
                }
            }

            System.out.println();
            System.out.println("== The host received:");
            // The content view's first child is the TextView log the host appends each result to.
            System.out.print(((TextView) ((ViewGroup) hostEntry.activity().findViewById(android.R.id.content)).getChildAt(0)).getText());
            printServer(server);
            for (String name : settings.keySet()) {
                System.out.println("  merchant setting " + name + ": " + server.getMerchant().getSettings().get(name).getAsString());
            }
        } finally {
            server.stop();
        }
    }

    // ------ input -------------------------------------------------------------------------------

    /** name=value pairs split at blanks; a value with blanks is quoted with ' or ". */
    private void parse(String args) {
        // For example amount=10 title='Two words' skip-success gives amount 10, title "Two words"
        // and skip-success "true".
        StringBuilder token = new StringBuilder();
        char quote = 0;
        List<String> tokens = new ArrayList<>();
        // The appended blank flushes the last token.
        for (char c : (args + " ").toCharArray()) {
            // Outside a quote either quote character opens one; inside, only the same character
            // closes it. Quote characters are never kept.
            if (quote != 0 ? c == quote : c == '\'' || c == '"') {
                quote = quote != 0 ? 0 : c;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        for (String t : tokens) {
            int eq = t.indexOf('=');
            // Split at the first "=", so "a=b=c" gives a = "b=c"; a repeated name keeps its last
            // value.
            mIn.put(eq < 0 ? t : t.substring(0, eq), eq < 0 ? "true" : t.substring(eq + 1));
        }
    }

    private void copy(Intent intent, String name, String extra) {
        if (mIn.containsKey(name) && !mIn.get(name).isEmpty()) {
            intent.putExtra(extra, mIn.get(name));
        }
    }

    // ------ the activities ----------------------------------------------------------------------

    /**
     * Runs until only the host is left and it has started nothing more, or for five minutes.
     */
    private void drive(Entry host) throws Exception {
        // Deadline and settle times are real milliseconds from now().
        long end = now() + 300_000;
        long stableSince = now();
        String last = null;
        String shown = null;
        while (now() < end) {
            // Advances the main looper's clock by 20 ms and runs what is due, then lets 10 ms of
            // real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            printToasts();
            payLinks();
            // A single | so both run on every pass; a launch or a finish restarts the settle
            // timer.
            if (launchStarted() | reapFinished()) {
                stableSince = now();
                continue;
            }
            if (mStack.isEmpty()) {
                return;
            }
            Entry top = mStack.get(mStack.size() - 1);
            Screen screen = screen(top.activity());
            String text = screen.text.toString();
            // Any change restarts the timer, so a screen is never acted on when first seen.
            if (!text.equals(last)) {
                last = text;
                stableSince = now();
                continue;
            }
            long stable = now() - stableSince;
            // With only the host on top, the run ends once its log has stayed the same for over a
            // second.
            if (top == host) {
                if (stable > 1000) {
                    return;
                }
                continue;
            }
            if (stable < (screen.busy ? 30_000 : SETTLED_MS)) {
                continue;
            }
            // Each settled screen is printed once, not on every pass.
            if (!text.equals(shown)) {
                System.out.println();
                System.out.print(text);
                shown = text;
            }
            // After an action the screen must settle again; a screen with nothing to do gets Back
            // after BACK_AFTER_MS, sent to the dialog when one is shown.
            if (act(screen, text)) {
                stableSince = now();
            } else if (stable > BACK_AFTER_MS) {
                System.out.println("> back");
                if (screen.dialog != null) {
                    screen.dialog.onBackPressed();
                } else {
                    top.activity().onBackPressed();
                }
                stableSince = now();
            }
        }
        // Reached only when the five minutes run out.
        System.out.println("> gave up after five minutes");
    }

    private static byte[] readShared(Uri file) {
        // Reads the shared file whole through the content resolver; an IOException is rethrown
        // unchecked.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long now() {
        // Milliseconds from the monotonic clock, unaffected by changes of wall time.
        return System.nanoTime() / 1_000_000;
    }

    private boolean launchStarted() {
        boolean any = false;
        ShadowActivity.IntentForResult started;
        // Drains the activities started since the last pass; share sheets are printed, contact
        // picks answered, intents without a component only reported, and the rest launched with
        // their request code.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            any = true;
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                Intent share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
                System.out.println("> the share sheet \"" + started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" opens: "
                        + share.getType() + ", " + file.getLastPathSegment() + " (" + readShared(file).length + " bytes)");
                continue;
            }
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) {
                pickContact(started);
                continue;
            }
            if (started.intent.getComponent() == null) {
                System.out.println("> the SDK started an activity outside the app: " + started.intent);
                continue;
            }
            launch(started.intent, started.requestCode);
        }
        // Clears what is left of the record, so the next pass sees only new starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return any;
    }

    /**
     * The phone's contacts app: answers the pick of an e-mail address or a phone number with the
     * row of the contact of the input (content://com.android.contacts/data/emails/1 or /phones/1),
     * or goes back when the input has none.
     */
    private void pickContact(ShadowActivity.IntentForResult pick) {
        boolean email = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE.equals(pick.intent.getType());
        String value = mIn.get(email ? "contact-email" : "contact-phone");
        // The pick came from the top activity, which gets the answer directly.
        Activity caller = mStack.get(mStack.size() - 1).activity();
        if (value == null) {
            System.out.println("> the contacts app: nothing to pick, back");
            shadowOf(caller).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        // Row 1 of either table; the Contacts provider answers any query with one row.
        Uri row = Uri.withAppendedPath(email ? ContactsContract.CommonDataKinds.Email.CONTENT_URI
                : ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        System.out.println("> the contacts app: pick " + value + " (" + row + ")");
        shadowOf(caller).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(row));
    }

    /** The contacts app's data: one contact, with the e-mail address and phone number of the input. */
    private final class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The column follows the path: e-mail data for a URI with "emails", phone data
            // otherwise, holding the input's value or null.
            boolean email = uri.getPathSegments().contains("emails");
            MatrixCursor cursor = new MatrixCursor(new String[]{email
                    ? ContactsContract.CommonDataKinds.Email.DATA : ContactsContract.CommonDataKinds.Phone.DATA});
            cursor.addRow(new Object[]{mIn.get(email ? "contact-email" : "contact-phone")});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True reports the provider ready; the writes below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Starts an activity as Android does: its result goes to the caller that asked for one, or
     * where the caller's own would have gone when the caller forwards it.
     */
    @SuppressWarnings("unchecked")
    private Entry launch(Intent intent, int requestCode) {
        Entry caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        Entry entry = new Entry();
        // A forwarded result takes over the caller's target and code, and the caller loses its
        // own: if A starts B with code 5 and B starts C forwarding, C's result reaches A with code
        // 5 and B's reaches no one.
        if (caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            entry.resultTo = caller.resultTo;
            entry.requestCode = caller.requestCode;
            caller.resultTo = null;
        } else if (requestCode >= 0) {
            entry.resultTo = caller;
            entry.requestCode = requestCode;
        }
        // The caller is paused before the new activity is created, as on a device.
        if (caller != null && caller.resumed) {
            caller.controller.pause();
            caller.resumed = false;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            entry.controller = Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (entry.resultTo != null) {
            // Lets getCallingActivity in the new activity name its caller.
            shadowOf(entry.activity()).setCallingActivity(entry.resultTo.activity().getComponentName());
        }
        // Pushed before create, so anything it starts in onCreate lands above it.
        mStack.add(entry);
        entry.controller.create();
        // An activity that finishes in onCreate skips start, and one finishing in onStart skips
        // resume; reapFinished then undoes only what ran.
        if (!entry.activity().isFinishing()) {
            entry.controller.start().postCreate(null);
            entry.started = true;
        }
        if (!entry.activity().isFinishing()) {
            // visible attaches the window, so walk finds the views shown.
            entry.controller.resume().visible();
            entry.resumed = true;
        }
        return entry;
    }

    /** Ends the finished activities and hands their results to where they go. */
    private boolean reapFinished() {
        boolean any = false;
        // Walks from the top down, so removing index i leaves the lower indices valid.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            any = true;
            ShadowActivity shadow = shadowOf(entry.activity());
            if (entry.resumed) {
                entry.controller.pause();
            }
            if (entry.started) {
                entry.controller.stop();
            }
            entry.controller.destroy();
            mStack.remove(i);
            // The result goes only to a target still on the stack, with the finished activity's
            // result code and intent.
            if (entry.resultTo != null && mStack.contains(entry.resultTo)) {
                shadowOf(entry.resultTo.activity()).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        // The new top resumes unless it is finishing itself.
        if (any && !mStack.isEmpty()) {
            Entry top = mStack.get(mStack.size() - 1);
            if (!top.resumed && !top.activity().isFinishing()) {
                top.controller.resume();
                top.resumed = true;
            }
        }
        return any;
    }

    // ------ what is on the screen ---------------------------------------------------------------

    private Screen screen(Activity activity) {
        Screen screen = new Screen();
        // The first line, "== Activity / VisibleFragment …", is the header act matches screen
        // names against.
        StringBuilder header = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    header.append(" / ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        screen.text.append(header).append('\n');
        walk(activity.getWindow().getDecorView(), screen, false);
        // A shown dialog of this activity replaces the buttons, fields and pads, while its text is
        // added below the screen's; with several dialogs the last one walked wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activityOf(dialog.getContext()) == activity) {
                screen.text.append("  -- dialog --\n");
                // A dialog takes the taps; the screen behind it waits.
                screen.buttons.clear();
                screen.fields.clear();
                screen.pads.clear();
                screen.dialog = dialog;
                walk(dialog.getWindow().getDecorView(), screen, true);
            }
        }
        return screen;
    }

    private static Activity activityOf(Context context) {
        // Unwraps context wrappers down to the activity; null when there is none.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void walk(View view, Screen screen, boolean inDialog) {
        // The order of the checks matters: an EditText is also a TextView, and a clickable group
        // without inputs becomes one button whose children are not walked.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            screen.fields.add(field);
            screen.text.append("  [").append(label(field)).append(": ").append(field.getText()).append("]")
                    .append(field.getError() != null ? " (error: " + field.getError() + ")" : "").append('\n');
        } else if (view instanceof ProgressBar) {
            screen.busy |= inDialog;
        } else if (!(view instanceof ViewGroup) && view.getClass().getSimpleName().contains("Signature")) {
            screen.pads.add(view);
            screen.text.append("  (signature pad)\n");
        } else if (view instanceof WebView) {
            screen.text.append("  (web page ").append(((WebView) view).getUrl()).append(")\n");
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Only the item views laid out become buttons; position adds the first visible
            // position to the child index.
            for (int i = 0; i < list.getChildCount(); i++) {
                String text = texts(list.getChildAt(i));
                final int position = list.getFirstVisiblePosition() + i;
                final View item = list.getChildAt(i);
                addButton(screen, text, () -> list.performItemClick(item, position, list.getItemIdAtPosition(position)));
            }
        } else if (view.isClickable() && !hasInputs(view)) {
            // A switch without a text of its own is named by the text beside it.
            String text = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(x) " : "( ) ")
                    + (texts(view).isEmpty() ? texts((View) view.getParent()) : texts(view)) : texts(view);
            if (text.isEmpty()) {
                // Falls back to the content description, then the id name; a null name adds no
                // button.
                text = view.getContentDescription() != null ? view.getContentDescription().toString() : idName(view);
            }
            // The first of two equal texts keeps the plain text, and the second gets its id name
            // appended, so both stay in the map.
            if (text != null && screen.buttons.containsKey(text)) {
                text += " (" + idName(view) + ")"; // e.g. the receipt's second "Pick from contacts", beside the phone field
            }
            if (text != null && !text.isEmpty()) {
                if (view.isEnabled()) {
                    addButton(screen, text, view::performClick);
                } else {
                    // Disabled buttons are shown but cannot be tapped.
                    screen.text.append("  [").append(text).append("] (disabled)\n");
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                screen.text.append("  ").append(text.toString().trim().replace("\n", " / ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), screen, inDialog);
            }
        }
    }

    private static void addButton(Screen screen, String text, Runnable tap) {
        screen.text.append("  [").append(text).append("]\n");
        // A later view with the same text replaces the earlier tap action.
        screen.buttons.put(text, tap);
    }

    /** Whether a clickable group holds fields or buttons of its own, so it is no button itself. */
    private static boolean hasInputs(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // An EditText or AdapterView counts even when hidden; another child counts only when
            // clickable and shown, or when it holds inputs itself.
            if (child instanceof EditText || child instanceof AdapterView || (child.isClickable() && child.isShown()) || hasInputs(child)) {
                return true;
            }
        }
        return false;
    }

    /** The texts in a view, joined with " / ". */
    private static String texts(View view) {
        // Hidden views give ""; a group with "Total" and "10.00" gives "Total / 10.00".
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null ? "" : text.toString().trim().replace("\n", " / ");
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() > 0 ? " / " : "").append(text);
                }
            }
        }
        return joined.toString();
    }

    private static String label(EditText field) {
        CharSequence hint = field.getHint();
        // The hint, else the id name; a field with neither is labelled "null".
        return hint != null && hint.length() > 0 ? hint.toString() : String.valueOf(idName(field));
    }

    private static String idName(View view) {
        try {
            // A view without an id, or one whose id has no resource name, gives null.
            return view.getId() <= 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            // The toast's text is read from its shadow's "text" field by reflection.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsShown)), "text");
            System.out.println("  (toast) " + text);
        }
    }

    /** The customer pays each payment link the SDK sent by SMS. */
    private void payLinks() throws Exception {
        List<JsonObject> texts = mServer.getPayments().getSmsMessages();
        // Each new SMS is paid once, by a POST with no body to the link built from its transaction
        // code; the server's answer is printed.
        for (; mLinksPaid < texts.size(); mLinksPaid++) {
            String link = mServer.getApiUrl() + Payments.PAYMENT_LINK_PATH.substring(1) + texts.get(mLinksPaid).get("transaction_code").getAsString();
            System.out.println("> the customer pays " + link + ": " + HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
        }
    }

    // ------ the user ----------------------------------------------------------------------------

    /**
     * Does the next thing the input asks for on this screen: fills its empty fields, signs, taps
     * the button an input names, or else a button that goes forward. Nothing is done twice on the
     * same screen.
     */
    private boolean act(Screen screen, String text) {
        // The header is the first line of the screen text.
        String header = text.substring(0, text.indexOf('\n'));
        // Bringing the reader within reach counts as this pass's action.
        if (mOutOfReach != null && header.contains("BtTroubleshootingActivity")) {
            System.out.println("> bring the PIN+ reader within Bluetooth reach");
            BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(mOutOfReach);
            mPinPlus.setConnectable(true);
            mOutOfReach = null;
            return true;
        }
        boolean typed = false;
        for (EditText field : screen.fields) {
            String value = valueFor(field, header);
            // Fills only empty fields that have a value, once per screen text and label; every
            // such field is typed in one pass, character by character through the field's text.
            if (value != null && field.getText().length() == 0 && mDone.add(text + "|field|" + label(field))) {
                System.out.println("> type \"" + value + "\" into " + label(field));
                for (char c : value.toCharArray()) {
                    field.getText().append(c);
                }
                typed = true;
            }
        }
        if (typed) {
            return true;
        }
        // Signing happens once per header, unless signature=no.
        if (!screen.pads.isEmpty() && !"no".equals(mIn.get("signature")) && mDone.add(header + "|sign")) {
            System.out.println("> sign");
            for (View pad : screen.pads) {
                sign(pad);
            }
            return true;
        }
        // Choices match by contained text; with only a phone number, the picker beside the phone
        // field is taken instead.
        for (String[] choice : mChoices) {
            String button = find(screen, choice[1], false);
            if (button != null && mIn.containsKey("contact-phone") && !mIn.containsKey("contact-email")
                    && screen.buttons.containsKey(button + " (receipt_pick_phone)")) {
                button += " (receipt_pick_phone)"; // with only a phone number, the picker beside the phone field
            }
            if (button != null && header.contains(SCREEN_OF.get(choice[0]))) {
                // The choice is removed just before returning, so the loop never goes on over the
                // changed list and each choice is tapped once.
                mChoices.remove(choice);
                return tap(screen, button, choice[0]);
            }
        }
        if (mIn.containsKey("card") && !mCardGiven && header.contains("ReadCardFragment")) {
            mCardGiven = true;
            insertCard(mIn.get("card"));
            return true;
        }
        // The first forward word with a prefix match not yet tapped on this exact screen text
        // wins; "charge" matches "Charge 10.00" but not "Cancel".
        for (String word : FORWARD) {
            String button = find(screen, word, true);
            if (button != null && mDone.add(text + "|" + button)) {
                return tap(screen, button, null);
            }
        }
        // Nothing to do here; drive may press Back after BACK_AFTER_MS.
        return false;
    }

    /**
     * The button whose text is the given one, else the first whose text starts with it (or contains
     * it, unless only the start counts); in any case.
     */
    private static String find(Screen screen, String wanted, boolean start) {
        // Exact matches, ignoring case, come first: for "pay" with buttons "Payment settings" and
        // "Pay", "Pay" wins though it comes later.
        String w = wanted.toLowerCase();
        for (String button : screen.buttons.keySet()) {
            if (button.toLowerCase().equals(w)) {
                return button;
            }
        }
        for (String button : screen.buttons.keySet()) {
            if (start ? button.toLowerCase().startsWith(w) : button.toLowerCase().contains(w)) {
                return button;
            }
        }
        return null;
    }

    private static boolean tap(Screen screen, String button, String input) {
        System.out.println("> tap \"" + button + "\"" + (input != null ? " (" + input + ")" : ""));
        screen.buttons.get(button).run();
        return true;
    }

    /** The input a field on this screen takes, told by its hint, name or kind. */
    private String valueFor(EditText field, String header) {
        // The hint or label plus the id name, in lower case; checks run in order, so a password
        // field never gets the e-mail.
        String name = (label(field) + " " + idName(field)).toLowerCase();
        int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || name.contains("password")) {
            return mIn.get("password");
        }
        if (name.contains("login") && name.contains("mail")) {
            return mIn.get("email");
        }
        if (header.contains("SendSmsActivity") && name.contains("phone")) {
            return mIn.get("sms");
        }
        if (name.contains("card") && name.contains("number")) {
            return mIn.get("card");
        }
        if (name.contains("cvv") || name.contains("cvc")) {
            // Card details are typed only when a card was given.
            return mIn.containsKey("card") ? "123" : null;
        }
        if (name.contains("mm") || name.contains("month")) {
            return mIn.containsKey("card") ? "12" : null;
        }
        if (name.contains("yy") || name.contains("year")) {
            return mIn.containsKey("card") ? "30" : null;
        }
        if (name.contains("holder")) {
            return mIn.containsKey("card") ? "STAND-IN CARDHOLDER" : null;
        }
        return null;
    }

    /**
     * Inserts the card into both readers; the one the SDK uses reads it. Its chip answers with the
     * card number (EMV tag 5A), the label (tag 50) of each application that "apps" names, and the
     * status word 90 00.
     */
    private void insertCard(String number) {
        System.out.println("> insert the card " + number + " into the reader");
        // An odd count of digits is padded with F; 15 digits become 16 hex digits, eight bytes.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        ByteArrayOutputStream chip = new ByteArrayOutputStream();
        chip.write(0x5A);
        chip.write(digits.length() / 2);
        for (int i = 0; i < digits.length() / 2; i++) {
            // Each digit pair is read as one hex byte, so "12" becomes 0x12.
            chip.write(Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16));
        }
        // Each application listed in "apps" adds tag 50, its length and its ASCII label.
        for (String app : mIn.containsKey("apps") ? mIn.get("apps").split(",") : new String[0]) {
            byte[] label = app.trim().getBytes(StandardCharsets.US_ASCII);
            chip.write(0x50);
            chip.write(label.length);
            chip.write(label, 0, label.length);
        }
        chip.write(0x90);
        chip.write(0x00);
        // Both readers get the same chip bytes; the jack reader also gets the number, the holder
        // name and expiry 12/30.
        AudioJackReader.getInstance().presentCard(number, "STAND-IN CARDHOLDER", 12, 30, chip.toByteArray());
        mPinPlus.presentCard(chip.toByteArray());
    }

    /** Draws a stroke across the pad. */
    private static void sign(View pad) {
        // A zig-zag: down at 20% width and half height, ten moves 10 ms apart stepping from 26% to
        // 80% width and swinging 20% of the height up and down, and up at 80% width after 120 ms.
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        float h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.2f + 0.06f * i), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
    }

    // ------ the end -----------------------------------------------------------------------------

    private static void printServer(StandInServer server) {
        System.out.println();
        System.out.println("== The stand-in server recorded:");
        for (Payments.Transaction tx : server.getPayments().getTransactions()) {
            // Cash and mobile are told apart; any other payment type prints as card.
            String type = tx.paymentType == Payments.PAYMENT_TYPE_CASH ? "cash" : tx.paymentType == Payments.PAYMENT_TYPE_MOBILE ? "mobile" : "card";
            // Statuses outside the three mapped print as pending.
            System.out.println("  transaction " + tx.code + ": " + Map.of(Payments.STATUS_SUCCESSFUL, "successful", Payments.STATUS_FAILED, "failed",
                    Payments.STATUS_CUSTOMER_ENTRY_CANCELLED, "cancelled").getOrDefault(tx.status, "pending") + ", " + tx.amount + " " + tx.currency
                    + " (tip " + tx.tipAmount + ", VAT " + tx.vatAmount + "), " + type
                    + ", entry mode " + tx.entryMode + (tx.cardLast4Digits != null ? ", card " + tx.cardType + " *" + tx.cardLast4Digits : "")
                    + (tx.application != null ? ", application " + tx.application : "")
                    + ", foreign id " + tx.foreignTransactionId + ", products " + tx.products
                    + (tx.installments != null ? ", installments " + tx.installments : "")
                    + (tx.signature != null ? ", signed" : ""));
        }
        for (JsonObject receipt : server.getPayments().getReceipts()) {
            System.out.println("  receipt " + receipt);
        }
        for (JsonObject sms : server.getPayments().getSmsMessages()) {
            System.out.println("  SMS " + sms);
        }
        // Said only when the server recorded no transaction.
        if (server.getPayments().getTransactions().isEmpty()) {
            System.out.println("  no transaction");
        }
    }
}
