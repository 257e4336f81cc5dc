/*
 * Builds a getting-started dialog for the app's role from bundled JSON assets: a welcome card, an
 * audio card, a checklist of steps whose "understood" flags persist in preferences, and the full
 * narration text. Playback uses one of two routes: a bundled recording through MediaPlayer when
 * the manifest's text hash matches the narration, or the device's text-to-speech reading the
 * narration one sentence at a time. Both routes call takeFocus before starting and register a
 * becoming-noisy receiver while active. Pauses, focus changes and errors all pass through pause,
 * audioFailure and stopAudio. The flags wantPlay, playing, loading and prepared, plus two
 * generation counters, let late callbacks be dropped, and usable() blocks UI updates once the
 * dialog is gone or the activity is ending. show must run before any playback, and release ends
 * the object for good.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User-controlled getting-started guide. Audio is staged only after an explicit tap and never preloads
 * while the dialog is hidden. Both audio routes share one audio-focus/headset/play-pause interface.
 */
public final class GettingStartedGuide {
    /**
     * Actions the step buttons hand off to the host; addStep dismisses the guide dialog just
     * before each call.
     */
    public interface Callbacks {
        void openTab(String tab);
        void openAccount();
        void chooseLocation();
    }

    /**
     * Size cap for asset JSON. readJson returns an empty object once the running total would pass
     * it, and show then reports the guide as unavailable.
     */
    private static final int MAX_JSON_BYTES = 100_000;

    private final Activity activity;
    private final Callbacks callbacks;
    private final SharedPreferences preferences;
    /**
     * Main-looper handler that carries the ticker, focus changes and the reposted text-to-speech
     * callbacks, so shared state is only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * One set of attributes is shared by MediaPlayer, TextToSpeech and the focus request, so both
     * routes are treated alike by the system.
     */
    private final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    /**
     * With setWillPauseWhenDucked, a duck reaches the listener instead of being applied silently.
     * Any change other than a full gain, whether a loss, a transient loss or a duck, pauses
     * playback.
     */
    private final AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(change -> {
                if (change != AudioManager.AUDIOFOCUS_GAIN) pause();
            }, main)
            .build();
    /**
     * Pauses when output becomes noisy, for example when headphones are unplugged. It is
     * registered by listenForHeadphones and removed by abandonFocus.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { pause(); }
    };

    /**
     * The dialog currently shown, or null. usable() requires it to be showing before any UI is
     * touched.
     */
    private MallDialog dialog;
    private JSONObject guide;
    private final String role = BuildConfig.APP_ROLE;
    /**
     * Prefix of role and hashed account. Each step's flag is stored under this prefix plus the
     * step id.
     */
    private String progressKey;
    private String transcript;
    /**
     * Narration split after sentence punctuation. The text-to-speech route speaks these one by
     * one, and sentenceIndex points into this array.
     */
    private String[] sentences;
    /**
     * Asset path of the validated recording, or null. Null selects the device-voice route in every
     * method.
     */
    private String audioPath;
    private String provider;
    private MediaPlayer player;
    private TextToSpeech speech;
    private int sentenceIndex;
    /**
     * Incremented by speakRemaining, pause and stopAudio. Utterance ids begin with it, so
     * callbacks from a stopped queue fail validUtterance.
     */
    private int speechGeneration;
    /**
     * Checked by the text-to-speech init callback. stopAudio increments it, so an init result from
     * a discarded engine does nothing.
     */
    private int speechInitialization;
    private boolean released;
    /**
     * wantPlay records the user's intent and is read when preparation or init finishes. playing
     * means audio is running, and loading means preparation is underway.
     */
    private boolean wantPlay;
    private boolean playing;
    private boolean loading;
    private boolean prepared;
    private boolean speechReady;
    /**
     * These mirror the system-side registrations, so abandonFocus releases focus and unregisters
     * the receiver only when they are held.
     */
    private boolean hasFocus;
    private boolean noisyRegistered;

    private TextView audioState;
    private TextView elapsed;
    private TextView checklistLabel;
    private ProgressBar checklistProgress;
    private SeekBar seek;
    private Button playButton;
    private Button restartButton;

    public GettingStartedGuide(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Private preferences keep the checklist flags across dialogs and app launches.
        preferences = activity.getSharedPreferences("irich-getting-started-026", Context.MODE_PRIVATE);
    }

    /**
     * Returns the dialog already showing if there is one. Returns null when released, when the
     * activity is ending, or when the guide data is unusable.
     */
    public MallDialog show(String accountId) {
        if (released || activity.isFinishing() || activity.isDestroyed()) return null;
        if (dialog != null && dialog.isShowing()) return dialog;
        // A dialog that exists but is not showing may still own audio, so it is stopped before the
        // guide fields are replaced.
        if (dialog != null) stopAudio();

        JSONObject catalog = readJson("guides/guides.json");
        // A missing "apps" object or role entry both leave guide null.
        guide = catalog.optJSONObject("apps") == null
                ? null
                : catalog.optJSONObject("apps").optJSONObject(role);
        // The empty object that readJson returns on any failure also ends here, because it has no
        // steps.
        if (guide == null || guide.optJSONArray("steps") == null || guide.optString("narration").isEmpty()) {
            Ui.alert(activity, "Getting started",
                    "The written guide is unavailable in this installation. Please update the app and try again.");
            return null;
        }
        transcript = guide.optString("narration");
        // The lookbehind keeps each mark with its sentence. For example, "Open it. Tap Sell!
        // Done" becomes "Open it.", "Tap Sell!" and "Done".
        sentences = transcript.split("(?<=[.!?])\\s+");
        sentenceIndex = 0;
        // For example, a role of r and no account give "r:" plus the hash of "guest" plus ":", and
        // each step id is then appended.
        progressKey = role + ":" + accountKey(accountId) + ":";
        // Must run after transcript is set, because it hashes the transcript. Must run before
        // addAudioCard, which reads audioPath and provider.
        inspectAudio();
        LinearLayout root = Ui.column(activity);
        addWelcomeCard(root);
        addAudioCard(root);
        addChecklistHeader(root);
        JSONArray steps = guide.optJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) addStep(root, steps.optJSONObject(i), i + 1);
        LinearLayout transcriptCard = Ui.card(root);
        heading(transcriptCard, "Full narration transcript", 19);
        Ui.gap(transcriptCard, 10);
        Ui.text(transcriptCard, transcript, 15, Ui.MUTED, false).setTextIsSelectable(true);
        MallDialog created = new MallDialog.Builder(activity)
                .setTitle(guide.optString("title"))
                .setView(root)
                .setNegativeButton("Close guide", null)
                .create();
        dialog = created;
        // The identity check stops the dismissal of an older dialog from stopping the audio of a
        // newer one or clearing the field.
        dialog.setOnDismissListener(ignored -> {
            if (dialog == created) {
                stopAudio();
                dialog = null;
            }
        });
        dialog.show();
        return dialog;
    }

    private void addWelcomeCard(LinearLayout root) {
        LinearLayout hero = Ui.column(activity);
        hero.setTag("guide-illustration");
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        RoleIllustration.add(hero, role, 160);
        Ui.gap(root, 14);
        Ui.badge(root, Ui.pretty(role) + " · Get started");
        heading(root, roleHeadline(), 23);
        Ui.gap(root, 8);
        Ui.text(root, guide.optString("intro"), 16, Ui.MUTED, false);
        Ui.gap(root, 12);
        Ui.text(root, "Listen to the guide, then try one step at a time.", 14, Ui.INK, false);
        Ui.gap(root, 18);
    }

    private String roleHeadline() {
        return "Your local store, ready to sell";
    }

    /**
     * Accessibility headings exist only from API 28, so older versions get plain bold text.
     */
    private TextView heading(LinearLayout root, String value, int size) {
        TextView text = Ui.text(root, value, size, Ui.INK, true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) text.setAccessibilityHeading(true);
        return text;
    }

    /**
     * Each failed check leaves audioPath null, which means the device voice is used. The checks
     * are: no files map, no entry for the role, a file other than the one accepted name, no clip
     * entry, a hash mismatch, or an asset that cannot be opened.
     */
    private void inspectAudio() {
        audioPath = null;
        provider = "English device voice";
        JSONObject manifest = readJson("guides/manifest.json");
        JSONObject files = manifest.optJSONObject("files");
        if (files == null || !files.has(role)) return;
        String file = files.optString(role);
        // Only this single asset name is accepted as a recording.
        if (!"seller.mp3".equals(file)) return;
        JSONObject clip = manifest.optJSONObject("clips") == null ? null : manifest.optJSONObject("clips").optJSONObject(role);
        // The recording is used only if its stored hash matches the current narration, so any edit
        // to the text switches to the device voice. A case-insensitive comparison accepts
        // upper-case hex against sha256's lower-case output.
        if (clip == null || !clip.optString("text_sha256").equalsIgnoreCase(sha256(transcript))) return;
        // Opening the manifested asset is metadata validation only; MediaPlayer cannot load until user tap.
        try (AssetFileDescriptor ignored = activity.getAssets().openFd("guides/" + file)) {
            audioPath = "guides/" + file;
            // The badge text depends on the manifest's provider field.
            provider = "ElevenLabs".equals(manifest.optString("provider"))
                    ? "ElevenLabs voice"
                    : "Recorded English voice";
        } catch (Exception ignored) { }
    }

    /**
     * The seek bar and the restart button start disabled. Preparing the recording enables both,
     * while starting speech enables only restart.
     */
    private void addAudioCard(LinearLayout root) {
        LinearLayout card = Ui.card(root);
        Ui.badge(card, provider);
        heading(card, "Your voice guide", 21);
        Ui.gap(card, 8);
        Ui.text(card, audioPath == null
                ? "An updated recording is not available. Your device's English voice can read this current guide."
                : "Listen at your own pace. This guide is saved in the app and plays offline.",
                14, Ui.MUTED, false);
        Ui.gap(card, 12);
        audioState = Ui.text(card, "Ready when you are. Audio starts only when you tap Play.",
                14, Ui.INK, true);
        audioState.setTag("guide-audio-state");
        audioState.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Shows clock time for a recording. The speech route later replaces this with a sentence
        // count.
        elapsed = Ui.text(card, audioPath == null ? "English device voice" : "0:00",
                13, Ui.MUTED, false);
        seek = new SeekBar(activity);
        seek.setContentDescription("Narration playback position");
        seek.setMinimumHeight(Ui.dp(activity, 48));
        seek.setEnabled(false);
        card.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 48)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user on a prepared player cause a seek. The ticker's setProgress
            // calls pass user=false, so they never feed back into a seek.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user && player != null && prepared) {
                    player.seekTo(value);
                    elapsed.setText(time(value) + " / " + time(player.getDuration()));
                }
            }
            // Stops the ticker during a drag so its updates don't move the thumb, and restarts it
            // on release only if still playing.
            @Override public void onStartTrackingTouch(SeekBar bar) { main.removeCallbacks(ticker); }
            @Override public void onStopTrackingTouch(SeekBar bar) { if (playing) main.post(ticker); }
        });
        playButton = Ui.button(card, audioPath == null ? "Play English device voice" : "Play guide", true, this::togglePlayback);
        playButton.setTag("guide-play");
        restartButton = Ui.button(card, "Restart from beginning", false, this::restart);
        restartButton.setEnabled(false);
    }

    private void addChecklistHeader(LinearLayout root) {
        JSONArray steps = guide.optJSONArray("steps");
        heading(root, steps.length() + " steps to get started", 20);
        Ui.gap(root, 6);
        Ui.text(root, "Try the action, then mark the step when you understand it. Your learning checklist stays on this device.",
                14, Ui.MUTED, false);
        Ui.gap(root, 10);
        checklistLabel = Ui.text(root, "", 14, Ui.SUCCESS, true);
        checklistLabel.setTag("guide-checklist");
        checklistLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        checklistProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        checklistProgress.setProgressTintList(ColorStateList.valueOf(Ui.SUCCESS));
        checklistProgress.setContentDescription("Getting-started learning progress");
        root.addView(checklistProgress, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 8)));
        Ui.gap(root, 18);
        // Must run after checklistLabel and checklistProgress are created, because it writes to
        // both.
        updateChecklist();
    }

    /**
     * Skips null entries, but numbering comes from the caller's loop index and totals from the
     * array length. So steps [a, null, c] show "STEP 1 OF 3" and "STEP 3 OF 3".
     */
    private void addStep(LinearLayout root, JSONObject step, int number) {
        if (step == null) return;
        LinearLayout card = Ui.card(root);
        card.setTag("guide-step-" + number);
        Ui.badge(card, "STEP " + number + " OF " + guide.optJSONArray("steps").length());
        heading(card, step.optString("title"), 19);
        Ui.gap(card, 8);
        Ui.text(card, step.optString("body"), 15, Ui.MUTED, false);
        JSONObject action = step.optJSONObject("action");
        if (action != null) {
            // The dialog closes before the host callback runs. An unknown action type only closes
            // the dialog.
            Button openAction = Ui.button(card, action.optString("label", "Open workspace"), false, () -> {
                if (dialog != null) dialog.dismiss();
                switch (action.optString("type")) {
                    case "tab" -> callbacks.openTab(action.optString("tab"));
                    case "account" -> callbacks.openAccount();
                    case "location" -> callbacks.chooseLocation();
                    default -> { }
                }
            });
            openAction.setTag("guide-step-action-" + number);
            openAction.setContentDescription(action.optString("label", "Open workspace")
                    + ". Step " + number + ": " + step.optString("title"));
        }
        Ui.gap(card, 8);
        CheckBox understood = new CheckBox(activity);
        understood.setText("I understand this step");
        Ui.type(understood, 14, Ui.INK, false);
        understood.setMinHeight(Ui.dp(activity, 52));
        understood.setMinimumHeight(Ui.dp(activity, 52));
        understood.setPadding(understood.getPaddingLeft(), Ui.dp(activity, 10),
                Ui.dp(activity, 8), Ui.dp(activity, 10));
        understood.setButtonTintList(ColorStateList.valueOf(Ui.SUCCESS));
        understood.setContentDescription("I understand step " + number + ": " + step.optString("title"));
        // The stored state is applied before the listener is attached, so restoring a flag neither
        // writes it back nor recounts.
        understood.setChecked(preferences.getBoolean(progressKey + step.optString("id"), false));
        understood.setOnCheckedChangeListener((button, checked) -> {
            // apply updates the in-memory preferences at once, so updateChecklist sees the new
            // value. Steps that share an id share one flag.
            preferences.edit().putBoolean(progressKey + step.optString("id"), checked).apply();
            updateChecklist();
        });
        card.addView(understood, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Counts the stored flags across all steps. For example, 2 of 5 flagged gives "2 of 5 steps
     * understood" with a bar max of 5 and progress of 2, and an empty steps array gives "0 of 0".
     */
    private void updateChecklist() {
        JSONArray steps = guide.optJSONArray("steps");
        int understood = 0;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step != null && preferences.getBoolean(progressKey + step.optString("id"), false)) understood++;
        }
        checklistLabel.setText(understood + " of " + steps.length() + " steps understood");
        checklistProgress.setMax(steps.length());
        checklistProgress.setProgress(understood);
    }

    /**
     * Any running or preparing state pauses. Otherwise the route is chosen by audioPath.
     */
    private void togglePlayback() {
        if (!usable()) return;
        if (playing || loading) pause(); else if (audioPath == null) playDeviceVoice(); else playRecording();
    }

    /**
     * Requires focus first. It reuses a prepared player, and otherwise disposes any old player and
     * prepares a new one asynchronously.
     */
    private void playRecording() {
        if (!takeFocus()) return;
        wantPlay = true;
        if (player != null && prepared) {
            startPrepared();
            return;
        }
        // A player still preparing is kept, and onPrepared will start it because wantPlay is now
        // true.
        if (player != null && loading) return;
        disposePlayer();
        loading = true;
        audioState.setText("Preparing your guide…");
        playButton.setText("Pause guide");
        try {
            AssetFileDescriptor descriptor = activity.getAssets().openFd(audioPath);
            try {
                MediaPlayer created = new MediaPlayer();
                player = created;
                created.setAudioAttributes(audioAttributes);
                created.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                created.setOnPreparedListener(ready -> {
                    // Callbacks from a replaced player are ignored by this check, and
                    // disposePlayer also clears its listeners.
                    if (player != created || !usable()) return;
                    prepared = true;
                    loading = false;
                    seek.setEnabled(true);
                    restartButton.setEnabled(true);
                    // If the user paused during preparation, wantPlay is false. The player then
                    // stays paused, and one ticker run shows its position.
                    if (wantPlay) startPrepared();
                    else {
                        audioState.setText("Paused. Tap Play to continue.");
                        main.post(ticker);
                    }
                });
                created.setOnCompletionListener(complete -> {
                    if (player != created || !usable()) return;
                    playing = false;
                    wantPlay = false;
                    playButton.setText("Replay guide");
                    audioState.setText("Guide complete. Your checklist and transcript are below.");
                    // One last ticker run shows the end position. It does not reschedule because
                    // playing is false.
                    main.post(ticker);
                    abandonFocus();
                });
                created.setOnErrorListener((failed, what, extra) -> {
                    if (player == failed && usable()) {
                        audioFailure("The recording could not play. Tap Play to retry, or read the transcript below.");
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                });
                created.prepareAsync();
            } finally {
                descriptor.close();
            }
        } catch (Exception exception) {
            // Any failure while opening the asset or setting up the player ends here. stopAudio
            // inside audioFailure also disposes a partly built player.
            audioFailure("The recording could not play. Tap Play to retry, or read the transcript below.");
        }
    }

    private void startPrepared() {
        if (!usable() || player == null || !prepared || !wantPlay) return;
        try {
            // Rewinds when within 250 ms of the end, so Play after completion replays. For
            // example, with a duration of 60000, a position of 59800 is at least 59750 and seeks
            // to 0.
            if (player.getCurrentPosition() >= player.getDuration() - 250) player.seekTo(0);
            player.start();
            playing = true;
            loading = false;
            listenForHeadphones();
            playButton.setText("Pause guide");
            audioState.setText("Playing your " + Ui.pretty(role) + " guide.");
            // Removing before posting keeps a single ticker chain running.
            main.removeCallbacks(ticker);
            main.post(ticker);
        } catch (IllegalStateException exception) {
            audioFailure("Audio stopped. Tap Play to try again.");
        }
    }

    /**
     * There are three cases. A ready engine speaks at once. An engine still initializing only
     * shows "preparing", and its init callback speaks later because wantPlay is true. With no
     * engine, a new one is created.
     */
    private void playDeviceVoice() {
        if (!takeFocus()) return;
        wantPlay = true;
        if (speech != null && speechReady) {
            speakRemaining();
            return;
        }
        if (speech != null) {
            loading = true;
            playButton.setText("Pause guide");
            audioState.setText("Preparing the English device voice…");
            return;
        }
        loading = true;
        playButton.setText("Pause guide");
        audioState.setText("Preparing the English device voice…");
        int attempt = ++speechInitialization;
        // The init result is reposted to the main handler. The captured attempt number rejects
        // results from an engine that stopAudio has since discarded.
        speech = new TextToSpeech(activity.getApplicationContext(), status -> main.post(() -> {
            if (!usable() || speech == null || attempt != speechInitialization) return;
            loading = false;
            // Values of LANG_AVAILABLE or higher mean English is usable, possibly with a matching
            // country or variant. Negative values mean missing data or no support.
            if (status == TextToSpeech.SUCCESS && speech.setLanguage(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
                speechReady = true;
                speech.setSpeechRate(0.94f);
                speech.setAudioAttributes(audioAttributes);
                speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // Progress callbacks arrive off the UI thread, so each is reposted to main
                    // before touching state.
                    @Override public void onStart(String id) { main.post(() -> updateSentence(id, false)); }
                    @Override public void onDone(String id) { main.post(() -> updateSentence(id, true)); }
                    @Override public void onError(String id) {
                        main.post(() -> {
                            if (validUtterance(id)) {
                                audioFailure("The device voice stopped. Tap Play to retry, or read the transcript below.");
                            }
                        });
                    }
                });
                // If the user paused during init, the engine is kept ready but stays silent until
                // the next Play.
                if (wantPlay) speakRemaining();
            } else {
                // audioFailure shuts the engine down, so the next Play creates a fresh one.
                audioFailure("An English device voice is unavailable. Install an English voice in Android settings, or read the transcript below.");
            }
        }));
    }

    /**
     * Queues every sentence from sentenceIndex onward with ids "generation:index". For example,
     * with generation 4, index 2 and 5 sentences, the ids are "4:2", "4:3" and "4:4".
     */
    private void speakRemaining() {
        if (!usable() || !wantPlay || speech == null || !speechReady) return;
        // After a full run sentenceIndex equals the length, so Play starts again from the first
        // sentence.
        if (sentenceIndex >= sentences.length) sentenceIndex = 0;
        int generation = ++speechGeneration;
        // Clears any earlier queue. Because the generation was incremented first, callbacks from
        // that queue are dropped.
        speech.stop();
        playing = true;
        loading = false;
        restartButton.setEnabled(true);
        listenForHeadphones();
        playButton.setText("Pause guide");
        audioState.setText("Playing with your English device voice.");
        for (int i = sentenceIndex; i < sentences.length; i++) {
            int result = speech.speak(sentences[i], TextToSpeech.QUEUE_ADD, null, generation + ":" + i);
            // If any sentence fails to enqueue, the whole route stops instead of playing a partial
            // narration.
            if (result == TextToSpeech.ERROR) {
                audioFailure("The device voice could not start. Tap Play to retry, or read the transcript below.");
                return;
            }
        }
    }

    /**
     * Also requires playing, so callbacks arriving after a pause or completion are ignored.
     */
    private boolean validUtterance(String id) {
        return usable() && playing && id != null && id.startsWith(speechGeneration + ":");
    }

    private void updateSentence(String id, boolean completed) {
        if (!validUtterance(id)) return;
        try {
            // Takes the index after the first colon, so "4:2" gives 2. A malformed id is ignored
            // by the catch below.
            int value = Integer.parseInt(id.substring(id.indexOf(':') + 1));
            // onStart marks a sentence as current and onDone moves past it. Pausing mid-sentence
            // therefore leaves sentenceIndex on that sentence, and resuming repeats it, as the
            // pause text says.
            sentenceIndex = completed ? value + 1 : value;
            // The bar tracks sentence progress here, but it stays disabled because only a prepared
            // recording enables it.
            seek.setMax(sentences.length);
            seek.setProgress(sentenceIndex);
            // For example, onStart for "4:2" with 5 sentences shows "Sentence 3 of 5". The min
            // caps the number at the total.
            elapsed.setText("Sentence " + Math.min(sentences.length, value + 1) + " of " + sentences.length);
            // The run completes only when the last sentence finishes. For example, onDone for
            // "4:4" with 5 sentences sets sentenceIndex to 5.
            if (completed && sentenceIndex == sentences.length) {
                playing = false;
                wantPlay = false;
                playButton.setText("Replay English device voice");
                audioState.setText("Guide complete. Your checklist and transcript are below.");
                abandonFocus();
            }
        } catch (NumberFormatException ignored) { }
    }

    /**
     * Pauses, rewinds both routes, and then reuses togglePlayback to start whichever route is
     * active.
     */
    private void restart() {
        if (!usable()) return;
        pause();
        sentenceIndex = 0;
        if (player != null && prepared) player.seekTo(0);
        seek.setProgress(0);
        togglePlayback();
    }

    /**
     * Called by the focus listener, the noisy receiver, restart and the host. It keeps the
     * prepared player and the speech engine, so resuming is quick. Incrementing speechGeneration
     * makes callbacks caused by stop() fail validation.
     */
    public void pause() {
        boolean wasActive = playing || loading || wantPlay;
        wantPlay = false;
        if (player != null && prepared && playing) {
            try { player.pause(); } catch (IllegalStateException ignored) { }
        }
        if (speech != null) {
            speechGeneration++;
            speech.stop();
        }
        playing = false;
        main.removeCallbacks(ticker);
        abandonFocus();
        // Labels change only if something was active, so a focus loss while idle leaves the text
        // as it is.
        if (usable() && wasActive) {
            playButton.setText(audioPath == null ? "Resume English device voice" : "Play guide");
            audioState.setText(audioPath == null
                    ? "Paused. Resume repeats the current sentence."
                    : "Paused. Tap Play to continue.");
        }
    }

    /**
     * Repeat calls do nothing. Once released, show returns null and usable() is false.
     */
    public void release() {
        if (released) return;
        released = true;
        // Dismissal also fires the listener's cleanup. stopAudio and clearing dialog here can run
        // again without harm.
        if (dialog != null) dialog.dismiss();
        stopAudio();
        dialog = null;
    }

    /**
     * Unlike pause, this frees the player and shuts down the speech engine, so the next Play
     * starts with preparation. sentenceIndex is kept. Both counters are incremented so that
     * pending callbacks are invalidated.
     */
    private void stopAudio() {
        wantPlay = false;
        playing = false;
        loading = false;
        main.removeCallbacks(ticker);
        disposePlayer();
        speechGeneration++;
        speechInitialization++;
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        speechReady = false;
        abandonFocus();
    }

    /**
     * Listeners are cleared before release so that no callback reaches this object afterwards.
     */
    private void disposePlayer() {
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Audio is stopped even when the dialog is gone. The UI is reset only if it can still be
     * touched.
     */
    private void audioFailure(String message) {
        stopAudio();
        if (!usable()) return;
        seek.setEnabled(false);
        restartButton.setEnabled(false);
        playButton.setText(audioPath == null ? "Play English device voice" : "Play guide");
        audioState.setText(message);
    }

    /**
     * Once granted, focus is kept until abandonFocus. A grant also registers the noisy receiver.
     */
    private boolean takeFocus() {
        if (hasFocus) return true;
        hasFocus = audioManager != null && audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!hasFocus && usable()) audioState.setText("Audio is busy in another app. Try Play again when it is available.");
        if (hasFocus) listenForHeadphones();
        return hasFocus;
    }

    /**
     * The flag prevents a second registration. From API 33 the not-exported flag is passed, and
     * older versions use the two-argument form.
     */
    private void listenForHeadphones() {
        if (noisyRegistered) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(noisyReceiver, filter);
        }
        noisyRegistered = true;
    }

    /**
     * Can be called repeatedly. An unregister that fails with IllegalArgumentException is ignored,
     * and the flag is still cleared.
     */
    private void abandonFocus() {
        if (hasFocus && audioManager != null) audioManager.abandonAudioFocusRequest(focusRequest);
        hasFocus = false;
        if (noisyRegistered) {
            try { activity.unregisterReceiver(noisyReceiver); }
            catch (IllegalArgumentException ignored) { }
            noisyRegistered = false;
        }
    }

    /**
     * Runs only for a prepared recording. It reschedules itself every 500 ms while playing, and a
     * single post while paused refreshes the display once.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!usable() || player == null || !prepared) return;
            try {
                int current = player.getCurrentPosition();
                int total = player.getDuration();
                // A max of at least 1 keeps a zero duration from giving a zero-length bar.
                seek.setMax(Math.max(1, total));
                seek.setProgress(current);
                elapsed.setText(time(current) + " / " + time(total));
                if (playing) main.postDelayed(this, 500);
            } catch (IllegalStateException exception) {
                audioFailure("Audio stopped. Tap Play to try again, or read the transcript below.");
            }
        }
    };

    private boolean usable() {
        return !released && !activity.isFinishing() && !activity.isDestroyed()
                && dialog != null && dialog.isShowing();
    }

    /**
     * Reads the asset in 4096-byte chunks. It returns an empty object when the data is over the
     * cap, unreadable or not valid JSON. For example, 100000 bytes are allowed and 100001 are
     * rejected.
     */
    private JSONObject readJson(String path) {
        try (InputStream input = activity.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > MAX_JSON_BYTES) return new JSONObject();
                output.write(chunk, 0, read);
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    /**
     * Trims and lower-cases the id, so " Ab " and "ab" share progress, and a null or blank id
     * counts as "guest". Only the hash appears in preference keys.
     */
    private static String accountKey(String accountId) {
        return sha256(accountId == null || accountId.trim().isEmpty() ? "guest" : "user:" + accountId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns 64 lower-case hex characters, two for each of the 32 digest bytes.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * For example, 125400 ms is 125 s and gives "2:05", and negative input clamps to "0:00".
     * Minutes never roll into hours, so 3700000 ms gives "61:40".
     */
    private static String time(int milliseconds) {
        int totalSeconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
