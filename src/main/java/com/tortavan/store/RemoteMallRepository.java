/*
 * Runs every business command of the app against an HTTPS JSON service, keeps the signed-in
 * session, and caches the latest workspace snapshot for the screens. Commands in RECEIPTED first
 * write a local recovery record holding a request id, then send that id with the command. The
 * record is cleared only once the server confirms the save or clearly rejects it, so a save whose
 * outcome is unknown blocks other changes until refresh, a retry of the same command, or
 * recoverPending resolves it through a receipt lookup. Credentials, the cached snapshot, the
 * recovery scope key and the user notices are shared state, updated under sessionLock. Network
 * methods refuse to run on the main thread.
 */
package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteMallRepository implements MallRepository {
  /**
   * Created lazily by get and then reused for the whole process.
   */
  private static RemoteMallRepository instance;
  /**
   * Seven days in milliseconds (7 × 24 × 3600 × 1000); a recovery record older than this can no
   * longer be resent, only resolved.
   */
  private static final long RETRY_AGE_MS = 604800000L;
  /**
   * Only these commands get a recovery record and a request id, and readPending rejects any stored
   * record whose command is not in this set.
   */
  private static final Set<String> RECEIPTED = new HashSet<>(Arrays.asList("addCart","checkout","cancelOrder","advanceSeller","advanceOrder","remitRider","remitCenter","paySeller","saveShipping","submitPayment","approvePayment","fulfillCompanyOrder","saveProduct","saveFees","assignSeller","assignRider","configureLocation","configureCenter","configureSeller","configureRider","saveReferralPlan","payReferralCommission"));
  private final String role;
  private final String base;
  private final AuthVault vault;
  /**
   * Holds at most one recovery record per account scope, stored as a JSON string under the
   * pendingScope key.
   */
  private final SharedPreferences pendingStore;
  /**
   * Single-thread executor, so tasks submitted to it run one at a time in submission order.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Read by busy(); nothing in this class changes it.
   */
  final AtomicBoolean mutationBusy = new AtomicBoolean();
  /**
   * Guards the group of credentials, cached, pendingScope and notices, so snapshot() never mixes
   * state from two different sessions.
   */
  private final Object sessionLock = new Object();
  /**
   * Keys used here are token, expiresAt (epoch seconds), role, endpoint and username.
   */
  private volatile JSONObject credentials;
  /**
   * Starts as a well-formed empty workspace, so snapshot() returns every collection before the
   * first sync.
   */
  private volatile JSONObject cached = emptySnapshot();
  private volatile String lastError = "";
  /**
   * An empty pendingScope means no usable signed-in account, or its fingerprint failed;
   * readPending then returns null and preparePending refuses to send.
   */
  private volatile String sessionNotice = "", recoveryNotice = "", pendingScope = "";
  private volatile long lastSync;
  /**
   * Incremented on each accepted snapshot, letting callers tell a newer sync from an older one.
   */
  private volatile long syncRevision;
  private volatile boolean loading, requiresSignIn;

  /**
   * Synchronized so concurrent first calls still build a single instance; the application context
   * keeps the long-lived object from holding an activity.
   */
  public static synchronized RemoteMallRepository get(Context context) {
    if (instance == null) {
      instance = new RemoteMallRepository(context.getApplicationContext(),
        BuildConfig.API_BASE_URL, BuildConfig.APP_ROLE);
    }
    return instance;
  }

  /**
   * Loads stored credentials and keeps them only if they were saved for this role and this service
   * address.
   */
  RemoteMallRepository(Context c, String baseUrl, String role) {
    base = baseUrl.replaceAll("/+$", "");
    this.role = role;
    vault = new AuthVault(c);
    pendingStore = c.getSharedPreferences("irich-live-pending-v1", Context.MODE_PRIVATE);
    credentials = vault.read();
    String stored = credentials.optString("endpoint");
    // Credentials saved without an endpoint are kept only when the address is HTTPS and equals the
    // build default; acceptSnapshot later writes the endpoint back.
    boolean legacyMigration = stored.isEmpty() && base.startsWith("https://") &&
      base.equals(BuildConfig.API_BASE_URL);
    if (!role.equals(credentials.optString("role")) ||
        (!base.equals(stored) && !legacyMigration)) {
      credentials = new JSONObject();
    }
    // Expiry is checked before the scope is computed, so an already expired token leaves
    // pendingScope empty.
    expireSession();
    updatePendingScope();
  }
  public String baseUrl() { return base; }
  /**
   * Each call re-checks expiry, so a token that ran out since the last call is dropped here.
   */
  public boolean hasSession() { expireSession(); return !credentials.optString("token").isEmpty(); }
  public String token() { return hasSession() ? credentials.optString("token") : ""; }
  public boolean busy() { return mutationBusy.get(); }
  public boolean loading() { return loading; }
  public void setLoading(boolean value) { loading = value; }
  public String error() { return lastError; }

  /**
   * Returns a copy of the cached workspace with status fields added, so callers can never change
   * the cache.
   */
  @Override public JSONObject snapshot() {
    synchronized (sessionLock) {
      expireSession();
      JSONObject s = copy(cached);
      try {
        try {
          s.put("demoOnly", false)
           .put("appRole", role)
           .put("loading", loading)
           .put("connectionError", lastError)
           .put("lastSyncedAt", lastSync)
           .put("syncRevision", syncRevision)
           .put("requiresSignIn", requiresSignIn)
           .put("sessionNotice", sessionNotice)
           .put("recoveryNotice", recoveryNotice);
          // An unreadable recovery record throws here; its message then replaces recoveryNotice
          // and the pending summary is left out.
          JSONObject p = readPending();
          if (p != null) s.put("pendingRequest", Ui.obj(
            "requestId", p.optString("requestId"), "command", p.optString("command"),
            "createdAt", p.optLong("createdAt"), "canRetry", retryAllowed(p)));
        } catch (ApiException invalidRecord) { s.put("recoveryNotice", invalidRecord.getMessage()); }
      } catch (Exception ignored) {}
      return s;
    }
  }

  /**
   * Signed-out users fetch the public "shopping" view; after the snapshot is accepted, any
   * unconfirmed save is checked against its receipt.
   */
  public void refresh() {
    requireWorker(); loading = true;
    try {
      JSONObject root = request("GET", "snapshot?role=" + (hasSession() ? role : "shopping"),
        null, "application/json", hasSession());
      acceptSnapshot(root.getJSONObject("result"));
      lastError = "";
      JSONObject pending = readPending();
      if (pending != null && hasSession()) {
        try {
          JSONObject receipt = lookup(pending);
          // Only a final receipt status closes the record; an unfinished status leaves it in place
          // for a later check.
          if (terminal(receipt)) finishRecovery(pending, receipt);
        } catch (ApiException e) {
          // A sign-in failure still propagates; any other lookup failure becomes a notice so the
          // freshly loaded records stay visible.
          if (e.authenticationRequired) throw e;
          recoveryNotice = "Your latest records loaded. A previous save still needs checking before another change.";
        }
      }
    } catch (Exception e) { lastError = message(e); throw runtime(e); }
    finally { loading = false; }
  }

  /**
   * Runs one command. Receipted commands reuse or create a recovery record, then check or resend
   * it. The reply must carry a result, a valid business confirmation and the matching request id;
   * login and register must also return a token for the same username. A new snapshot is then
   * applied and the record cleared.
   */
  @Override public JSONObject execute(String command, JSONObject args) {
    requireWorker();
    if ("resetDemo".equals(command)) {
      throw new IllegalArgumentException("Live business records cannot be reset from the app.");
    }
    // Both commands go through the same resolve-or-cancel path.
    if ("recoverPending".equals(command) || "cancelPendingRequest".equals(command)) return recoverPending();
    if ("logout".equals(command)) return logout();
    boolean auth = "login".equals(command) || "register".equals(command);
    // Only login and register may run without a live session.
    if (!auth) requireSession();
    boolean receipted = RECEIPTED.contains(command);
    boolean hadPending = false;
    JSONObject pending = null;
    try {
      JSONObject commandArgs = args == null ? new JSONObject() : args;
      JSONObject envelope = Ui.obj("command", command, "role", role, "args", commandArgs);
      if (receipted) {
        // Read before preparePending, because preparePending returns the existing record when the
        // same command and arguments are retried, and this flag tells that retry apart from a
        // first attempt.
        hadPending = readPending() != null;
        pending = preparePending(command, commandArgs);
        // On a retry the server is asked first. A final receipt is applied instead of sending
        // again, and a non-completed outcome becomes a 409 request_cancelled. An unfinished
        // receipt falls through and resends under the same request id.
        if (hadPending) {
          JSONObject receipt = lookup(pending);
          if (terminal(receipt)) {
            JSONObject finished = finishRecovery(pending, receipt);
            if (!"completed".equals(finished.optString("recoveryStatus"))) {
              throw new ApiException(409, "request_cancelled", finished.optString("recoveryMessage"));
            }
            return finished;
          }
        }
        // The server echoes this id back; it is compared with the reply below, and a "replayed"
        // reply marks an earlier save that was confirmed.
        envelope.put("requestId", pending.getString("requestId"));
      }
      JSONObject root = request("POST", "command", envelope.toString().getBytes(StandardCharsets.UTF_8),
        "application/json", !auth);
      JSONObject result = root.optJSONObject("result");
      // The request reached the server, so a missing result is reported as an unknown outcome, not
      // as a failure.
      if (result == null) {
        throw new ApiException(0, "result_missing",
          "The server response did not include a confirmed result. Check the previous save before trying again.", true, false);
      }
      if (receipted) {
        validateBusinessResult(command, result);
        if (!pending.optString("requestId").equals(root.optString("requestId"))) {
          throw new ApiException(0, "request_receipt_mismatch",
            "The server did not confirm this request reference. Check the previous save before trying again.", true, false);
        }
      }
      String sessionWarning = "";
      if (auth) {
        JSONObject snapshot = root.optJSONObject("snapshot");
        validateSnapshot(snapshot);
        JSONObject session = snapshot == null ? null : snapshot.optJSONObject("session");
        // Requires a token, an expiry still in the future (epoch seconds) and a session whose
        // username equals the typed one trimmed and lowercased, e.g. " Alice " must come back as
        // "alice".
        if (root.optString("token").isEmpty() || root.optLong("expiresAt") <= System.currentTimeMillis() / 1000L ||
            session == null ||
            !commandArgs.optString("username").trim().toLowerCase(Locale.ROOT).equals(session.optString("username"))) {
          throw new ApiException(0, "auth_response_invalid",
            "The account response was incomplete. Try signing in with your username to check the result.", true, false);
        }
        JSONObject next = Ui.obj("token", root.getString("token"),
          "expiresAt", root.getLong("expiresAt"), "role", role,
          "endpoint", base, "username", session.getString("username"));
        // The old vault entry is cleared and all per-account state reset before the new
        // credentials are used. If saving fails, the session works in memory only, and the warning
        // depends on whether either clear succeeded.
        synchronized (sessionLock) { boolean cleared = vault.clear(); credentials = next;
          cached = emptySnapshot(); lastSync = 0L; pendingScope = ""; requiresSignIn = false;
          sessionNotice = "";
          try { vault.save(next); } catch (Exception storageError) {
            boolean retryCleared = vault.clear();
            sessionWarning = cleared || retryCleared ?
              "Signed in for this visit. Secure storage is unavailable; sign in again after closing the app." :
              "Signed in for this visit, but this device could not update secure storage. Close other apps, free storage, and sign out before sharing the device.";
          }
        }
      }
      // Every successful reply, login included, must carry a workspace snapshot.
      JSONObject snapshot = root.optJSONObject("snapshot");
      if (snapshot == null) {
        throw new ApiException(0, "snapshot_missing",
          "The server response was incomplete. Check the previous save before trying again.", true, false);
      }
      acceptSnapshot(snapshot);
      // The snapshot is applied before the record is cleared, so an invalid snapshot leaves the
      // record in place. A storage warning from sign-in is shown through lastError.
      lastError = sessionWarning; if (pending != null) clearPending(pending); recoveryNotice = "";
      // A replayed reply means the server had already applied this request id, so the result is
      // marked as a recovered save.
      if (root.optBoolean("replayed")) {
        recoveryNotice = "Your previous save was confirmed. It was not submitted again.";
        result.put("recoveredRequest", true)
          .put("recoveryStatus", "completed")
          .put("recoveryMessage", recoveryNotice);
      }
      return result;
    } catch (Exception e) {
      // The record is dropped only for a clear rejection whose outcome is known and which is not a
      // sign-in failure. On a retry, only request_cancelled counts. A connection failure before
      // the body was sent clears it, because transportFailure then marks the outcome as known.
      if (pending != null && e instanceof ApiException) {
        ApiException failure = (ApiException) e;
        if (!failure.outcomeUnknown && !failure.authenticationRequired &&
            isDefinitiveBusinessRejection(failure) &&
            (!hadPending || "request_cancelled".equals(failure.code))) clearPending(pending);
      }
      // For commands without a receipt an uncertain outcome cannot be looked up later, so the
      // message tells the user how to check it by hand.
      if (!receipted && e instanceof ApiException && ((ApiException) e).outcomeUnknown) {
        String safe = "register".equals(command) ?
          "Account creation could not be confirmed. Try signing in with the username and password you chose before creating another account." :
          "login".equals(command) ?
          "Sign-in could not be confirmed. Check your connection and sign in again with your username." :
          "changePassword".equals(command) ?
          "The password change could not be confirmed. Try signing in with the new password before changing it again." :
          "The update could not be confirmed. Refresh the latest records before submitting it again.";
        ApiException unknown = (ApiException) e;
        throw new ApiException(unknown.status, unknown.code, safe, true, unknown.authenticationRequired);
      }
      throw runtime(e);
    }
  }

  /**
   * Resolves the stored record: look up its receipt and, if it is not final, ask the server to
   * cancel it. It fails only when even the cancel reply is not final.
   */
  public JSONObject recoverPending() {
    requireWorker(); requireSession(); JSONObject p = readPending();
    if (p == null) return Ui.obj("recoveredRequest", false, "recoveryStatus", "none",
      "recoveryMessage", "There is no unconfirmed update for this account.");
    try {
      JSONObject receipt;
      try { receipt = lookup(p); }
      catch (ApiException e) {
        // A scope change is treated as an unknown status, so the cancel request below still runs.
        if (!"request_scope_changed".equals(e.code)) throw e;
        receipt = Ui.obj("result", Ui.obj("status", "unknown"));
      }
      if (!terminal(receipt)) receipt = request("POST", "receipt/cancel",
        Ui.obj("role", role, "requestId", p.getString("requestId")).toString().getBytes(StandardCharsets.UTF_8),
        "application/json", true);
      if (!terminal(receipt)) {
        throw new ApiException(0, "receipt_unconfirmed",
          "The previous save is still unconfirmed. Check the connection and use Check previous save again.", true, false);
      }
      return finishRecovery(p, receipt);
    } catch (Exception e) { throw runtime(e); }
  }

  /**
   * Seller-only JPEG upload of 1 to 2,097,152 bytes (2 MiB); an uncertain outcome keeps the draft
   * photo and asks for a retry.
   */
  public JSONObject uploadJpeg(byte[] bytes) {
    requireWorker(); requireSession();
    if (!"seller".equals(role)) throw new IllegalArgumentException("Product photo upload belongs to Seller.");
    if (bytes == null || bytes.length == 0 || bytes.length > 2097152) {
      throw new IllegalArgumentException("Choose a photo smaller than 2 MB after resizing.");
    }
    try {
      return request("POST", "media?role=seller", bytes, "image/jpeg", true).getJSONObject("result");
    } catch (Exception e) {
      if (e instanceof ApiException && ((ApiException) e).outcomeUnknown) {
        ApiException unknown = (ApiException) e;
        throw new ApiException(unknown.status, unknown.code,
          "Photo upload could not be confirmed. Your selected photo stays in the draft. Retry the upload when connected.",
          true, unknown.authenticationRequired);
      }
      throw runtime(e);
    }
  }

  public byte[] imageBytes(String path) {
    try {
      URL root = new URL(base + "/");
      URL target = new URL(root, path);
      if (!target.getProtocol().equals(root.getProtocol()) ||
          !target.getHost().equals(root.getHost()) ||
          target.getPort() != root.getPort() ||
          target.getUserInfo() != null ||
          !target.getPath().startsWith(root.getPath() + "media/")) {
        throw new IllegalArgumentException("Invalid product photo address.");
      }
      HttpURLConnection c = open(target, "GET", true);
      try {
        if (c.getResponseCode() != 200) throw new IllegalStateException("Photo unavailable.");
        String type = c.getContentType();
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/jpeg")) {
          throw new IllegalStateException("Invalid photo format.");
        }
        // The 2 MiB cap matches the upload limit, and larger bodies fail in read.
        return read(c.getInputStream(), 2097152);
      } finally { c.disconnect(); }
    } catch (Exception e) { throw new IllegalStateException("Photo unavailable."); }
  }

  /**
   * Signs out locally first, then asks the server to revoke the token that was captured before
   * cleanup.
   */
  private JSONObject logout() {
    String tokenBeforeCleanup = token();
    boolean revoked = tokenBeforeCleanup.isEmpty();
    boolean localCleared = clearSession(false, "Signing out on this device…");
    try {
      if (!tokenBeforeCleanup.isEmpty()) {
        // The token is passed explicitly because clearSession has already emptied the credentials
        // that open would read.
        request("POST", "command", Ui.obj("command", "logout", "role", role, "args",
          new JSONObject()).toString().getBytes(StandardCharsets.UTF_8),
          "application/json", true, tokenBeforeCleanup);
        revoked = true;
      }
    } catch (ApiException e) { if (e.status == 401) revoked = true; }
    catch (Exception ignored) {}
    String message = revoked ? "Signed out on this device."
      : "Signed out on this device. The server could not confirm revocation; your session will expire automatically.";
    if (!localCleared) {
      message += " Secure storage could not be cleared. Free device storage and sign out again before sharing this device.";
    }
    // requiresSignIn is reset because this sign-out was the user's choice, not an expired session.
    requiresSignIn = false; sessionNotice = message;
    // Loads the public view for the signed-out state; a failure here does not undo the sign-out.
    try { refresh(); } catch (Exception ignored) {}
    return Ui.obj("loggedOut", true, "serverRevoked", revoked,
      "localSessionCleared", localCleared, "message", message);
  }

  /**
   * Returns the record to send under. A retry of the same command with equal arguments reuses the
   * stored record. Any other change is refused while a record exists, and a new record is saved
   * with commit() before the network is touched.
   */
  private JSONObject preparePending(String command, JSONObject args) {
    updatePendingScope();
    if (pendingScope.isEmpty()) {
      throw new ApiException(0, "recovery_storage_unavailable",
        "Secure recovery storage is unavailable. Restart the app before making another change.", false, false);
    }
    // Arguments go through canonical so key order does not change the fingerprint of an identical
    // retry.
    String fingerprint = vault.fingerprint("request\n" + role + "\n" + command + "\n" + canonical(args));
    JSONObject existing = readPending();
    if (existing != null) {
      if (!retryAllowed(existing)) {
        throw new ApiException(409, "pending_request_expired",
          "A previous save is too old to retry. Use Check previous save to resolve it first.", false, false);
      }
      if (!command.equals(existing.optString("command")) || !fingerprint.equals(existing.optString("fingerprint"))) {
        throw new ApiException(409, "pending_request",
          "A previous save is unconfirmed. Use Check previous save before making another change.", false, false);
      }
      return existing;
    }
    long now = System.currentTimeMillis();
    // Id format is "sv1-", epoch milliseconds (13 digits today), then a random UUID; readPending's
    // pattern accepts exactly this shape.
    JSONObject pending = Ui.obj("requestId", "sv1-" + now + "-" +
      UUID.randomUUID(), "command", command, "fingerprint", fingerprint,
      "createdAt", now);
    // commit() writes synchronously and reports failure; the update is then not sent, since it
    // could not be recovered later.
    if (!pendingStore.edit().putString(pendingScope, pending.toString()).commit()) {
      pendingStore.edit().remove(pendingScope).apply();
      throw new ApiException(0, "recovery_storage_unavailable",
        "This device could not save a recovery record, so the update was not sent. Free storage and try again.", false, false);
    }
    return pending;
  }
  /**
   * Returns null when there is no scope, no session or no stored text. A stored record with a bad
   * id, an unknown command or no fingerprint throws instead, which blocks further changes until
   * someone looks into it.
   */
  private JSONObject readPending() {
    String scope = pendingScope;
    if (scope.isEmpty() || !hasSession()) return null;
    String raw = pendingStore.getString(scope, "");
    if (raw.isEmpty()) return null;
    try {
      JSONObject p = new JSONObject(raw);
      if (!p.optString("requestId").matches("sv1-[0-9]{10,16}-[A-Za-z0-9_-]{16,100}") ||
          !RECEIPTED.contains(p.optString("command")) || p.optString("fingerprint").isEmpty()) {
        throw new IllegalArgumentException();
      }
      return p;
    } catch (Exception e) {
      throw new ApiException(0, "recovery_record_invalid",
      "The local recovery record is unreadable. Review recent business records with your branch before resetting this app's storage.", false, false);
    }
  }
  /**
   * Removes the stored record only if it still has the given request id, so a call with an older
   * record cannot delete a newer one.
   */
  private void clearPending(JSONObject pending) {
    String scope = pendingScope;
    if (scope.isEmpty()) return;
    JSONObject current = readPending();
    if (current != null && pending.optString("requestId").equals(current.optString("requestId")) &&
        !pendingStore.edit().remove(scope).commit()) {
      pendingStore.edit().putString(scope, current.toString()).apply();
      throw new ApiException(0, "recovery_storage_unavailable",
        "The server responded, but this device could not save the confirmation. Free storage, then use Check previous save.", true, false);
    }
  }
  private JSONObject lookup(JSONObject pending) throws Exception {
    return request("GET", "receipt?role=" + role + "&requestId=" +
      pending.getString("requestId"), null, "application/json", true);
  }
  /**
   * These four statuses end a request; any other status, or a missing result, means it is still
   * open.
   */
  private static boolean terminal(JSONObject receipt) {
    JSONObject r = receipt.optJSONObject("result");
    return r != null && Arrays.asList("completed","cancelled","expired","scope_changed")
      .contains(r.optString("status"));
  }
  /**
   * Checks that the receipt matches the stored record and carries a snapshot, then applies the
   * snapshot and clears the record. Returns the original business result (completed only) marked
   * as recovered.
   */
  private JSONObject finishRecovery(JSONObject pending, JSONObject receipt) throws Exception {
    JSONObject receiptResult = receipt.getJSONObject("result"); String status = receiptResult.getString("status");
    if (!pending.optString("requestId").equals(receiptResult.optString("requestId"))) {
      throw new ApiException(0, "receipt_mismatch",
        "The server returned a different recovery record. Refresh and check again.", true, false);
    }
    JSONObject snapshot = receipt.optJSONObject("snapshot");
    if (snapshot == null) {
      throw new ApiException(0, "receipt_snapshot_missing",
        "The previous save could not be fully confirmed. Check previous save again.", true, false);
    }
    JSONObject businessResult = null;
    if ("completed".equals(status)) {
      if (!pending.optString("command").equals(receiptResult.optString("command"))) {
        throw new ApiException(0, "receipt_command_mismatch",
          "The recovery record did not match the previous save. Check previous save again.", true, false);
      }
      // A completed receipt must carry the same valid business result that a direct reply would.
      businessResult = receiptResult.optJSONObject("result"); validateBusinessResult(pending.optString("command"), businessResult);
    }
    acceptSnapshot(snapshot); clearPending(pending);
    // Expired and scope-changed requests, or ones the server flags, need a history review and are
    // marked unsafe to retry.
    boolean review = receiptResult.optBoolean("historyReviewRequired") ||
      "expired".equals(status) || "scope_changed".equals(status);
    String message = review ?
      receiptResult.optString("recoveryMessage", "The earlier result cannot be confirmed in your current workspace. Review its business history with Company before repeating the action.") :
      "completed".equals(status) ?
      "Your previous save was confirmed. The latest records are now shown; it was not submitted again." :
      "The previous save was not applied. That attempt is now closed; you can review the details and try again.";
    recoveryNotice = message;
    JSONObject out = businessResult == null ? new JSONObject() : copy(businessResult);
    out.put("recoveredRequest", true).put("recoveryStatus", status).put("recoveryMessage", message);
    if (review) out.put("historyReviewRequired", true).put("retrySafe", false);
    return out;
  }
  /**
   * A confirmation needs "ok" to be the boolean true. The six create or configure commands also
   * need a non-blank string "id", so an id of 42 (a number) fails.
   */
  private static void validateBusinessResult(String command, JSONObject result) {
    boolean requiresId = Arrays.asList("checkout","saveProduct","configureLocation","configureCenter",
      "configureSeller","configureRider").contains(command);
    if (result == null || !Boolean.TRUE.equals(result.opt("ok")) ||
        (requiresId && (!(result.opt("id") instanceof String) || result.optString("id").trim().isEmpty()))) {
      throw new ApiException(0, "business_result_incomplete",
        "The server did not return a complete confirmation for this action. Use Check previous save before repeating it.", true, false);
    }
  }
  /**
   * Allows ages from five minutes in the future up to seven days; a record created eight days ago
   * gives false.
   */
  private static boolean retryAllowed(JSONObject pending) {
    long age = System.currentTimeMillis() - pending.optLong("createdAt");
    return age >= -300000L && age <= RETRY_AGE_MS;
  }
  /**
   * Status 0 connection errors count as rejections; callers first require a known outcome, so only
   * failures before sending reach this. Any 4xx counts, except the three codes that mean the
   * request must be checked rather than dropped.
   */
  private static boolean isDefinitiveBusinessRejection(ApiException e) {
    if (e.status == 0 && ("connection_failed".equals(e.code) || "connection_timeout".equals(e.code))) return true;
    return e.status >= 400 && e.status < 500 && !"request_scope_changed".equals(e.code) &&
      !"request_expired".equals(e.code) && !"request_id_conflict".equals(e.code);
  }

  private JSONObject request(String method, String path, byte[] body, String type,
      boolean auth) throws Exception {
    return request(method, path, body, type, auth, null);
  }
  /**
   * Sends one request, reads a JSON reply of up to 8 MiB and returns it only if the status is
   * below 400 and "ok" is true. Any other reply becomes an ApiException that says whether the
   * server may have applied it.
   */
  private JSONObject request(String method, String path, byte[] body, String type,
      boolean auth, String explicitToken) throws Exception {
    HttpURLConnection c = open(new URL(base + "/" + path), method, auth);
    // setRequestProperty replaces any Authorization header open already set, so the explicit token
    // wins.
    if (explicitToken != null && !explicitToken.isEmpty()) {
      c.setRequestProperty("Authorization", "Bearer " + explicitToken);
    }
    boolean sendStarted = false;
    try {
      c.setRequestProperty("Accept", "application/json");
      if (body != null) {
        c.setDoOutput(true); c.setRequestProperty("Content-Type", type);
        // A fixed length sends the body without buffering it twice and gives the server its exact
        // size.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
          // Once the body stream is open, the server may have received the update.
          sendStarted = true;
          out.write(body);
        }
      }
      int code = c.getResponseCode();
      // A 401 on an authenticated call drops the local session at once; its notice becomes the
      // error message below.
      if (code == 401 && auth) clearSession(true, "Your sign-in expired or was revoked. Sign in again to continue; your local drafts are kept.");
      // open turns redirects off, so any 3xx reply ends up here.
      if (code >= 300 && code < 400) throw new ApiException(code, "service_moved",
        "The service address changed. Please update the app.", false, false);
      InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
      // The outcome is unknown only if the body was sent and the reply is a success or a 5xx. A
      // POST answered with 502 is unknown, a 409 is a known rejection, and a GET is never unknown.
      boolean unknown = sendStarted && (code < 400 || code >= 500);
      if (stream == null) throw transportFailure(code, "empty_response", unknown, code == 401 && auth);
      JSONObject root;
      try { root = new JSONObject(new String(read(stream, 8*1024*1024), StandardCharsets.UTF_8)); }
      catch (Exception parse) { throw transportFailure(code, "unreadable_response", unknown, code == 401 && auth); }
      // A 200 reply whose "ok" is not true is also treated as a failure.
      if (code >= 400 || !root.optBoolean("ok")) {
        JSONObject error = root.optJSONObject("error");
        String message = error == null ? "The request could not be completed." :
          error.optString("message", "Please review the request.");
        if (code == 401 && auth) message = sessionNotice;
        if (unknown) message = "The update may already have been saved. Use Check previous save or refresh the records before trying again.";
        if (code == 429) {
          String retry = c.getHeaderField("Retry-After");
          // Only a plain count of one to six digits is added to the message.
          if (retry != null && retry.matches("[0-9]{1,6}")) message += " Try again in " + retry + " seconds.";
        }
        throw new ApiException(code, error == null ? "request_failed" : error.optString("code", "request_failed"),
          message, unknown, code == 401 && auth);
      }
      return root;
    } catch (SocketTimeoutException error) {
      throw transportFailure(0, "connection_timeout", sendStarted, false);
    } catch (IOException error) {
      throw transportFailure(0, "connection_failed", sendStarted, false);
    } finally { c.disconnect(); }
  }
  /**
   * Sign-in loss takes priority in the message, then an uncertain save, then a plain connection
   * failure.
   */
  private static ApiException transportFailure(int status, String code, boolean unknown,
      boolean authenticationRequired) {
    String message = authenticationRequired
      ? "Your sign-in expired or was revoked. Sign in again to continue; your local drafts are kept."
      : unknown
      ? "The connection ended before the update was confirmed. It may already be saved. Use Check previous save before repeating it."
      : "Cannot reach Storefront. Check your internet connection, then refresh or try again.";
    return new ApiException(status, code, message, unknown, authenticationRequired);
  }
  /**
   * Every connection uses HTTPS without redirects, 15 s to connect and 20 s to read, no cache, and
   * the session token when auth is set and a session exists.
   */
  private HttpURLConnection open(URL url, String method, boolean auth) throws Exception {
    if (!"https".equals(url.getProtocol())) throw new IllegalStateException("A secure service connection is required.");
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestMethod(method); c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setUseCaches(false);
    c.setRequestProperty("User-Agent", "StorefrontApp/" + BuildConfig.VERSION_NAME + " (" + role + ")");
    String token = auth ? token() : "";
    if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
    return c;
  }
  /**
   * Accepts a snapshot only if it belongs to the current account. A session for another user, or
   * one arriving while signed out, clears the local session and throws a 401. Credentials saved
   * without a username take it from the snapshot.
   */
  private void acceptSnapshot(JSONObject snapshot) {
    synchronized (sessionLock) {
      expireSession();
      validateSnapshot(snapshot);
      JSONObject account = snapshot.optJSONObject("session");
      if (account == null && hasSession()) {
        throw new ApiException(0, "snapshot_session_missing",
          "The server response did not include your account. Refresh or sign in again before making another change.", true, false);
      }
      if (account != null) {
        String expected = credentials.optString("username");
        if (!hasSession() || (!expected.isEmpty() && !expected.equals(account.optString("username")))) {
          clearSession(true, "Your account session changed. Sign in again to continue.");
          throw new ApiException(401, "session_changed", sessionNotice, false, true);
        }
        if (expected.isEmpty()) {
          try { credentials = new JSONObject(credentials.toString())
            .put("username", account.optString("username")).put("endpoint", base);
            // Saving the filled-in credentials is best effort; the in-memory copy is used either
            // way.
            vault.save(credentials); } catch (Exception ignored) {}
        }
      }
      cached = copy(snapshot); lastSync = System.currentTimeMillis(); syncRevision += 1L;
      // Recomputed because the username may only just have been filled in above.
      updatePendingScope();
    }
  }
  /**
   * A valid workspace has a "session" key (null or an object), a "carts" object and six arrays
   * whose items are all objects. A present account must have a username and this app's role.
   */
  private void validateSnapshot(JSONObject snapshot) {
    boolean valid = snapshot != null && snapshot.has("session") &&
      (snapshot.opt("session") == JSONObject.NULL || snapshot.optJSONObject("session") != null) &&
      snapshot.optJSONObject("carts") != null; if (valid) {
      for (String collection : new String[] {"locations","products","sellers","riders","centers","orders"}) {
        JSONArray array = snapshot.optJSONArray(collection); if (array == null) { valid = false; break; }
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) == null) { valid = false; break; }
        if (!valid) break;
      }
    }
    JSONObject account = snapshot == null ? null : snapshot.optJSONObject("session");
    if (account != null && (account.optString("username").isEmpty() ||
        !role.equals(account.optString("activeRole")))) valid = false;
    if (!valid) {
      throw new ApiException(0, "snapshot_incomplete",
        "The server returned an incomplete workspace. Refresh to check the latest records; an unconfirmed action must be checked before repeating it.", true, false);
    }
  }
  /**
   * Derives the storage key from address, role and username, so each account keeps its own
   * recovery record. A fingerprint failure empties the key and shows the error.
   */
  private void updatePendingScope() {
    synchronized (sessionLock) {
      String username = credentials.optString("username");
      if (username.isEmpty() || credentials.optString("token").isEmpty()) {
        pendingScope = "";
        return;
      }
      try {
        pendingScope = vault.fingerprint("scope\n" + base + "\n" + role + "\n" + username);
      } catch (Exception e) {
        pendingScope = "";
        recoveryNotice = message(e);
      }
    }
  }
  private void requireSession() {
    if (!hasSession()) throw new ApiException(401, "sign_in_required",
      sessionNotice.isEmpty() ? "Sign in with your username before making this change." : sessionNotice, false, true);
  }
  /**
   * expiresAt is in seconds, so the current time is divided by 1000 before comparing.
   */
  private void expireSession() {
    synchronized (sessionLock) {
      if (credentials != null && !credentials.optString("token").isEmpty() &&
          credentials.optLong("expiresAt") <= System.currentTimeMillis() / 1000L) {
        clearSession(true, "Your sign-in expired. Sign in again to continue; your local drafts are kept.");
      }
    }
  }
  /**
   * Resets all per-account state and returns whether the vault was cleared. The recovery record in
   * pendingStore is kept, so it reappears when the same account signs in again.
   */
  private boolean clearSession(boolean required, String notice) {
    synchronized (sessionLock) {
      credentials = new JSONObject(); cached = emptySnapshot(); pendingScope = "";
      lastSync = 0L; lastError = ""; recoveryNotice = "";
      requiresSignIn = required; sessionNotice = notice; return vault.clear();
    }
  }
  /**
   * Built to pass validateSnapshot, with a null session, empty carts and empty arrays.
   */
  private static JSONObject emptySnapshot() {
    JSONObject s = Ui.obj("demoOnly", false, "session", JSONObject.NULL, "referrals", JSONObject.NULL, "carts", new JSONObject());
    for (String key : new String[] {"locations","products","sellers","riders","centers","orders","referralLedger","accessRequests","accounts"}) {
      try { s.put(key, new JSONArray()); } catch (Exception ignored) {}
    }
    return s;
  }
  /**
   * Writes JSON with object keys sorted, so equal content gives equal text: {"b":1,"a":["x"]}
   * becomes {"a":["x"],"b":1}. Strings are quoted, and numbers and booleans use String.valueOf, so
   * 1 and 1.0 differ.
   */
  static String canonical(Object v) {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v; ArrayList<String> names = new ArrayList<>();
      Iterator<String> it = o.keys(); while (it.hasNext()) names.add(it.next());
      Collections.sort(names); StringBuilder b = new StringBuilder("{");
      for (String name : names) { if (b.length() > 1) b.append(',');
        b.append(JSONObject.quote(name)).append(':').append(canonical(o.opt(name))); }
      return b.append('}').toString();
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v; StringBuilder b = new StringBuilder("[");
      for (int i = 0; i < a.length(); i++) { if (i > 0) b.append(','); b.append(canonical(a.opt(i))); }
      return b.append(']').toString();
    }
    return v == null || v == JSONObject.NULL ? "null" : v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v);
  }
  /**
   * The size is checked before each write, so with a limit of 2,097,152 a stream of 2,097,153
   * bytes throws; the input is always closed.
   */
  static byte[] read(InputStream input, int limit) throws Exception {
    try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = source.read(buffer)) != -1) {
        if (out.size() + read > limit) throw new IllegalStateException("The service response is too large.");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }
  /**
   * The text round trip gives a deep copy that does not change when the original does.
   */
  private static JSONObject copy(JSONObject o) {
    try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalStateException("Cannot read the current account state."); }
  }
  /**
   * Throws when called on the main thread, where network I/O is not allowed.
   */
  private static void requireWorker() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Network actions must run in the background.");
    }
  }
  private static String message(Exception e) { return e.getMessage() == null ? "Please try again." : e.getMessage(); }
  /**
   * Unchecked exceptions, ApiException included, pass through as they are; checked ones are
   * wrapped with their message.
   */
  private static RuntimeException runtime(Exception e) {
    return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(message(e));
  }
  /**
   * Status 0 marks local or transport failures. outcomeUnknown means the server may have applied
   * the request, and authenticationRequired means the user must sign in again.
   */
  public static final class ApiException extends IllegalArgumentException {
    public final int status; public final String code;
    public final boolean outcomeUnknown, authenticationRequired;
    ApiException(int status, String code, String message) { this(status, code, message, false, false); }
    ApiException(int status, String code, String message, boolean outcomeUnknown, boolean authenticationRequired) {
      super(message); this.status = status; this.code = code;
      this.outcomeUnknown = outcomeUnknown; this.authenticationRequired = authenticationRequired;
    }
  }
}
