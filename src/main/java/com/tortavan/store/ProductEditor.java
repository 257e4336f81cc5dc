/*
 * Runs a seller's add/edit product dialog backed by a JSON draft in SharedPreferences, so typed
 * text, photo order and pending photo picks survive dialog dismissal, activity recreation and
 * failed writes. show and restore create an editor for one key built from account, store and
 * product. open builds the form, and every field change goes through persist, which commits the
 * draft and marks that key as the active editor. Picked photos move from pendingUris to images one
 * at a time through uploadNext. save submits a pendingSave snapshot that savedProductMatches later
 * compares against the server product. Static collections keyed by draft key record which editor
 * owns a key and which keys are uploading, saving or failing to store, so callbacks that outlive a
 * dialog reach its replacement.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductEditor {
    /**
     * Maps a draft key to the editor that currently owns its dialog. Upload and save callbacks
     * look the owner up here instead of using the instance that started them, because a restored
     * editor may have replaced it.
     */
    private static final Map<String, ProductEditor> OPEN = new HashMap<>();
    /**
     * Keys with a photo upload in flight. uploadNext returns early while a key is present, so each
     * key has at most one upload running.
     */
    private static final Set<String> UPLOADING = new HashSet<>();
    /**
     * Keys whose saveProduct command has not yet reported back. open reads this set so a
     * replacement editor starts in the busy state.
     */
    private static final Set<String> SAVING = new HashSet<>();
    /**
     * Keys whose latest preferences write failed. While a key is listed, open shows the storage
     * message again and renderGallery keeps the dialog non-cancelable.
     */
    private static final Set<String> STORAGE_FAILED = new HashSet<>();

    /**
     * True while any key is saving or uploading, whichever editor started it.
     */
    static boolean hasActiveTransfer() {
        return !SAVING.isEmpty() || !UPLOADING.isEmpty();
    }

    private static final String STORAGE_MESSAGE = "This device could not save your draft. Keep this form open and retry before leaving the app.";
    private final MallActivity activity;
    private final MallRepository repository;
    private final Runnable refresh;
    private final String key;
    private final SharedPreferences preferences;
    private final String username;
    private final String sellerId;
    private final String locationId;
    /**
     * Working copy of the draft. Upload and save callbacks replace it with the version they read
     * back from preferences.
     */
    private JSONObject draft;
    private LinearLayout body, gallery;
    private MallDialog dialog;
    private EditText name, category, price, stock, points, unit, description;
    private Switch active;
    private Button addImages, retryImages, clearPending;
    private TextView error;
    /**
     * building makes persist a no-op while open creates the fields, because each field's text
     * watcher would otherwise write a half-built draft. saving mirrors SAVING for this key and
     * keeps the dialog from being cancelled.
     */
    private boolean building, saving;

    /**
     * The identity fields are read from the draft once, so requireOwner always checks the account
     * and store this editor was opened for.
     */
    private ProductEditor(MallActivity activity, MallRepository repository, Runnable refresh, JSONObject draft, String key) {
        this.activity = activity;
        this.repository = repository;
        this.refresh = refresh;
        this.draft = draft;
        this.key = key;
        this.preferences = activity.getSharedPreferences("product-drafts", Activity.MODE_PRIVATE);
        username = draft.optString("username");
        sellerId = draft.optString("sellerId");
        locationId = draft.optString("locationId");
    }

    /**
     * Checks the session and seller access, then loads the stored draft for this identity, or
     * moves one over from the underscore-joined key, or builds a fresh draft from the product, or
     * from blanks when product is null. It then opens the editor. Each refusal shows an alert and
     * leaves stored drafts untouched.
     */
    public static void show(MallActivity activity, MallRepository repository, JSONObject product, String sellerId,
                     String locationId, Runnable refresh) {
        String username = sessionUser(repository);
        if (username.isEmpty()) {
            Ui.alert(activity, "Sign in required",
                    "Sign in to your assigned Seller account before editing products.");
            return;
        }
        // Every new product for one account and store shares the "new" slot; belongsTo accepts any
        // draft there that is flagged newProduct and has an id.
        String productKey = product == null ? "new" : product.optString("id");
        if (!canEdit(repository, username, sellerId, locationId)) {
            Ui.alert(activity, "Seller access required",
                    "Refresh your account and choose your assigned store before editing products. Your existing drafts are kept.");
            return;
        }
        String key = draftKey(username, sellerId, locationId, productKey);
        SharedPreferences preferences = activity.getSharedPreferences("product-drafts", Activity.MODE_PRIVATE);
        JSONObject draft = read(preferences, key);
        // A draft stored under this key that records a different account, store or product blocks
        // the editor instead of being overwritten.
        if (draft.length() > 0 && !belongsTo(draft, username, sellerId, locationId, productKey)) {
            Ui.alert(activity, "Draft needs review",
                    "This local draft does not match the selected account and store. It has been kept unchanged.");
            return;
        }
        if (draft.length() == 0) {
            // When nothing is stored under the encoded key, a matching draft under the
            // underscore-joined key is copied over with commit. The underscore entry is removed
            // only after that copy succeeds, so a failed write leaves it in place.
            String previous = "draft_" + username + "_" + sellerId + "_" + locationId + "_" + productKey;
            JSONObject legacy = read(preferences, previous);
            if (belongsTo(legacy, username, sellerId, locationId, productKey)) {
                if (!preferences.edit().putString(key, legacy.toString()).commit()) {
                    Ui.alert(activity, "Draft storage unavailable", STORAGE_MESSAGE);
                    return;
                }
                preferences.edit().remove(previous).apply();
                draft = legacy;
            }
        }
        if (draft.length() == 0) {
            // New products get a random "product-" UUID when the draft is created, so a retried
            // save reuses the same id. expectedVersion is 0 for new products and otherwise the
            // product's version, defaulting to 1. savedProductMatches expects the server to report
            // expectedVersion + 1.
            String id = product == null ? "product-" + UUID.randomUUID() : product.optString("id");
            // Price is held as text for the field; amount turns 12345 cents into "123.45".
            draft = Ui.obj("username", username, "sellerId", sellerId, "locationId", locationId, "id", id,
                    "newProduct", product == null, "expectedVersion", product == null ? 0L : product.optLong("version", 1L),
                    "name", product == null ? "" : product.optString("name"),
                    "category", product == null ? "" : product.optString("category"),
                    "price", product == null ? "" : amount(product.optLong("price")),
                    "stock", product == null ? "0" : String.valueOf(product.optInt("stock")),
                    "pointsPerUnit", product == null ? "0" : String.valueOf(product.optLong("pointsPerUnit", 0L)),
                    "unit", product == null ? "item" : product.optString("unit", "item"),
                    "description", product == null ? "" : product.optString("description"),
                    "active", product == null || product.optBoolean("active"),
                    "images", product == null ? new JSONArray() : product.optJSONArray("images"),
                    "pendingUris", new JSONArray());
        }
        // Drafts without pointsPerUnit get "0", so the points field and parsePoints start from a
        // valid value.
        if (!draft.has("pointsPerUnit")) {
            try { draft.put("pointsPerUnit", "0"); } catch (Exception ignored) {}
        }
        new ProductEditor(activity, repository, refresh, draft, key).open();
    }

    /**
     * Reopens the editor recorded as activeEditor, for example after the activity is recreated. It
     * acts only in the seller build, only if the stored draft's account still passes canEdit and
     * the seller's location still matches, and only if this activity is not already showing that
     * editor.
     */
    public static void restore(MallActivity activity, MallRepository repository, Runnable refresh) {
        if (!"seller".equals(BuildConfig.APP_ROLE)) return;
        SharedPreferences preferences = activity.getSharedPreferences("product-drafts", Activity.MODE_PRIVATE);
        String activeKey = preferences.getString("activeEditor", "");
        JSONObject draft = read(preferences, activeKey);
        if (activeKey.isEmpty() || draft.length() == 0 || !canEdit(repository, draft.optString("username"),
                draft.optString("sellerId"), draft.optString("locationId"))) return;
        JSONObject seller = Ui.find(repository.snapshot().optJSONArray("sellers"), draft.optString("sellerId"));
        if (seller.length() == 0 || !draft.optString("locationId").equals(seller.optString("locationId"))) return;
        ProductEditor current = OPEN.get(activeKey);
        // Prevents a second dialog for the same key in the same activity.
        if (current != null && current.activity == activity && current.dialog != null && current.dialog.isShowing()) return;
        new ProductEditor(activity, repository, refresh, draft, activeKey).open();
    }

    /**
     * Hands picked photo URIs to the active editor if it is alive in this activity. Otherwise it
     * appends them to the stored draft, so the next open uploads them. With no editor instance to
     * supply a repository, the access check uses RemoteMallRepository.get.
     */
    public static void receivePicked(MallActivity activity, List<Uri> uris) {
        SharedPreferences preferences = activity.getSharedPreferences("product-drafts", Activity.MODE_PRIVATE);
        ProductEditor current = OPEN.get(preferences.getString("activeEditor", ""));
        if (current != null && current.activity == activity && current.alive()) {
            current.picked(uris);
            return;
        }
        String key = preferences.getString("activeEditor", "");
        JSONObject draft = read(preferences, key);
        if (draft.length() == 0 || !canEdit(RemoteMallRepository.get(activity), draft.optString("username"),
                draft.optString("sellerId"), draft.optString("locationId"))) return;
        appendUris(draft, uris);
        // A failed commit marks the key, so the next open shows the storage message and keeps the
        // dialog non-cancelable.
        if (!preferences.edit().putString(key, draft.toString()).commit()) {
            STORAGE_FAILED.add(key);
            toast(activity, STORAGE_MESSAGE);
        }
    }

    /**
     * Registers this editor as the key's owner and dismisses any previous dialog still showing for
     * that key. If no save is running and the server product already equals the pending save, the
     * draft is marked saveConfirmed and the dialog opens straight into the finishing path.
     */
    private void open() {
        ProductEditor previous = OPEN.put(key, this);
        if (previous != null && previous.dialog != null && previous.dialog.isShowing()) previous.dialog.dismiss();
        saving = SAVING.contains(key);
        if (!saving && savedProductMatches(draft, Ui.find(repository.snapshot().optJSONArray("products"), draft.optString("id")))) {
            try { draft.put("saveConfirmed", true); } catch (Exception ignored) {}
        }
        // Suppresses persist until every field exists; see the building flag.
        building = true;
        body = OpsForm.body(activity);
        Ui.text(body, "Keep product details current. The first photo is the cover shoppers see.", 15,
                Ui.MUTED, false);
        Ui.gap(body, 16);
        editorSection("Product details");
        name = field("Product name", "name", InputType.TYPE_CLASS_TEXT, 100);
        category = field("Category", "category", InputType.TYPE_CLASS_TEXT, 60);
        editorSection("Price and availability");
        price = field("Price (PHP)", "price", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 15);
        stock = field("Available stock", "stock", InputType.TYPE_CLASS_NUMBER, 7);
        if (!draft.has("pointsPerUnit")) { try { draft.put("pointsPerUnit", "0"); } catch (Exception ignored) {} }
        points = field("Points per item", "pointsPerUnit", InputType.TYPE_CLASS_NUMBER, 7);
        points.setContentDescription("Points per item, required whole number from zero to one million");
        Ui.text(body, "Set a whole number from 0 to 1,000,000. Product points are multiplied by the quantity ordered.",
                13, Ui.MUTED, false);
        Ui.gap(body, 12);
        unit = field("Selling unit", "unit", InputType.TYPE_CLASS_TEXT, 40);
        description = field("Product description", "description", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3000);
        description.setMinLines(4);
        description.setGravity(Gravity.TOP);
        active = new Switch(activity);
        active.setText("Available for customers to order");
        Ui.type(active, 15, Ui.INK, true);
        active.setMinHeight(Ui.dp(activity, 56));
        active.setChecked(draft.optBoolean("active", true));
        body.addView(active);
        // Toggling availability commits the draft just like a text change.
        active.setOnCheckedChangeListener((f, checked) -> persist());
        Ui.gap(body, 20);
        Ui.text(body, "Product photos", 20, Ui.INK, true);
        Ui.gap(body, 6);
        Ui.text(body, "Add up to 6 photos. Uploads are saved to your account; they become product photos when you save.",
                14, Ui.MUTED, false);
        gallery = Ui.column(activity);
        body.addView(gallery, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The draft is committed before the picker opens; if that write fails, the picker is not
        // opened.
        addImages = Ui.button(body, "Add photos", false, () -> {
            if (persist()) activity.pickProductImages(this::picked);
        });
        retryImages = Ui.button(body, "Retry pending photo upload", false, () -> {
            // The stored uploadError is cleared first because open resumes uploads only when none
            // is recorded.
            draft.remove("uploadError");
            if (persist()) uploadNext();
        });
        clearPending = Ui.button(body, "Clear pending photo selection", false, () -> {
            // Clearing the pending list also re-enables Save, which renderGallery disables while
            // any URI is pending.
            try { draft.put("pendingUris", new JSONArray()); draft.remove("uploadError"); } catch (Exception ignored) {}
            persist(); renderGallery();
        });
        Ui.button(body, "Discard this product draft", false, () -> {
            // Discarding is refused while an upload for this key is still running.
            if (UPLOADING.contains(key)) {
                OpsForm.error(error, "Wait for the current photo upload to finish before discarding.");
                return;
            }
            new MallDialog.Builder(activity)
                    .setTitle("Discard unsaved changes?")
                    .setMessage("Your saved product stays unchanged. The text and photo selection in this draft will be discarded.")
                    .setNegativeButton("Keep editing", null)
                .setPositiveButton("Discard draft", (prompt, which) -> {
                        // The dialog closes and the list refreshes only if removing the stored
                        // draft was committed.
                        if (removeStoredDraft()) {
                            this.dialog.dismiss();
                            refresh.run();
                        }
                    }).show();
        });
        error = OpsForm.error(body);
        // The buttons are created without listeners; real handlers are attached in the show
        // listener, and each handler dismisses the dialog itself only when its step succeeds.
        dialog = new MallDialog.Builder(activity)
                .setTitle(draft.optBoolean("newProduct") ? "Add product" : "Edit product")
                .setView(body)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton("Keep draft", null)
                .setNeutralButton("Save & add another", null)
                .setPositiveButton("Save product", null).create();
        dialog.setOnShowListener(created -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> save(false));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> save(true));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (closeDraft()) dialog.dismiss();
            });
            // Restores the busy state when a save for this key is still running, for example in a
            // restored editor.
            OpsForm.busy(dialog, body, saving);
            renderGallery();
        });
        dialog.setOnCancelListener(d -> {
            // When the back gesture cancels the dialog but closeDraft refuses, because a save is
            // running or storage failed, the dialog is re-registered and shown again on the next
            // frame. This prevents leaving with an unstored draft.
            if (!closeDraft()) body.post(() -> {
                if (alive()) {
                    OPEN.put(key, this);
                    dialog.show();
                    storageFailed();
                }
            });
        });
        // Ownership is dropped only if this editor still holds it, so a newer editor for the key
        // keeps its entry.
        dialog.setOnDismissListener(d -> { if (OPEN.get(key) == this) OPEN.remove(key); });
        building = false;
        // The first real persist writes every field value and marks this key as activeEditor.
        boolean stored = persist();
        dialog.show();
        // A save already confirmed by the server skips the form and goes straight to clearing the
        // stored draft.
        if (draft.optBoolean("saveConfirmed")) {
            finishSaved(false);
            return;
        }
        // A recorded save error is shown first. If there is none, a pendingSave left with no save
        // running means an earlier submit never reported back. Any upload error is reported after
        // either.
        if (!draft.optString("saveError").isEmpty()) OpsForm.error(error, draft.optString("saveError"));
        else if (!saving && draft.optJSONObject("pendingSave") != null) OpsForm.error(error,
                "A previous save was interrupted. Your draft keeps the same product ID and original version. Retry to check the result; a newer server version will not be overwritten.");
        if (!draft.optString("uploadError").isEmpty()) OpsForm.error(error, draft.optString("uploadError"));
        // Uploads resume on their own only when storage works and no upload error is recorded; a
        // recorded error waits for Retry.
        if (!stored || STORAGE_FAILED.contains(key)) storageFailed();
        else if (draft.optString("uploadError").isEmpty()) uploadNext();
    }

    /**
     * Every text change persists the whole draft, so each keystroke is committed to preferences.
     * The length filter caps input, for example seven characters for stock and points.
     */
    private EditText field(String label, String draftField, int type, int max) {
        EditText edit = Ui.field(body, label, draft.optString(draftField), type);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { persist(); }
            public void afterTextChanged(Editable value) {}
        });
        return edit;
    }

    /**
     * Adds a divider and a section heading that is marked as an accessibility heading on API 28
     * and later.
     */
    private void editorSection(String title) {
        Ui.divider(body);
        TextView heading = Ui.text(body, title, 19, Ui.STRONG, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        Ui.gap(body, 14);
    }

    /**
     * Copies every field into the draft and commits both the draft and the activeEditor pointer in
     * one write. It returns true without writing while building, since fields may still be null.
     * On success it clears the key's storage failure and makes the dialog cancelable only when no
     * save is running. Any exception counts as a storage failure.
     */
    private boolean persist() {
        if (building) return true;
        try {
            draft.put("name", Ui.val(name)).put("category", Ui.val(category)).put("price", Ui.val(price))
                    .put("stock", Ui.val(stock)).put("pointsPerUnit", Ui.val(points))
                    .put("unit", Ui.val(unit)).put("description", Ui.val(description)).put("active", active.isChecked());
            if (!preferences.edit().putString(key, draft.toString()).putString("activeEditor", key).commit()) {
                storageFailed();
                return false;
            }
            STORAGE_FAILED.remove(key);
            if (dialog != null) dialog.setCancelable(!saving);
            return true;
        } catch (Exception exception) {
            storageFailed();
            return false;
        }
    }

    /**
     * The activity is usable only if it is neither destroyed nor finishing; callers skip UI
     * updates otherwise.
     */
    private boolean alive() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * With a visible form, the message is shown inline and the dialog is made non-cancelable.
     * Otherwise a toast is used, because the form may be gone.
     */
    private void storageFailed() {
        STORAGE_FAILED.add(key);
        if (alive() && error != null) {
            OpsForm.error(error, STORAGE_MESSAGE);
            if (dialog != null) dialog.setCancelable(false);
        } else toast(activity, STORAGE_MESSAGE);
    }

    private static void toast(MallActivity activity, String message) {
        // Uses the application context so the toast does not depend on the activity still being
        // alive.
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns whether the dialog may close. Closing is refused while saving. A confirmed save
     * closes through finishSaved, which deletes the draft. Otherwise the draft is committed and
     * activeEditor is cleared only if it points at this key, so restore will not reopen it while
     * show can still reload the draft.
     */
    private boolean closeDraft() {
        if (saving) return false;
        if (draft.optBoolean("saveConfirmed")) return finishSaved(false);
        if (!persist()) return false;
        // If clearing activeEditor fails, persist rewrites the draft and the pointer, and the
        // storage failure refuses the close.
        if (key.equals(preferences.getString("activeEditor", "")) && !preferences.edit().remove("activeEditor").commit()) {
            persist(); storageFailed(); return false;
        }
        if (OPEN.get(key) == this) OPEN.remove(key);
        return true;
    }

    /**
     * Removes the draft, and the activeEditor pointer when it names this key, in one commit. If
     * the commit fails, both are written back with apply and the failure is reported, so the
     * caller keeps its dialog open.
     */
    private boolean removeStoredDraft() {
        boolean isActiveEditor = key.equals(preferences.getString("activeEditor", ""));
        SharedPreferences.Editor change = preferences.edit().remove(key);
        if (isActiveEditor) change.remove("activeEditor");
        if (!change.commit()) {
            SharedPreferences.Editor restore = preferences.edit().putString(key, draft.toString());
            if (isActiveEditor) restore.putString("activeEditor", key);
            restore.apply();
            storageFailed();
            return false;
        }
        STORAGE_FAILED.remove(key);
        return true;
    }

    /**
     * Empty lists and lost seller access are ignored. If a newer editor owns the key, the URIs are
     * forwarded to it. If this activity is gone, they go through receivePicked into storage.
     * Uploading starts only after the new pending list is stored.
     */
    private void picked(List<Uri> uris) {
        if (uris == null || uris.isEmpty() || !requireOwner()) return;
        ProductEditor owner = OPEN.get(key);
        if (owner != null && owner != this) {
            owner.picked(uris);
            return;
        }
        if (!alive()) {
            receivePicked(activity, uris);
            return;
        }
        appendUris(draft, uris);
        boolean stored = persist();
        renderGallery();
        if (stored) uploadNext();
    }

    /**
     * Keeps only content-scheme URIs, skips any already pending or repeated within the new list,
     * and stops once pending plus uploaded photos reach six. Example: with 4 uploaded and 1
     * pending, picking 3 URIs adds only the first usable one, for a total of 6.
     */
    private static void appendUris(JSONObject draft, List<Uri> uris) {
        JSONArray array = draft.optJSONArray("pendingUris");
        if (array == null) array = new JSONArray();
        JSONArray uploaded = draft.optJSONArray("images");
        int count = uploaded == null ? 0 : uploaded.length();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < array.length(); index++) seen.add(array.optString(index));
        for (Uri uri : uris) {
            if (array.length() + count >= 6) break;
            if (uri != null && "content".equals(uri.getScheme()) && seen.add(uri.toString())) {
                array.put(uri.toString());
            }
        }
        try { draft.put("pendingUris", array); } catch (Exception ignored) {}
    }

    /**
     * Uploads the first pending URI. It does nothing when seller access is lost, an upload or save
     * is running for the key, the save is already confirmed, or the draft cannot be stored. With
     * nothing pending it only re-renders.
     */
    private void uploadNext() {
        if (!requireOwner() || UPLOADING.contains(key) || SAVING.contains(key) || draft.optBoolean("saveConfirmed")
                || !persist()) return;
        JSONArray array = draft.optJSONArray("pendingUris");
        if (array == null || array.length() == 0) {
            renderGallery();
            return;
        }
        String uri = array.optString(0);
        UPLOADING.add(key);
        renderGallery();
        try {
            // The callback reads the draft back from preferences rather than using this.draft,
            // since persist keeps preferences current and the editor may have been replaced. An
            // empty read means the draft was discarded, so the upload chain stops.
            activity.uploadProductImage(Uri.parse(uri), image -> {
                JSONObject current = read(preferences, key);
                if (current.length() == 0) {
                    UPLOADING.remove(key);
                    return;
                }
                JSONArray images = current.optJSONArray("images");
                if (images == null) images = new JSONArray();
                // A photo without an id is treated as a failed upload, since save sends only image
                // ids.
                if (image.optString("id").isEmpty()) {
                    uploadFailed("The server did not return a photo ID. Try uploading again.");
                    return;
                }
                // Past six photos the result is not added, but its URI is still removed from the
                // pending list below.
                if (images.length() < 6) images.put(image);
                JSONArray pending = current.optJSONArray("pendingUris");
                JSONArray remaining = new JSONArray();
                boolean removed = false;
                // Removes only the first entry equal to the uploaded URI and keeps the rest in
                // order.
                if (pending != null) for (int index = 0; index < pending.length(); index++) {
                    String value = pending.optString(index);
                    if (!removed && uri.equals(value)) {
                        removed = true;
                    } else {
                        remaining.put(value);
                    }
                }
                try { current.put("images", images).put("pendingUris", remaining); current.remove("uploadError"); }
                catch (Exception ignored) {}
                boolean stored = preferences.edit().putString(key, current.toString()).commit();
                UPLOADING.remove(key);
                // The updated draft goes to whichever editor now owns the key. After a successful
                // write that editor starts the next pending URI, so photos upload one after
                // another. With no owner, the chain pauses until the editor opens again.
                ProductEditor owner = OPEN.get(key);
                if (owner != null) {
                    owner.draft = current;
                    owner.renderGallery();
                    if (stored) {
                        STORAGE_FAILED.remove(key);
                        owner.uploadNext();
                    } else owner.storageFailed();
                }
                else if (!stored) {
                    STORAGE_FAILED.add(key);
                    toast(activity, STORAGE_MESSAGE);
                }
            }, this::uploadFailed);
        } catch (Exception exception) {
            uploadFailed(exception.getMessage());
        }
    }

    /**
     * Clears the in-flight flag and records the message as uploadError in the stored draft, so
     * open will not retry on its own. A null message becomes a generic retry hint. The owning
     * editor, if alive, takes the stored draft and shows the error.
     */
    private void uploadFailed(String message) {
        UPLOADING.remove(key);
        ProductEditor owner = OPEN.get(key);
        String visible = message == null ? "Photo upload failed. Retry or clear the pending selection."
                : message;
        JSONObject current = read(preferences, key);
        if (current.length() > 0) {
            try { current.put("uploadError", visible); } catch (Exception ignored) {}
            if (!preferences.edit().putString(key, current.toString()).commit()) {
                STORAGE_FAILED.add(key);
                toast(activity, STORAGE_MESSAGE);
            }
        }
        if (owner != null && owner.alive()) {
            if (current.length() > 0) owner.draft = current;
            owner.renderGallery();
            OpsForm.error(owner.error, visible);
        }
    }

    /**
     * Rebuilds the whole gallery from the draft on each call. Reordering and removal are disabled
     * while uploading, saving or after a confirmed save. Add photos stays enabled only while
     * uploaded plus pending photos are under six. Both save buttons stay disabled while any URI is
     * pending.
     */
    private void renderGallery() {
        if (gallery == null || activity.isDestroyed()) return;
        gallery.removeAllViews();
        JSONArray images = draft.optJSONArray("images");
        if (images == null) images = new JSONArray();
        boolean uploading = UPLOADING.contains(key);
        boolean confirmed = draft.optBoolean("saveConfirmed");
        JSONArray pending = draft.optJSONArray("pendingUris");
        int pendingCount = pending == null ? 0 : pending.length();
        Ui.gap(gallery, 12);
        Ui.text(gallery, images.length() + " of 6 photos" + (uploading ? " · Uploading…" : ""),
                15, Ui.STRONG, true);
        for (int index = 0; index < images.length(); index++) {
            JSONObject image = images.optJSONObject(index);
            if (image == null) continue;
            LinearLayout card = Ui.card(gallery);
            Ui.text(card, index == 0 ? "Cover photo" : "Photo " + (index + 1), 15, Ui.INK, true);
            Ui.gap(card, 8);
            ImageView preview = Ui.productImage(activity, 128, 240, 1.4f);
            // One-based position used in the labels, so index 0 reads as photo 1.
            final int positionNumber = index + 1;
            preview.setContentDescription(index == 0 ? "Product cover photo" : "Product photo " + positionNumber);
            card.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            ProductImages.bindUrl(preview, image.optString("url"), repository);
            Ui.gap(card, 12);
            LinearLayout actions = Ui.actionRow(activity);
            card.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            final int position = index;
            Button cover = galleryButton(actions, "Make cover", () -> move(position, 0),
                    index > 0 && !uploading && !saving && !confirmed);
            cover.setContentDescription("Use photo " + positionNumber + " as the product cover");
            galleryButton(actions, "Move earlier", () -> move(position, position - 1),
                    index > 0 && !uploading && !saving && !confirmed).setContentDescription("Move photo " + positionNumber + " earlier");
            Ui.gap(card, 8);
            galleryButton(card, "Remove", () -> remove(position), !uploading && !saving && !confirmed)
                    .setContentDescription("Remove photo " + positionNumber + " from this product draft");
        }
        addImages.setEnabled(!uploading && !saving && !confirmed && images.length() + pendingCount < 6);
        retryImages.setVisibility(pendingCount > 0 && !uploading ? View.VISIBLE : View.GONE);
        clearPending.setVisibility(pendingCount > 0 && !uploading ? View.VISIBLE : View.GONE);
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            // The positive button stays usable after a confirmed save, relabelled "Clear saved
            // draft", because save routes it to finishSaved to retry clearing storage. Save & add
            // another is disabled in that state.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!uploading && !saving && pendingCount == 0);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!uploading && !saving && !confirmed && pendingCount == 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(confirmed ? "Clear saved draft" : "Save product");
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(confirmed ? "Close" : "Keep draft");
            // After a confirmed save the form is locked, so edits cannot diverge from what the
            // server stored.
            if (confirmed) OpsForm.enabled(body, false);
            if (STORAGE_FAILED.contains(key)) dialog.setCancelable(false);
        }
    }

    private Button galleryButton(LinearLayout row, String label, Runnable action, boolean enabled) {
        Button button = new Button(activity);
        button.setText(label);
        Ui.styleButton(button, false);
        row.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        button.setEnabled(enabled);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Removes the entry at from and inserts it at to. Example: Make cover on position 2 of [a,b,c]
     * gives [c,a,b]; Move earlier on position 2 gives [a,c,b]. A negative target is ignored.
     */
    private void move(int from, int to) {
        JSONArray array = draft.optJSONArray("images");
        if (array == null || to < 0) return;
        List<JSONObject> files = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) files.add(array.optJSONObject(i));
        files.add(to, files.remove(from));
        putImages(new JSONArray(files));
    }

    /**
     * Builds a new array without the entry at position and keeps the order of the rest.
     */
    private void remove(int position) {
        JSONArray current = draft.optJSONArray("images");
        JSONArray next = new JSONArray();
        if (current == null) return;
        for (int index = 0; index < current.length(); index++) {
            if (index != position) next.put(current.opt(index));
        }
        putImages(next);
    }

    /**
     * Each image change is committed and the gallery redrawn at once.
     */
    private void putImages(JSONArray images) {
        try { draft.put("images", images); } catch (Exception ignored) {}
        persist();
        renderGallery();
    }

    /**
     * Validates the form, builds a pendingSave snapshot and commits it before submitting. That
     * lets an interrupted or failed save later be compared with the server product. Validation
     * failures are thrown as IllegalArgumentException and shown by the catch below. A confirmed
     * draft only finishes clearing and is never submitted again.
     */
    private void save(boolean addNext) {
        if (SAVING.contains(key) || UPLOADING.contains(key) || !requireOwner()) return;
        if (draft.optBoolean("saveConfirmed")) {
            finishSaved(addNext);
            return;
        }
        if (!persist()) return;
        try {
            JSONArray pending = draft.optJSONArray("pendingUris");
            if (pending != null && pending.length() > 0) {
                throw new IllegalArgumentException("Finish or clear the pending photo uploads before saving.");
            }
            if (Ui.val(name).isEmpty() || Ui.val(category).isEmpty() || Ui.val(unit).isEmpty()) {
                throw new IllegalArgumentException("Enter a product name, category, and selling unit.");
            }
            // Price in cents must be from 1 to 100,000,000 cents, that is PHP 1,000,000.
            long cents = Ui.cents(Ui.val(price));
            if (cents <= 0 || cents > 100_000_000L) {
                throw new IllegalArgumentException("Price must be above zero and at most PHP 1,000,000.");
            }
            int stockValue;
            try {
                stockValue = Integer.parseInt(Ui.val(stock));
            } catch (Exception exception) {
                throw new IllegalArgumentException("Enter a whole-number stock quantity.");
            }
            if (stockValue < 0 || stockValue > 1_000_000) {
                throw new IllegalArgumentException("Stock must be between 0 and 1,000,000.");
            }
            int pointsValue;
            try {
                // Points errors are also attached to the points field and focus moves there,
                // before the general error is shown.
                pointsValue = parsePoints(Ui.val(points));
                points.setError(null);
            } catch (IllegalArgumentException exception) {
                points.setError(exception.getMessage());
                points.requestFocus();
                throw exception;
            }
            // Only image ids are sent, in display order. getJSONObject throws on a malformed
            // entry, which ends in the error message.
            JSONArray images = new JSONArray();
            JSONArray uploaded = draft.optJSONArray("images");
            if (uploaded != null) for (int index = 0; index < uploaded.length(); index++) {
                images.put(uploaded.getJSONObject(index).getString("id"));
            }
            JSONObject pendingSave = Ui.obj("id", draft.optString("id"), "sellerId", sellerId, "locationId", locationId,
                    "name", Ui.val(name), "category", Ui.val(category), "price", cents,
                    "stock", stockValue, "pointsPerUnit", pointsValue, "unit", Ui.val(unit), "description", Ui.val(description),
                    "active", active.isChecked(), "images", images);
            // expectedVersion is sent only for existing products, whose stored value is above
            // zero.
            if (draft.optLong("expectedVersion") > 0) pendingSave.put("expectedVersion", draft.optLong("expectedVersion"));
            draft.put("pendingSave", pendingSave);
            draft.remove("saveError");
            if (!persist()) return;
            error.setText("");
            // SAVING is set before submitting, so a replacement editor opened meanwhile starts
            // busy and will not submit twice.
            saving = true;
            SAVING.add(key);
            OpsForm.busy(dialog, body, true);
            activity.submitCommand("saveProduct", pendingSave, snapshot -> saveSucceeded(addNext), this::saveFailed);
        } catch (Exception exception) {
            // Once the key is marked saving, an exception goes through saveFailed so the flags are
            // reset; earlier errors are shown inline only.
            if (SAVING.contains(key)) saveFailed(exception.getMessage());
            else OpsForm.error(error, exception.getMessage());
        }
    }

    /**
     * Clears the saving flags and marks the stored draft as confirmed, dropping pendingSave and
     * saveError. An editor that owns the key finishes through finishSaved. Otherwise the confirmed
     * draft is written and then deleted here, and a toast reports the result.
     */
    private void saveSucceeded(boolean addNext) {
        SAVING.remove(key);
        saving = false;
        JSONObject current = read(preferences, key);
        // Falls back to the in-memory draft when nothing is stored under the key.
        if (current.length() == 0) current = draft;
        try {
            current.put("saveConfirmed", true);
            current.remove("pendingSave");
            current.remove("saveError");
        } catch (Exception ignored) {}
        ProductEditor owner = OPEN.get(key);
        if (owner != null) {
            owner.draft = current;
            owner.saving = false;
            owner.finishSaved(addNext);
        } else {
            draft = current;
            if (preferences.edit().putString(key, draft.toString()).commit() && removeStoredDraft()) {
                toast(activity, "Product saved.");
            } else {
                STORAGE_FAILED.add(key);
                toast(activity, "Product saved on the server. This device could not clear the saved draft; reopen Products to finish.");
            }
        }
    }

    /**
     * Writes the confirmed draft and then deletes it. If either step fails, the key stays stored
     * as confirmed, so a later open or Clear saved draft retries the deletion without
     * resubmitting. On success it closes the dialog, refreshes, and for "add another" opens a
     * blank editor for the same store.
     */
    private boolean finishSaved(boolean addNext) {
        saving = false;
        if (!preferences.edit().putString(key, draft.toString()).commit() || !removeStoredDraft()) {
            STORAGE_FAILED.add(key);
            if (alive()) {
                OpsForm.busy(dialog, body, false);
                renderGallery();
                OpsForm.error(error, "Product saved on the server. This device could not clear the saved draft. Retry Clear saved draft; the product will not be submitted again.");
            } else toast(activity, "Product saved on the server. This device could not clear the saved draft; reopen Products to finish.");
            return false;
        }
        if (OPEN.get(key) == this) OPEN.remove(key);
        if (alive()) {
            dialog.dismiss();
            refresh.run();
            toast(activity, "Product saved.");
            if (addNext) show(activity, repository, null, sellerId, locationId, refresh);
        }
        return true;
    }

    /**
     * If the repository snapshot already holds a product equal to the pending save, the save is
     * treated as succeeded. Otherwise saveError is recorded and pendingSave is kept, so a later
     * open can show the interrupted-save notice or confirm the result.
     */
    private void saveFailed(String message) {
        JSONObject current = read(preferences, key);
        if (current.length() == 0) current = draft;
        JSONObject confirmedProduct = Ui.find(repository.snapshot().optJSONArray("products"),
                current.optString("id"));
        if (savedProductMatches(current, confirmedProduct)) {
            saveSucceeded(false);
            return;
        }
        SAVING.remove(key);
        saving = false;
        String retryMessage = (message == null ? "Unable to confirm the save." : message)
                + " Your product draft is kept. Use Keep draft, then Check previous save if the result is unconfirmed.";
        try { current.put("saveError", retryMessage); } catch (Exception ignored) {}
        boolean stored = preferences.edit().putString(key, current.toString()).commit();
        ProductEditor owner = OPEN.get(key);
        if (owner != null) {
            owner.draft = current;
            owner.saving = false;
            // UI updates happen only for a live owner that still has seller access; requireOwner
            // closes the dialog otherwise.
            if (owner.alive() && owner.requireOwner()) {
                OpsForm.busy(owner.dialog, owner.body, false);
                owner.renderGallery();
                OpsForm.error(owner.error, retryMessage);
                if (!stored) owner.storageFailed();
            }
        } else {
            if (!stored) STORAGE_FAILED.add(key);
            toast(activity, stored ? "Product save needs attention. Your draft is kept; reopen Products."
                    : STORAGE_MESSAGE);
        }
    }

    // True when the server product is exactly the result of the draft's pending save.
    static boolean savedProductMatches(JSONObject draft, JSONObject product) {
        // Requires a pendingSave, the same product id, and a server version exactly one above
        // expectedVersion. Editing version 4 needs version 5; a new product with expectedVersion 0
        // needs version 1. Text fields must match both the server product and the current draft,
        // so a draft edited after submitting does not count as saved.
        JSONObject pending = draft.optJSONObject("pendingSave");
        if (pending == null || product == null || product.length() == 0
                || !draft.optString("id").equals(product.optString("id"))
                || product.optLong("version") != draft.optLong("expectedVersion") + 1) {
            return false;
        }
        for (String field : new String[]{"sellerId", "locationId", "name", "category", "unit", "description"}) {
            if (!pending.optString(field).equals(product.optString(field))
                    || !pending.optString(field).equals(draft.optString(field))) return false;
        }
        if (pending.optLong("price") != product.optLong("price")
                || pending.optLong("stock") != product.optLong("stock")
                || pending.optLong("pointsPerUnit", 0L) != product.optLong("pointsPerUnit", 0L)
                || pending.optBoolean("active") != product.optBoolean("active")
                || pending.optBoolean("active") != draft.optBoolean("active")) return false;
        // The draft's text fields must parse to the same numbers that were sent; any parse error
        // counts as a mismatch.
        try {
            if (pending.optLong("price") != Ui.cents(draft.optString("price"))
                    || pending.optLong("stock") != Long.parseLong(draft.optString("stock"))
                    || pending.optLong("pointsPerUnit", 0L) != parsePoints(draft.optString("pointsPerUnit", "0")))
                return false;
        } catch (Exception exception) { return false; }
        JSONArray pendingImages = pending.optJSONArray("images");
        JSONArray confirmedImages = product.optJSONArray("images");
        JSONArray draftImages = draft.optJSONArray("images");
        JSONArray pendingUris = draft.optJSONArray("pendingUris");
        // Photos still pending mean the draft changed after the save.
        if (pendingUris != null && pendingUris.length() > 0) return false;
        int count = pendingImages == null ? 0 : pendingImages.length();
        // All three image lists must have the same length and the same ids in the same order.
        if (count != (confirmedImages == null ? 0 : confirmedImages.length())
                || count != (draftImages == null ? 0 : draftImages.length())) return false;
        for (int index = 0; index < count; index++) {
            if (confirmedImages.optJSONObject(index) == null || draftImages.optJSONObject(index) == null
                    || !pendingImages.optString(index).equals(confirmedImages.optJSONObject(index).optString("id"))
                    || !pendingImages.optString(index).equals(draftImages.optJSONObject(index).optString("id")))
                return false;
        }
        return true;
    }

    /**
     * Empty when there is no session; show then asks the user to sign in.
     */
    private static String sessionUser(MallRepository repository) {
        JSONObject session = repository.snapshot().optJSONObject("session");
        return session == null ? "" : session.optString("username");
    }

    /**
     * Rechecks seller access for this editor's fixed identity. When access is lost and the
     * activity is alive, it stores the fields if they exist, closes the dialog, refreshes and
     * alerts. It always returns false in that case, so callers stop.
     */
    private boolean requireOwner() {
        if (canEdit(repository, username, sellerId, locationId)) return true;
        if (alive()) {
            if (!building && name != null) persist();
            if (dialog != null) dialog.dismiss();
            refresh.run();
            Ui.alert(activity, "Sign in to your Seller account",
                    "Your product draft is kept for its original account and store. Sign in again and confirm your assignment before continuing.");
        }
        return false;
    }

    /**
     * The prefix is followed by each part as unpadded URL-safe Base64, joined with '.'. For
     * example "ab" becomes "YWI". That alphabet has no '.', so ids containing dots or underscores
     * cannot make two identities share a key.
     */
    static String draftKey(String userId, String sellerId, String locationId, String productId) {
        StringBuilder key = new StringBuilder("draft_v2");
        for (String part : new String[]{userId, sellerId, locationId, productId}) {
            key.append('.').append(Base64.encodeToString(part.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        return key.toString();
    }

    /**
     * For the "new" slot, any draft flagged newProduct with an id matches. For an existing
     * product, the ids must be equal. Null or empty drafts never match.
     */
    static boolean belongsTo(JSONObject draft, String userId, String sellerId, String locationId, String productId) {
        return draft != null && draft.length() > 0
                && userId.equals(draft.optString("username"))
                && sellerId.equals(draft.optString("sellerId"))
                && locationId.equals(draft.optString("locationId"))
                && ("new".equals(productId) ? draft.optBoolean("newProduct") && !draft.optString("id").isEmpty()
                : productId.equals(draft.optString("id")));
    }

    /**
     * The session user must equal the given username. With a RemoteMallRepository, the account
     * must also be approved and assigned to this seller. The seller must exist, sit at the given
     * location and not be marked inactive; a missing active flag counts as active.
     */
    private static boolean canEdit(MallRepository repository, String username, String sellerId, String locationId) {
        JSONObject snapshot = repository.snapshot();
        JSONObject user = snapshot.optJSONObject("session");
        if (username.isEmpty() || user == null || !username.equals(user.optString("username"))) return false;
        if (repository instanceof RemoteMallRepository
                && (!"approved".equals(user.optString("accessStatus"))
                || !sellerId.equals(user.optString("sellerId")))) return false;
        JSONObject seller = Ui.find(snapshot.optJSONArray("sellers"), sellerId);
        return seller.length() > 0 && locationId.equals(seller.optString("locationId"))
                && seller.optBoolean("active", true);
    }

    /**
     * A missing or malformed entry yields an empty object, which callers treat as no draft.
     */
    private static JSONObject read(SharedPreferences preferences, String key) {
        try { return new JSONObject(preferences.getString(key, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    /**
     * One to seven digits are required, so parseInt cannot overflow, and signs, decimals and empty
     * text are rejected. "1000001" passes the pattern but fails the range check.
     */
    static int parsePoints(String value) {
        if (value == null || !value.matches("[0-9]{1,7}")) {
            throw new IllegalArgumentException("Enter a whole-number points value from 0 to 1,000,000.");
        }
        int points = Integer.parseInt(value);
        if (points > 1_000_000) {
            throw new IllegalArgumentException("Points per item must be between 0 and 1,000,000.");
        }
        return points;
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale.
     */
    private static String amount(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

}
