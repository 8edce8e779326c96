/*
 * Static helpers over Android system services. They ask PackageManager whether activities or
 * packages can handle intents, build share, email and dial intents, enable or disable app
 * components, read memory, disk and USB state, and copy text to the clipboard. No state is kept
 * between calls. Each method works from its Context or Activity argument, except initialize and
 * the dial action, which read CoreState's singleton. The share helpers build on each other:
 * getShareIntent and getActionShareIntent both start from getBaseShareIntent, and canShareTo
 * combines isPackageEnabled with a resolve check on the package-restricted intent.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class OSUtils {

    /**
     * Build.MANUFACTURER values for which the contact picker is reported unavailable even when an
     * activity resolves. The comparison uses equals, so the case must match exactly.
     */
    private static final String MANUFACTURER_SONY = "Sony";
    private static final String MANUFACTURER_HTC_LUMINA = "HTC";

    /**
     * True only if some activity can pick an email contact and the device manufacturer matches
     * neither constant above.
     */
    public static boolean isContactPickerAvailable(Context applicationContext) {
        final Intent emailIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        final PackageManager packageManager = applicationContext.getPackageManager();

        // With flags 0, resolveActivity returns null when no activity answers ACTION_PICK on the
        // email data URI.
        final boolean canResolveActivity = packageManager.resolveActivity(emailIntent, 0) != null;
        final boolean isSony = Build.MANUFACTURER.equals(MANUFACTURER_SONY);
        final boolean isHtcLumina = Build.MANUFACTURER.equals(MANUFACTURER_HTC_LUMINA);

        return canResolveActivity && !isSony && !isHtcLumina;
    }

    /**
     * Returns false instead of throwing, both when the package is not installed and when the
     * PackageManager call itself fails with a runtime error. Each case is logged.
     */
    public static boolean isPackageEnabled(@NonNull final Context applicationContext, @NonNull final String packageName) {
        try {
            return applicationContext.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (final PackageManager.NameNotFoundException exception) {
            Log.e("package name not found: " + packageName);
            return false;
        } catch (final RuntimeException e) {
            Log.e("PackageManager failed to get the package info", e);
            return false;
        }
    }

    /**
     * A non-empty installer package name counts as a store install. A null or empty name, or any
     * throwable, leaves the result false.
     */
    public static boolean isStoreVersion(final Context context) {
        boolean store = false;
        try {
            final String installer = context
                    .getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
            store = !TextUtils.isEmpty(installer);
        } catch (final Throwable e) {
            Log.e("Exception getting installer package name: ", e);
        }
        return store;
    }

    /**
     * Only logs the available memory; nothing is stored. CoreState must already hold a context.
     */
    public static void initialize() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final Context context = CoreState.Instance().getContext();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // Converts bytes to mebibytes with 1048576 = 1024 * 1024, so 536870912 bytes logs 512.0.
        final double availableMegs = mi.availMem / 1048576.0;
        Log.i("#### Available memory in mega bytes: " + availableMegs + " ####");
    }

    /**
     * True when at least one activity matches the intent with the default category, so
     * startActivity with it would find a handler.
     */
    public static boolean isIntentTypeSupported(@NonNull final Context context, @NonNull final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        final List<ResolveInfo> activities =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }


    /**
     * Opens the dialer with the support number from the UserModel in CoreState filled in.
     * ACTION_DIAL only fills in the number; the user still places the call.
     */
    public static void startIntentDialSupportAction(@NonNull final Activity activity) {
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        final String supportPhoneNumber = userModel.getSupportPhoneNumber();

        final Intent callIntent =
                new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", supportPhoneNumber)));
        activity.startActivity(callIntent);
    }

    /**
     * Applies one enabled state, a PackageManager COMPONENT_ENABLED_STATE value, to every given
     * component class of this app. DONT_KILL_APP keeps the running process alive after the change.
     * With no classes it does nothing.
     */
    public static void setComponentsState(@NonNull final Context context, final int state, final Class<?>... components) {
        final PackageManager packageManager = context.getPackageManager();
        for (final Class<?> component : components) {
            final ComponentName name = new ComponentName(context, component);
            packageManager.setComponentEnabledSetting(name, state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Limits the base share intent to one package, so only that app can receive it.
     */
    private static Intent getShareIntent(@NonNull final String packageName, @NonNull final String shareText) {
        final Intent shareIntent = getBaseShareIntent(shareText);
        shareIntent.setPackage(packageName);
        return shareIntent;
    }

    public static Intent getActionShareIntent(@NonNull final String shareText) {
        return getBaseShareIntent(shareText);
    }

    public static boolean canShareTo(@NonNull final Activity activity, @NonNull final String packageName) {
        // The text is empty because only whether the package-restricted intent resolves matters
        // here. The enabled check runs first and short-circuits.
        return isPackageEnabled(activity, packageName) && getShareIntent(packageName, "").resolveActivity(activity.getPackageManager()) != null;
    }

    public static void shareTo(@NonNull final Activity activity, @NonNull final String packageName, @NonNull final String shareText) {
        activity.startActivity(getShareIntent(packageName, shareText));
    }

    /**
     * @param title        - Title of the dialog "Choose email client".
     * @param mailto       - Mail recipient address.
     * @param subject      - Mail subject. Subject is not filled out if null.
     * @param mailContents - Mail contents. Contents are not filled out if null.
     * @return - Intent to share e-mail through any e-mail client available or display title only.
     */
    public static Intent getShareToEmailIntent(
            @NonNull final String title,
            @NonNull final String mailto,
            @Nullable final String subject,
            @Nullable final String mailContents

    ) {
        final Intent emailIntent;
        // The mailto URI names the recipient, so only apps that handle mailto match ACTION_SENDTO.
        // A null subject or text leaves that field empty, as the javadoc states.
        emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailto, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailContents);

        final Intent chooser = Intent.createChooser(emailIntent, title);
        // setFlags replaces any flags on the chooser with NEW_TASK, which lets the chooser be
        // started from a context that is not an activity.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

    public static void copyToClipboard(@NonNull final Context context, @NonNull final String message) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the text is carried.
        final ClipData clip = ClipData.newPlainText("", message);
        clipboard.setPrimaryClip(clip);
    }


    /**
     * Copies every top-level key and value of the bundle into a new HashMap. A null bundle gives
     * an empty map, never null. Nested bundles stay as Bundle values.
     */
    @NonNull
    public static Map<String, Object> convertBundleToMap(final Bundle bundle) {
        final Map<String, Object> map = new HashMap<>();
        if (bundle == null) {
            return map;
        }

        final Set<String> keys = bundle.keySet();
        for (final String key : keys) {
            map.put(key, bundle.get(key));
        }

        return map;
    }


    @NonNull
    private static Intent getBaseShareIntent(@NonNull final String shareText) {
        final Intent shareIntent = new Intent();
        // Every share intent carries NEW_TASK, ACTION_SEND and the text/plain type, with the text
        // in EXTRA_TEXT.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    /**
     * Measures the external storage volume in decimal gigabytes (10^9 bytes). With availableOnly,
     * only blocks available to the app are counted; otherwise all blocks. Example: 4096-byte
     * blocks × 2,500,000 blocks = 10,240,000,000 bytes → 10.24.
     */
    public static float getDiskSize(final boolean availableOnly) {
        final long BYTES_TO_GB = 1000000000L;
        final File path = Environment.getExternalStorageDirectory();
        final StatFs stat = new StatFs(path.getPath());
        final long blockSize = stat.getBlockSizeLong();
        final long totalBlocks = availableOnly ? stat.getAvailableBlocksLong() : stat.getBlockCountLong();
        return (float) (totalBlocks * blockSize) / BYTES_TO_GB;
    }

    @Nullable
    public static UsbDevice retrieveConnectedUsbDevice(@NonNull final Context context) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            // Returns whichever device the map's iterator yields first, so with several devices
            // attached the choice follows iteration order. An empty device list makes next()
            // throw, which is turned into null.
            return usbManager.getDeviceList().values().iterator().next();
        } catch (final NoSuchElementException e) {
            return null;
        }
    }
}
