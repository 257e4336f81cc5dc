/*
 * Checks a fixed HTTPS metadata list for a newer build of the running app, downloads the matching
 * APK into private storage, verifies it, and hands it to Android's package installer when the user
 * asks. The public entry points onResume, check, manualDownload and runScheduled funnel into
 * submit, and install has its own path; both claim the shared busy flag and run on one background
 * worker thread, so only one check, download or install verification runs at a time. The worker
 * writes the volatile fields release, verified, status, message and downloaded, and snapshot reads
 * them for the UI. Each status change goes through setStatus, which posts listener callbacks to
 * the main thread and, for the ready state, may post a notification. SharedPreferences keep the
 * accepted release JSON, the hash of the last verified file, and the check, snooze and
 * notification markers across restarts.
 */
package com.tortavan.store;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Private direct update flow for this APK only. It downloads the immutable
 * release named by HTTPS metadata, verifies package/version/size/hash/signer,
 * and installs solely through Android's trusted package installer.
 */
public final class AppUpdater {
    /**
     * Metadata endpoint. open still checks it with allowedUrl before connecting.
     */
    static final String METADATA_URL =
        "https://www.acme-mall.example/downloads/SIGNED-APK-METADATA.json";
    static final String ORIGIN = "https://www.acme-mall.example";
    /**
     * 64 KiB, which is 65,536 bytes. fetchMetadata enforces this on the declared Content-Length
     * and again on the bytes actually read.
     */
    static final int MAX_METADATA_BYTES = 64 * 1024;
    /**
     * 128 MiB, which is 134,217,728 bytes. parseRelease rejects any release that declares a larger
     * size.
     */
    static final long MAX_APK_BYTES = 128L * 1024L * 1024L;
    /**
     * Six hours, which is 21,600,000 ms. It is both the background job period and the minimum gap
     * between foreground checks in onResume, unless the last check ended in error.
     */
    static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    /**
     * A fixed id lets schedule find an existing pending job instead of stacking duplicates, and
     * lets it cancel that job when updates are disabled.
     */
    static final int JOB_ID = 270601;
    /**
     * Used for notify and cancel, and as the PendingIntent request code, so a later ready notice
     * replaces the earlier one.
     */
    static final int NOTIFICATION_ID = 270602;
    static final String NOTIFICATION_CHANNEL = "irich-app-updates";

    /**
     * Created lazily by get and kept for the life of the process.
     */
    private static AppUpdater instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * False in debuggable builds. In that case the constructor skips restore and scheduling, every
     * public action returns early, and open refuses to connect.
     */
    private final boolean supported;
    private final File directory;
    /**
     * Staging file for an in-progress download. It is renamed to the hash-named file only after
     * verifyApk passes.
     */
    private final File partial;
    /**
     * One thread serializes every metadata check, download and pre-install verification, so they
     * never touch the staging file at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Runnable> listeners =
        new CopyOnWriteArraySet<>();
    /**
     * submit and install claim this with compareAndSet and release it when their work ends. A
     * request arriving while it is set is dropped, not queued.
     */
    private final AtomicBoolean busy =
        new AtomicBoolean();
    private volatile String status = "idle";
    private volatile String message =
        "Check for the latest version of this app.";
    /**
     * Bytes written so far for the current download. It is reset to 0 when a download starts or
     * the release changes, and set to the full size once verified.
     */
    private volatile long downloaded;
    /**
     * The connection currently open, published so cancelWork on another thread can disconnect it
     * and make a blocked read fail.
     */
    private volatile HttpURLConnection connection;
    /**
     * The accepted release newer than the installed version, or null when up to date or unchecked.
     */
    private volatile Release release;
    /**
     * True only while a job-started run is in progress. stopScheduled cancels work only then.
     */
    private volatile boolean scheduledWork;
    /**
     * True while a non-manual download-capable run is active. Disabling updates cancels only this
     * kind of work, so a manual download keeps going.
     */
    private volatile boolean automaticWork;
    /**
     * Set by cancelWork and cleared at the start of each submit. It is checked between steps and
     * before each chunk, and it tells the catch block to report a pause rather than an error.
     */
    private volatile boolean cancelled;
    /**
     * Time of the last progress broadcast, used to throttle listener callbacks during download.
     */
    private volatile long lastProgressNotice;
    /**
     * The file that last passed verifyApk for the current release, or null. readMetadata clears it
     * when the release hash changes, and install clears it when re-verification fails.
     */
    private volatile File verified;

    /**
     * Lazily creates the single instance from the application context, so no Activity passed in is
     * retained. The method is synchronized so concurrent first calls cannot build two updaters
     * with separate workers and busy flags.
     */
    public static synchronized AppUpdater get(Context context) {
        if (instance == null) {
            instance = new AppUpdater(context.getApplicationContext());
        }
        return instance;
    }

    private AppUpdater(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("irich-app-updates-v1",
            Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "verified-app-updates");
        partial = new File(directory, "download.part");
        // Debuggable builds are marked unsupported. Release builds carry no FLAG_DEBUGGABLE bit.
        supported = (context.getApplicationInfo().flags &
            ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        if (!supported) {
            status = "unsupported";
            message =
                "Automatic updates are available in the signed release apps. "
                    + "This test build never downloads live APKs.";
            return;
        }
        try {
            // A missing key yields an empty string, which skips restore and leaves release null.
            String cached = preferences.getString("release", "");
            if (!cached.isEmpty()) {
                // The cached entry is re-parsed through the same rules as fresh metadata, wrapped
                // as a one-item list, against the current signer and version code, so after the app
                // itself updates the saved release comes back null and is discarded.
                release = parseRelease(new JSONArray().put(
                    new JSONObject(cached)), BuildConfig.APP_ROLE, context.getPackageName(),
                    BuildConfig.VERSION_CODE, currentSigner(context));
            }
            if (release != null) {
                status = "available";
                message = "An update is available. Its saved download will "
                    + "be checked before installation.";
            } else {
                // The cached release is gone or no longer newer, so the saved JSON and verified
                // hash are dropped. A later recoverFile then sees no release and deletes leftover
                // APKs.
                preferences.edit().remove("release").remove("verifiedHash")
                    .apply();
            }
        } catch (Exception invalid) {
            // Unparseable JSON or a signer lookup failure also clears the cache. The error status
            // then shortens onResume's retry gap to 15 minutes.
            preferences.edit().remove("release").remove("verifiedHash")
                .apply();
            status = "error";
            message = "The saved update information could not be verified. "
                + "Check for updates again.";
        }
        // Ensures the periodic background job exists for supported builds, whether or not a cached
        // release was found.
        schedule();
    }

    public JSONObject snapshot() {
        Release current = release;
        // A stale "ready" status alone is not enough. The verified file must still exist on disk
        // and a release must be present.
        boolean installable = "ready".equals(status) && verified != null &&
            verified.isFile() && current != null;
        return Ui.obj(
            "supported", supported,
            "enabled", enabled(),
            "busy", busy.get(),
            "status", status,
            "message", message,
            "currentVersionName", BuildConfig.VERSION_NAME,
            "currentVersionCode", BuildConfig.VERSION_CODE,
            "latestVersionName", current == null ? "" : current.versionName,
            "latestVersionCode", current == null ? 0L : current.versionCode,
            "bytesDownloaded", downloaded,
            "totalBytes", current == null ? 0L : current.bytes,
            "progressPercent", current == null || current.bytes == 0 ? 0 :
                (int) Math.min(100, downloaded * 100 / current.bytes),
            "lastCheckedAt", preferences.getLong("lastCheckedAt", 0),
            "snoozedUntil", preferences.getLong("snoozedUntil", 0),
            "canInstall", installable && !busy.get());
    }

    /**
     * Listeners run on the main thread from notifyChanged. The copy-on-write set ignores
     * duplicates and allows removal during a broadcast.
     */
    public void addListener(Runnable listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void snooze() {
        // Suppresses ready notifications for 24 hours, which is 86,400,000 ms, from now.
        // notifyReady compares against this timestamp.
        preferences.edit().putLong("snoozedUntil",
            System.currentTimeMillis() + 24L * 60L * 60L * 1000L).apply();
        cancelNotification();
        notifyChanged();
    }

    public void setEnabled(boolean value) {
        if (!supported) {
            return;
        }
        preferences.edit().putBoolean("enabled", value).apply();
        // Only automatic downloads are cancelled, and a user-started manual download continues.
        // schedule then cancels or recreates the background job to match the new setting.
        if (!value && automaticWork) {
            cancelWork();
        }
        schedule();
        notifyChanged();
        if (value) {
            // Re-enabling runs the same due check as returning to the foreground, which may start
            // a check right away.
            onResume();
        }
    }

    public void onResume() {
        if (!supported) {
            return;
        }
        schedule();
        long now = System.currentTimeMillis();
        long last = preferences.getLong("lastAttemptAt", 0);
        // A check is due when none was ever attempted, when the clock moved backwards, or when the
        // gap has passed. For example, with status "error", an attempt at 10:00 and now 10:20, 20
        // minutes ≥ 15 gives due. With any other status it waits 6 hours.
        boolean due = last == 0 || now < last ||
            now - last >= (("error".equals(status)) ? 15L * 60L * 1000L :
                CHECK_INTERVAL);
        // Even when no check is due, submit still runs recoverFile, and the download step runs
        // whenever updates are enabled. An already-known release can therefore resume downloading
        // on foreground.
        submit(enabled() && due, enabled(), false, null, false, null);
    }

    public void check() {
        if (!supported) {
            return;
        }
        // Forces a metadata fetch regardless of timing. It downloads only if updates are enabled,
        // and only over an unmetered network.
        submit(true, enabled(), false, null, false, null);
    }

    public void manualDownload() {
        if (supported) {
            // Fetches metadata only if no release is known yet, then downloads with manual set.
            // That bypasses both the unmetered-network rule and the enabled setting inside
            // download.
            submit(release == null, true, true, null, false, null);
        }
    }

    private boolean enabled() {
        return supported && preferences.getBoolean("enabled", true);
    }

    /**
     * The finished callback runs exactly once on every path: right here when disabled, inside
     * submit when busy, or in the worker's finally block.
     */
    void runScheduled(Network preferredNetwork, Runnable finished) {
        if (!enabled()) {
            finished.run();
            return;
        }
        submit(true, true, false, preferredNetwork, true, finished);
    }

    /**
     * Cancels only work that a job started, leaving foreground or manual runs alone. It returns
     * whether updates are still enabled.
     */
    boolean stopScheduled() {
        if (scheduledWork) {
            cancelWork();
        }
        return enabled();
    }

    /**
     * Disconnecting makes a blocked stream read throw. That exception reaches submit's catch,
     * which sees cancelled and reports a pause.
     */
    private void cancelWork() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void submit(boolean check, boolean download, boolean manual,
        Network scheduledNetwork, boolean scheduled, Runnable finished) {
        // If another run holds busy, this request is dropped, but the caller's finished callback
        // still runs so a job is never left open.
        if (!supported || !busy.compareAndSet(false, true)) {
            if (finished != null) {
                finished.run();
            }
            return;
        }
        cancelled = false;
        scheduledWork = scheduled;
        // Marks a download-capable run that the user did not explicitly start, so
        // setEnabled(false) can cancel it.
        automaticWork = !manual && download;
        worker.execute(() -> {
            try {
                // Clears any leftover staging file and restores or re-verifies a previously saved
                // APK before any network work.
                recoverFile();
                if (check) {
                    readMetadata(scheduledNetwork);
                    // Runs again because readMetadata may have replaced the release, and a file
                    // for the new hash may already be on disk.
                    recoverFile();
                }
                // Skips downloading when nothing is available or the current release already has a
                // verified file.
                if (download && release != null && verified == null) {
                    Network selected = scheduledNetwork != null ?
                        scheduledNetwork : activeNetwork();
                    // Automatic downloads need a network with internet and not-metered
                    // capabilities. A null network counts as metered, so this branch waits
                    // instead.
                    if (!manual && !unmetered(selected)) {
                        setStatus("waiting_wifi",
                            "The update is ready to download when an "
                                + "unmetered connection is available. You can "
                                + "choose Download using mobile data.");
                    } else {
                        download(selected, manual);
                    }
                }
            } catch (Exception problem) {
                // A failure after cancellation, including the IOException from a disconnected
                // stream, is reported as a pause. The status goes back to idle or available rather
                // than error.
                if (cancelled) {
                    setStatus(release == null ? "idle" : "available",
                        "The download paused. You can keep using this app "
                            + "and resume the update later.");
                } else {
                    setStatus("error", safeMessage(problem));
                }
            } finally {
                // Always clears per-run state, frees busy for the next request and broadcasts the
                // final status, even after an exception.
                connection = null;
                scheduledWork = false;
                automaticWork = false;
                busy.set(false);
                notifyChanged();
                if (finished != null) {
                    finished.run();
                }
            }
        });
    }

    private void readMetadata(Network preferredNetwork) throws Exception {
        throwIfCancelled();
        setStatus("checking",
            "Checking www.acme-mall.example for this app's latest release.");
        // The attempt time is saved before fetching, so a failed fetch still starts the retry
        // interval in onResume.
        preferences.edit().putLong("lastAttemptAt",
            System.currentTimeMillis()).apply();
        byte[] raw = fetchMetadata(preferredNetwork);
        // Decodes the body as UTF-8 and validates it against this build's role, package, version
        // code and signer. A null result means nothing newer is listed.
        Release newest = parseRelease(new JSONArray(
            new String(raw, StandardCharsets.UTF_8)), BuildConfig.APP_ROLE,
            context.getPackageName(), BuildConfig.VERSION_CODE, currentSigner(context));
        // A cancel during parsing stops here, before any saved state changes.
        throwIfCancelled();
        SharedPreferences.Editor editor = preferences.edit()
            .putLong("lastCheckedAt", System.currentTimeMillis());
        if (newest == null) {
            editor.remove("release").remove("verifiedHash");
        } else {
            editor.putString("release", newest.json.toString());
        }
        // commit writes synchronously and reports failure, so a full disk surfaces as an error
        // instead of losing the saved release.
        if (!editor.commit()) {
            throw new UpdateFailure("Free some device storage, then check for "
                + "updates again.");
        }
        // A changed or vanished release hash invalidates the verified file and progress. cleanup
        // keeps only a file named for the new hash, and with no release it deletes all of them.
        if (newest == null || release == null ||
            !newest.sha256.equals(release.sha256)) {
            verified = null;
            downloaded = 0;
            cleanup(newest == null ? "" : newest.sha256);
        }
        release = newest;
        if (newest == null) {
            cancelNotification();
        }
        setStatus(newest == null ? "idle" : "available",
            newest == null ? "This app is up to date." :
                "Version " + newest.versionName + " is available. You can "
                    + "keep using this app while it downloads.");
    }

    private byte[] fetchMetadata(Network selected) throws Exception {
        HttpURLConnection http = open(METADATA_URL, selected);
        try {
            requireSuccess(http);
            // A declared length over the cap fails early. A length of -1 means unknown and is left
            // to the streaming check.
            if (http.getContentLengthLong() > MAX_METADATA_BYTES) {
                throw new UpdateFailure("The update list could not be "
                    + "verified. Try checking again later.");
            }
            try (InputStream stream = http.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    throwIfCancelled();
                    // Checked before each write. For example, with 61,440 bytes held and 8,192
                    // more read, 69,632 > 65,536 fails.
                    if (output.size() + read > MAX_METADATA_BYTES) {
                        throw new UpdateFailure("The update list could not be "
                            + "verified. Try checking again later.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Disconnect and clear the shared reference so a later cancelWork does not touch a
            // finished connection.
            http.disconnect();
            connection = null;
        }
    }

    private void download(Network selected, boolean manual) throws Exception {
        Release selectedRelease = release;
        // Reads release once so the whole download uses one consistent value. An automatic run
        // stops if updates were disabled in the meantime.
        if (selectedRelease == null || (!manual && !enabled())) {
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new UpdateFailure("Free some device storage, then download "
                + "the update again.");
        }
        // Requires the APK size plus 8 MiB free. A 50 MiB release needs at least 58 MiB usable.
        if (directory.getUsableSpace() < selectedRelease.bytes + 8L *
            1024L * 1024L) {
            throw new UpdateFailure("There is not enough free storage for "
                + "this update. Free some space, then try again.");
        }
        // A fresh download always starts from an empty staging file. There is no resuming of
        // partial bytes.
        if (partial.exists() && !partial.delete()) {
            throw new UpdateFailure("The previous download could not be "
                + "replaced. Restart the app and try again.");
        }
        setStatus("downloading",
            "Downloading the update. You can continue using this app.");
        downloaded = 0;
        HttpURLConnection http = open(selectedRelease.downloadUrl, selected);
        try {
            requireSuccess(http);
            long declared = http.getContentLengthLong();
            // An unknown length (-1) is allowed, and copyToStage enforces the exact size while
            // reading.
            if (declared >= 0 && declared != selectedRelease.bytes) {
                throw new UpdateFailure("The download size did not match the "
                    + "release. Check for updates and try again.");
            }
            try (InputStream stream = http.getInputStream()) {
                // The predicate is re-checked before every chunk. Cancellation always stops the
                // copy, and automatic runs also stop when updates are disabled or the network
                // becomes metered.
                copyToStage(stream, partial, selectedRelease.bytes,
                    () -> !cancelled &&
                        (manual || enabled() && unmetered(selected)),
                    received -> {
                        downloaded = received;
                        long now = System.currentTimeMillis();
                        // Progress listeners fire at most about every 400 ms, although downloaded
                        // is updated on every chunk.
                        if (now - lastProgressNotice > 400) {
                            lastProgressNotice = now;
                            notifyChanged();
                        }
                    });
            }
            // Catches a cancel that arrived after the last chunk, before spending time on
            // verification.
            throwIfCancelled();
            setStatus("verifying",
                "Checking the app signature and download integrity.");
            // Verifies the staged bytes against the release's size, hash, package, version and
            // signer before the file gets its final name.
            verifyApk(context, partial, selectedRelease, BuildConfig.VERSION_CODE,
                currentSigner(context), true);
            File stable = apkFile(selectedRelease);
            // A stale file with the same hash name is removed first so the rename can succeed.
            if (stable.exists() && !stable.delete()) {
                throw new UpdateFailure("The previous update file could not "
                    + "be replaced. Restart the app and try again.");
            }
            // The rename keeps the file in the same directory, so the verified APK appears under
            // its hash name only after it has passed verification.
            if (!partial.renameTo(stable)) {
                throw new UpdateFailure("The verified update could not be "
                    + "saved. Free storage and try again.");
            }
            // Make the verified file read-only and persist the hash that
            // recovery is allowed to trust.
            protectVerified(stable, selectedRelease.sha256, preferences);
            verified = stable;
            downloaded = selectedRelease.bytes;
            setStatus("ready", "The update is verified and ready. Tap "
                + "Install now when you are ready; Android will ask you to "
                + "confirm.");
            // Deletes any other hash-named APKs, keeping only this release's file.
            cleanup(selectedRelease.sha256);
        } finally {
            http.disconnect();
            connection = null;
            // On any failure the staging file is removed, so only verified content stays in the
            // directory.
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    private void recoverFile() throws Exception {
        // Throws only if a leftover staging file cannot be deleted.
        clearPartial(partial);
        Release selected = release;
        // Without a release, every saved APK and any ready notification is obsolete.
        if (selected == null) {
            cleanup("");
            cancelNotification();
            return;
        }
        // A file already verified in this process is not re-hashed. The status is simply restored
        // to ready.
        if (verified != null && verified.isFile()) {
            setStatus("ready", "The update is verified and ready to install "
                + "when you choose.");
            return;
        }
        // After a restart, verified is null but the hash-named file may remain, so it is fully
        // re-verified before being trusted as ready.
        File stable = apkFile(selected);
        if (!stable.isFile()) {
            return;
        }
        setStatus("verifying",
            "Checking the saved update before installation.");
        try {
            verifyApk(context, stable, selected, BuildConfig.VERSION_CODE, currentSigner(context),
                true);
            protectVerified(stable, selected.sha256, preferences);
            verified = stable;
            downloaded = selected.bytes;
            setStatus("ready", "The update is verified and ready to install "
                + "when you choose.");
        } catch (Exception rejected) {
            // A saved file that fails verification is deleted and its recorded hash dropped, so
            // the next run downloads afresh.
            stable.delete();
            preferences.edit().remove("verifiedHash").apply();
            throw rejected;
        }
    }

    public void install(Activity activity) {
        // The Activity must be usable because the installer and settings screens are launched from
        // it.
        if (!supported || activity == null || activity.isFinishing() ||
            activity.isDestroyed()) {
            return;
        }
        // Installation waits while the shop repository is busy, has a pending request, or a
        // product transfer is active.
        if (businessPending()) {
            setStatus(status, "Finish or check your current business update "
                + "before installing the app update.");
            return;
        }
        // Claims busy so no download or check can replace the file while it is re-verified and
        // handed to the installer.
        if (!"ready".equals(status) || verified == null ||
            !busy.compareAndSet(false, true)) {
            return;
        }
        Release selected = release;
        File file = verified;
        // Registered before the background re-check, so leaving the app during verification is
        // recorded and the installer is not opened over another screen.
        InstallGuard guard = new InstallGuard(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(guard);
        setStatus("verifying",
            "Checking the verified app before opening Android's installer.");
        // The file is hashed and parsed again right before installation, because it may have
        // changed on disk since it was first verified.
        worker.execute(() -> {
            try {
                verifyApk(context, file, selected, BuildConfig.VERSION_CODE, currentSigner(context),
                    true);
                // Installer launch happens on the main thread. busy is released there, before any
                // of the early returns below.
                main.post(() -> {
                    activity.getApplication()
                        .unregisterActivityLifecycleCallbacks(guard);
                    busy.set(false);
                    // If the user left, the installer is not launched. The status stays ready for
                    // a later tap.
                    if (guard.paused || activity.isFinishing() ||
                        activity.isDestroyed()) {
                        setStatus("ready", "The update is ready. Tap Install "
                            + "now again when you return to this app.");
                        return;
                    }
                    if (businessPending()) {
                        setStatus("ready", "Finish or check your current "
                            + "business update before installing the app "
                            + "update.");
                        return;
                    }
                    try {
                        // Without the install-unknown-apps permission for this app, the user is
                        // sent to the settings page for this package and must tap Install now
                        // again.
                        if (!context.getPackageManager()
                            .canRequestPackageInstalls()) {
                            setStatus("ready", "Allow updates from this app "
                                + "in Android settings, return here, and tap "
                                + "Install now again.");
                            activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName())));
                            return;
                        }
                        // The APK is exposed through a content URI keyed by the release hash, and
                        // read access is granted through the intent flag.
                        Uri content = UpdateApkProvider.uri(context,
                            selected.sha256);
                        Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(content,
                                "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The same URI is also set as ClipData, so the read-permission grant flag
                        // covers it when the Activity starts.
                        install.setClipData(ClipData.newRawUri(
                            "Verified app update", content));
                        activity.startActivity(install);
                        setStatus("ready", "Complete Android's installation "
                            + "prompt, or return here to install later.");
                    } catch (RuntimeException startProblem) {
                        setStatus("ready", "Android could not open the "
                            + "installer. Check this app's install permission, "
                            + "then tap Install now again.");
                    }
                });
            } catch (Exception unsafe) {
                // A file that fails re-verification is forgotten and deleted, busy is released on
                // the worker, and the error message is shown.
                verified = null;
                // Never leave a rejected package ready for another install
                // prompt.
                if (file != null) {
                    file.delete();
                }
                busy.set(false);
                setStatus("error", safeMessage(unsafe));
                // The lifecycle callback is removed on the main thread, matching where it was
                // registered.
                main.post(() ->
                    activity.getApplication()
                        .unregisterActivityLifecycleCallbacks(guard));
            }
        });
    }

    /**
     * True when the shop side has unfinished work that an app replacement would interrupt.
     */
    private boolean businessPending() {
        RemoteMallRepository repository = RemoteMallRepository.get(context);
        JSONObject shop = repository.snapshot();
        return repository.busy() || shop.has("pendingRequest") ||
            ProductEditor.hasActiveTransfer();
    }

    /**
     * Cancels the periodic job when updates are disabled, and creates it only when none is
     * pending, so repeated calls do not reset its timing.
     */
    private void schedule() {
        JobScheduler scheduler =
            context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return;
        }
        if (!enabled()) {
            scheduler.cancel(JOB_ID);
            return;
        }
        try {
            if (scheduler.getPendingJob(JOB_ID) == null) {
                // The job runs every six hours, only on unmetered networks and when the battery is
                // not low, and it is kept across reboots.
                JobInfo request = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, UpdateJobService.class))
                    .setPeriodic(CHECK_INTERVAL)
                    .setRequiredNetworkType(
                        JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .setPersisted(true).build();
                scheduler.schedule(request);
            }
        } catch (RuntimeException unavailable) {
            // Only the message changes, and status is left as it was, so manual checks still work.
            message = "Background checks are unavailable on this device. You "
                + "can still check for updates here.";
        }
    }

    /**
     * May return null when the system service or an active network is missing. Downloads then pass
     * null to open, which uses the default route.
     */
    private Network activeNetwork() {
        ConnectivityManager manager =
            context.getSystemService(ConnectivityManager.class);
        return manager == null ? null : manager.getActiveNetwork();
    }

    private boolean unmetered(Network target) {
        ConnectivityManager manager =
            context.getSystemService(ConnectivityManager.class);
        if (manager == null || target == null) {
            return false;
        }
        NetworkCapabilities capabilities =
            manager.getNetworkCapabilities(target);
        // Both capabilities are required: a network must reach the internet and also be unmetered.
        return capabilities != null &&
            capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Opens, but does not yet send, a request for an allowed URL. When given, the request is bound
     * to a specific Network.
     */
    private HttpURLConnection open(String rawUrl, Network selected)
        throws Exception {
        if (!supported) {
            throw new UpdateFailure("This test build does not download live "
                + "updates.");
        }
        URL url = new URL(rawUrl);
        if (!allowedUrl(url)) {
            throw new UpdateFailure("The update address could not be verified.");
        }
        HttpURLConnection http = (HttpURLConnection) (selected == null ?
            url.openConnection() : selected.openConnection(url));
        // Published right away so cancelWork can disconnect even while the connect or response
        // read is still blocked.
        connection = http;
        // Redirects are not followed, and requireSuccess rejects any 3xx response, so only the
        // allowed host can serve content.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15_000);
        http.setReadTimeout(20_000);
        http.setUseCaches(false);
        // Asks for unencoded bodies so the byte count and SHA-256 apply to the exact bytes on the
        // wire. requireSuccess rejects any other encoding.
        http.setRequestProperty("Accept-Encoding", "identity");
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("User-Agent", "Acme Mall"
            + "Updater/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.APP_ROLE + ")");
        return http;
    }

    /**
     * Sends the request. It accepts only 200 with no content encoding or identity encoding, and
     * 404 gets its own "not available yet" message.
     */
    static void requireSuccess(HttpURLConnection http) throws Exception {
        int code = http.getResponseCode();
        if (code >= 300 && code < 400) {
            throw new UpdateFailure("The update server redirected the "
                + "download. Check for updates again later.");
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new UpdateFailure(code == HttpURLConnection.HTTP_NOT_FOUND ?
                "This update is not available yet. Check again later." :
                "The update server is unavailable. Check your connection and "
                    + "try again later.");
        }
        String encoding = http.getContentEncoding();
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
            throw new UpdateFailure("The update download format could not "
                + "be verified.");
        }
    }

    /**
     * Accepts only HTTPS to the exact host, on the default port or 443, with no user info, query
     * or fragment.
     */
    static boolean allowedUrl(URL url) {
        return "https".equals(url.getProtocol()) &&
            "www.acme-mall.example".equals(url.getHost()) &&
            (url.getPort() == -1 || url.getPort() == 443) &&
            url.getUserInfo() == null && url.getQuery() == null &&
            url.getRef() == null;
    }

    /**
     * Called between steps so a cancel turns into an UpdateFailure at the next checkpoint.
     */
    private void throwIfCancelled() throws UpdateFailure {
        if (cancelled) {
            throw new UpdateFailure("The download paused. Resume it when you "
                + "are ready.");
        }
    }

    /**
     * A file named by its content hash can be matched to its release without reading it.
     */
    private File apkFile(Release selected) {
        return new File(directory, selected.sha256 + ".apk");
    }

    /**
     * Deletes every regular file named as 64 lowercase hex characters plus ".apk", or named
     * download.part, except the one whose hash matches reserved.
     */
    private void cleanup(String reserved) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean ours = file.isFile() &&
                (file.getName().matches("[a-f0-9]{64}\\.apk") ||
                    "download.part".equals(file.getName()));
            // With an empty reserved value, the kept name would be ".apk", which the pattern never
            // matches, so every matching file is deleted.
            if (ours && !file.getName().equals(reserved + ".apk")) {
                file.delete();
            }
        }
    }

    /**
     * Both fields are volatile and written back to back. A reader on another thread may briefly
     * see the new status with the old message.
     */
    private void setStatus(String nextStatus, String nextMessage) {
        status = nextStatus;
        message = nextMessage;
        // Entering ready is the only trigger for the ready notification.
        if ("ready".equals(nextStatus)) {
            notifyReady();
        }
        notifyChanged();
    }

    /**
     * Posts at most one notice per release hash, only when a verified file exists and no snooze is
     * active.
     */
    private void notifyReady() {
        Release available = release;
        if (!supported || available == null || verified == null ||
            !verified.isFile() ||
            preferences.getLong("snoozedUntil", 0) > System
                .currentTimeMillis() ||
            available.sha256.equals(preferences.getString("notifiedHash", ""))) {
            return;
        }
        // On Android 13 and later, posting requires the runtime notification permission. Without
        // it the notice is silently skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
            "android.permission.POST_NOTIFICATIONS") !=
            PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            NotificationManager manager =
                context.getSystemService(NotificationManager.class);
            if (manager == null || !manager.areNotificationsEnabled()) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL, "App updates",
                NotificationManager.IMPORTANCE_DEFAULT);
            // The channel is created on every call. Android keeps an existing channel's
            // user-chosen importance, so the check below reflects user settings.
            manager.createNotificationChannel(channel);
            NotificationChannel active =
                manager.getNotificationChannel(NOTIFICATION_CHANNEL);
            if (active == null || active.getImportance() ==
                NotificationManager.IMPORTANCE_NONE) {
                return;
            }
            Intent open = new Intent(context, MallActivity.class)
                .putExtra("showAppUpdates", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE prevents others from changing the intent, and FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pending = PendingIntent.getActivity(context,
                NOTIFICATION_ID, open, flags);
            String text = "Version " + available.versionName + " is verified "
                + "and ready. Open the app to install when your work is "
                + "finished.";
            Notification notification = new Notification.Builder(context,
                NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable
                    .stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name) +
                    " update ready")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
            // Auto-cancel and only-alert-once keep a repeated notify from this id from making
            // noise again.
            manager.notify(NOTIFICATION_ID, notification);
            // Remember which release has already been announced.
            preferences.edit()
                .putString("notifiedHash", available.sha256)
                .commit();
        } catch (RuntimeException unavailable) {
            return;
        }
    }

    private void cancelNotification() {
        try {
            NotificationManager manager =
                context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Listeners always run on the main thread, and one throwing listener does not stop the others.
     */
    private void notifyChanged() {
        main.post(() -> {
            for (Runnable listener : listeners) {
                try {
                    listener.run();
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /**
     * Only UpdateFailure messages are written for users. Any other exception is replaced with a
     * generic hint.
     */
    private static String safeMessage(Exception problem) {
        if (problem instanceof UpdateFailure) {
            return problem.getMessage();
        }
        return "The update could not be completed. Check your internet "
            + "connection and free storage, then try again.";
    }

    /**
     * Picks the single entry for expectedRole and checks it against this install. It returns the
     * Release only when its versionCode exceeds installedVersion. For example, installed 41 with a
     * listed 42 returns the release, while a listed 41 returns null.
     */
    static Release parseRelease(JSONArray payload, String expectedRole,
        String expectedPackage, long installedVersion, String installedSigner)
        throws Exception {
        // The list must hold 1 to 12 entries, and the role must be one of the six known roles.
        if (payload.length() < 1 || payload.length() > 12 ||
            !Arrays.asList("shopping", "seller", "delivery",
                "sorting", "branch", "company").contains(expectedRole)) {
            throw new UpdateFailure("The update list could not be verified.");
        }
        JSONObject candidate = null;
        for (int index = 0; index < payload.length(); index++) {
            JSONObject item = payload.optJSONObject(index);
            if (item == null) {
                throw new UpdateFailure("The update list could not be "
                    + "verified.");
            }
            // The entry's role is lower-cased before comparing, while expectedRole must already be
            // lower case. Two matching entries are rejected rather than one being chosen.
            if (expectedRole.equals(item.optString("role")
                .toLowerCase(Locale.ROOT))) {
                if (candidate != null) {
                    throw new UpdateFailure("The update list contains "
                        + "conflicting versions for this app.");
                }
                candidate = item;
            }
        }
        if (candidate == null) {
            throw new UpdateFailure("The update list does not include this "
                + "app. Check again later.");
        }
        Release result = new Release(candidate);
        // The expected file name capitalizes the role's first letter, so the role "seller" gives a
        // name ending in "-Seller-release.apk".
        String expectedFile = "Acme Mall-" +
            Character.toUpperCase(expectedRole.charAt(0)) +
            expectedRole.substring(1) + "-release.apk";
        String expectedUrl = ORIGIN + "/downloads/releases/" +
            result.versionCode + "/" + result.sha256 + "/" + expectedFile;
        // Hash and signer must be 64 lowercase hex characters, which is the form hex produces, so
        // the string comparisons with computed digests are exact.
        if (!expectedFile.equals(result.file) ||
            !expectedPackage.equals(result.packageName) ||
            !result.sha256.matches("[a-f0-9]{64}") ||
            !result.signer.matches("[a-f0-9]{64}") ||
            !result.signer.equals(installedSigner) ||
            result.bytes <= 0 || result.bytes > MAX_APK_BYTES ||
            result.versionCode <= 0 ||
            !result.versionName.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,49}") ||
            !expectedUrl.equals(result.downloadUrl) ||
            !allowedUrl(new URL(result.downloadUrl))) {
            throw new UpdateFailure("The update does not match this app's "
                + "trusted release. Check again later.");
        }
        return result.versionCode > installedVersion ? result : null;
    }

    /**
     * Requires an actual JSON string, so a number or null in a text field is rejected rather than
     * converted.
     */
    private static String string(JSONObject item, String name)
        throws UpdateFailure {
        Object value = item.opt(name);
        if (!(value instanceof String)) {
            throw new UpdateFailure("The update list could not be verified.");
        }
        return (String) value;
    }

    /**
     * Only Integer or Long values are accepted, so fractional numbers and numeric text fail. Zero
     * and negative values also fail.
     */
    private static long positiveInteger(JSONObject item, String name)
        throws UpdateFailure {
        Object value = item.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new UpdateFailure("The update list could not be verified.");
        }
        long result = ((Number) value).longValue();
        if (result <= 0) {
            throw new UpdateFailure("The update list could not be verified.");
        }
        return result;
    }

    /**
     * The file must match the release byte for byte and parse as a newer, non-debuggable build of
     * this package signed by the installed app's key.
     */
    static void verifyApk(Context context, File file, Release expected,
        long currentVersion, String currentSigner, boolean requireRelease)
        throws Exception {
        // The size is compared first, so a wrong-length file is rejected without hashing 128 MiB.
        if (expected == null || file == null || !file.isFile() ||
            file.length() != expected.bytes ||
            !sha256(file).equals(expected.sha256)) {
            throw new UpdateFailure("The downloaded file failed its integrity "
                + "check. Download the update again.");
        }
        // Android P and later report signing certificates, which include rotation history. Older
        // versions fall back to the legacy signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
            PackageManager.GET_SIGNING_CERTIFICATES :
            PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager()
            .getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The version must equal the metadata and be strictly greater than the installed one,
        // which blocks a same-version or downgrade install.
        if (info == null ||
            !context.getPackageName().equals(info.packageName) ||
            !expected.packageName.equals(info.packageName) ||
            versionCode(info) != expected.versionCode ||
            versionCode(info) <= currentVersion ||
            !expected.versionName.equals(info.versionName) ||
            info.applicationInfo == null ||
            (requireRelease && (info.applicationInfo.flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            throw new UpdateFailure("The downloaded APK is not a newer "
                + "release of this app.");
        }
        String signer = signer(info);
        // On Android 16 and later, take the signer from Android's own
        // verifier.
        if (Build.VERSION.SDK_INT >= 36) {
            // getVerifiedSigningInfo is new in API 36, above the SDK this builds against, so it
            // is called by reflection.
            signer = signatureDigest(((android.content.pm.SigningInfo)
                PackageManager.class.getMethod("getVerifiedSigningInfo", String.class,
                int.class).invoke(null, file.getAbsolutePath(), 2)).getApkContentsSigners());
        }
        // The signer must equal both the running app's signer and the metadata's signerSha256.
        if (!signer.equals(currentSigner) ||
            !signer.equals(expected.signer)) {
            throw new UpdateFailure("The downloaded app signature does not "
                + "match this installed app. The update was rejected.");
        }
    }

    /**
     * Digest of the running app's own signing certificate. It throws unless exactly one signer is
     * reported.
     */
    static String currentSigner(Context context) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
            PackageManager.GET_SIGNING_CERTIFICATES :
            PackageManager.GET_SIGNATURES;
        return signer(context.getPackageManager().getPackageInfo(
            context.getPackageName(), flags));
    }

    /**
     * Prefers signingInfo on P and later, and falls back to the legacy array when signingInfo is
     * absent.
     */
    private static String signer(PackageInfo info) throws Exception {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else if (info.signatures != null) {
            signatures = info.signatures;
        }
        return signatureDigest(signatures);
    }

    /**
     * More than one signer, or none, is rejected, so there is always exactly one certificate to
     * compare.
     */
    private static String signatureDigest(Signature[] signatures)
        throws Exception {
        if (signatures == null || signatures.length != 1) {
            throw new UpdateFailure("This app's signing identity could not be "
                + "verified.");
        }
        return hex(MessageDigest.getInstance("SHA-256")
            .digest(signatures[0].toByteArray()));
    }

    /**
     * On P and later, the long version code includes the major part. Older versions only have the
     * int field.
     */
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() :
            info.versionCode;
    }

    /**
     * Streams the file through SHA-256 in 32 KiB chunks, so large APKs are not held in memory.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Writes exactly bytes bytes from input to target. The target is deleted on any failure,
     * cancellation or size mismatch, so a partial file never survives.
     */
    static void copyToStage(InputStream input, File target, long bytes,
        BooleanSupplier continuePredicate, LongConsumer progress)
        throws Exception {
        boolean success = false;
        try {
            try (FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32768];
                long total = 0;
                // The predicate is checked before every read, so a pause takes effect within one
                // chunk.
                while (continuePredicate.getAsBoolean()) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        // End of stream must land exactly on the declared size. For example,
                        // 100,000 bytes arrive as three 32,768-byte reads plus 1,696, then -1
                        // succeeds.
                        if (total != bytes) {
                            throw new UpdateFailure("The download was "
                                + "incomplete. Check your connection and "
                                + "download the update again.");
                        }
                        // Forces the data to disk before the file is verified and renamed, so a
                        // crash cannot leave a truncated verified APK.
                        output.getFD().sync();
                        success = true;
                        return;
                    }
                    total += read;
                    // Overflow is detected before writing, so the file never grows past the
                    // declared size.
                    if (total > bytes) {
                        throw new UpdateFailure("The download did not match "
                            + "the release. Check for updates and try again.");
                    }
                    output.write(buffer, 0, read);
                    progress.accept(total);
                }
                // Reached only when the predicate turns false, which is reported as a pause.
                throw new UpdateFailure("The download paused. Connect to Wi-Fi "
                    + "or choose a manual download to resume.");
            }
        } finally {
            // success is set only on a complete, synced copy. Every other exit removes the target.
            if (!success) {
                clearPartial(target);
            }
        }
    }

    /**
     * A missing file is fine. The method throws only when an existing file cannot be deleted.
     */
    static void clearPartial(File partial) throws UpdateFailure {
        if (partial.exists() && !partial.delete()) {
            throw new UpdateFailure("The interrupted download could not be "
                + "cleared. Restart the app and try again.");
        }
    }

    /**
     * The file is made read-only, and its hash is committed synchronously, so a restart knows
     * which saved file was verified. Any step failing aborts the save.
     */
    static void protectVerified(File file, String sha256,
        SharedPreferences preferences) throws UpdateFailure {
        if (!file.isFile() || !file.setReadOnly() ||
            !preferences.edit().putString("verifiedHash", sha256).commit()) {
            throw new UpdateFailure("The verified update could not be saved. "
                + "Free device storage, then try again.");
        }
    }

    /**
     * Each byte is masked with 0xff to avoid sign extension. For example, -1 becomes "ff" and 10
     * becomes "0a", so 32 digest bytes give 64 lowercase characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) {
            result.append(String.format(Locale.ROOT, "%02x",
                current & 0xff));
        }
        return result.toString();
    }

    /** A terminal error with a safe, user-facing message. */
    static final class UpdateFailure extends IOException {
        /**
         * Extends IOException, so it passes through the existing throws clauses. safeMessage shows
         * its message to users as is.
         */
        UpdateFailure(String message) {
            super(message);
        }
    }

    /** Immutable release selected from the published metadata. */
    static final class Release {
        /**
         * A copy made by re-parsing the entry's text, so later changes to the source object do not
         * alter what is saved to preferences.
         */
        final JSONObject json;
        final String file;
        final String packageName;
        final String sha256;
        final String signer;
        final String versionName;
        final String downloadUrl;
        final long bytes;
        final long versionCode;

        /**
         * Every field is required with its exact JSON type. A missing or mistyped field throws
         * UpdateFailure before the object is used.
         */
        Release(JSONObject item) throws Exception {
            json = new JSONObject(item.toString());
            file = string(item, "file");
            packageName = string(item, "package");
            sha256 = string(item, "sha256");
            signer = string(item, "signerSha256");
            versionName = string(item, "versionName");
            downloadUrl = string(item, "downloadUrl");
            bytes = positiveInteger(item, "bytes");
            versionCode = positiveInteger(item, "versionCode");
        }
    }

    /** Stops installation if the visible app leaves the foreground. */
    private static final class InstallGuard
        implements Application.ActivityLifecycleCallbacks {
        private final Activity target;
        /**
         * Set from lifecycle callbacks on the main thread and read in the post-verification step,
         * which also runs on the main thread.
         */
        volatile boolean paused;

        InstallGuard(Activity target) {
            this.target = target;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        /**
         * Only the Activity that started the install counts. Pause, stop or destroy of any other
         * Activity is ignored.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == target) {
                paused = true;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == target) {
                paused = true;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
            Bundle state) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == target) {
                paused = true;
            }
        }
    }
}
