/*
 * Keeps a per-account inbox of order changes by comparing each synced order snapshot against
 * fingerprints saved in shared preferences, and can raise one device notification for the newest
 * change. Callers pass the same snapshot JSON to observe, visible and markRead. Each of these
 * derives an account scope from the snapshot's session, and observe and visible cancel the posted
 * notification when that scope changes. An account gets no entries until observe has run once for
 * it, because the first pass only records fingerprints. Caught failures become a user-facing
 * message that warning() returns.
 */
package com.tortavan.store;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveUpdateInbox {
  private static final String CHANNEL = "irich-orders";
  private final Context context;
  private final String endpoint;
  private final String role;
  private final SharedPreferences preferences;
  /**
   * Starts empty and is compared in observe and visible, so the first eligible session counts as a
   * scope change.
   */
  private String currentScope = "";
  /**
   * Volatile because warning() reads it without the lock that observe, visible and markRead hold
   * while writing it.
   */
  private volatile String warning = "";

  LiveUpdateInbox(Context context, String endpoint) {
    this(
        context,
        endpoint,
        BuildConfig.APP_ROLE,
        context.getSharedPreferences("mall-live-updates-027", Context.MODE_PRIVATE));
  }

  LiveUpdateInbox(Context context, String endpoint, String role, SharedPreferences preferences) {
    // Holding the application context keeps this long-lived object from retaining whichever
    // component constructed it.
    this.context = context.getApplicationContext();
    this.endpoint = endpoint;
    this.role = role;
    this.preferences = preferences;
    // If the channel cannot be created, construction still succeeds and only the warning is set.
    try {
      manager().createNotificationChannel(new NotificationChannel(
          CHANNEL, "Order and business updates", NotificationManager.IMPORTANCE_DEFAULT));
    } catch (RuntimeException failure) {
      warning = "Device notifications are unavailable. Order updates remain in the app.";
    }
  }

  String warning() {
    return warning;
  }

  // Per-account storage key; empty when there is no eligible signed-in session.
  private String scope(JSONObject snapshot) {
    JSONObject session = snapshot.optJSONObject("session");
    // The shopping role needs only a username, while every other role also needs accessStatus
    // "approved"; otherwise the scope is empty and nothing is read or stored.
    if (session == null
        || session.optString("username").isEmpty()
        || (!role.equals("shopping")
            && !session.optString("accessStatus").equals("approved"))) {
      return "";
    }
    // Hashing endpoint, role and username gives each account on each server its own key, so one
    // device can hold several inboxes without mixing them.
    return digest(endpoint + "\n" + role + "\n" + session.optString("username"));
  }

  synchronized void observe(JSONObject snapshot) {
    String scope = scope(snapshot);
    if (!scope.equals(currentScope)) {
      cancelNotifications();
      currentScope = scope;
    }
    // Snapshots that were never synced or that carry a connection error are ignored, so stale data
    // cannot overwrite the saved fingerprints.
    if (scope.isEmpty()
        || snapshot.optLong("lastSyncedAt") == 0
        || !snapshot.optString("connectionError").isEmpty()) {
      return;
    }
    try {
      JSONObject stored = load(scope);
      JSONObject seen = stored.optJSONObject("seen");
      // On an account's first stored pass this is false: fingerprints are recorded but no entries
      // are created, so existing orders do not all appear as updates.
      boolean initialized = stored.optBoolean("initialized");
      if (seen == null) seen = new JSONObject();
      JSONArray inbox = stored.optJSONArray("inbox");
      if (inbox == null) inbox = new JSONArray();
      JSONArray orders = snapshot.optJSONArray("orders");
      JSONArray newEntries = new JSONArray();
      // This returns before anything is saved, so the stored state, including initialized, stays
      // as it was.
      if (orders == null) return;
      JSONObject seenNow = new JSONObject();
      // Only the last 1,000 orders are compared; with 1,200 orders the loop starts at index 200.
      for (int index = Math.max(0, orders.length() - 1_000); index < orders.length(); index++) {
        JSONObject order = orders.optJSONObject(index);
        if (order == null || order.optString("id").isEmpty()) continue;
        String orderId = order.optString("id");
        String fingerprint = fingerprint(order);
        // seenNow fully replaces the stored map, so an order that leaves the snapshot loses its
        // fingerprint and shows up as changed if it returns.
        seenNow.put(orderId, fingerprint);
        // A new order has no stored fingerprint, so optString gives "" and it counts as changed.
        if (initialized && !fingerprint.equals(seen.optString(orderId))) {
          // The entry id depends on the fingerprint, so an order that returns to an earlier state
          // matches its old entry and is not added again.
          String entryId = digest(scope + "\n" + orderId + "\n" + fingerprint);
          boolean exists = false;
          for (int item = 0; item < inbox.length(); item++) {
            if (entryId.equals(inbox.optJSONObject(item).optString("id"))) {
              exists = true;
              break;
            }
          }
          if (!exists) {
            JSONObject entry = new JSONObject()
                .put("id", entryId)
                .put("orderId", orderId)
                .put("locationId", order.optString("locationId"))
                .put("title", orderId)
                .put("body", description(order))
                .put("read", false)
                .put("at", System.currentTimeMillis());
            inbox.put(entry);
            newEntries.put(entry);
          }
        }
      }
      JSONArray trimmed = new JSONArray();
      // Keeps the newest 100 entries; with 130 entries, indices 30 to 129 are kept.
      for (int index = Math.max(0, inbox.length() - 100); index < inbox.length(); index++) {
        trimmed.put(inbox.opt(index));
      }
      JSONObject updated = new JSONObject()
          .put("initialized", true).put("seen", seenNow).put("inbox", trimmed);
      // commit writes synchronously and reports failure, which lets a failed write skip the
      // notification and keep the warning.
      if (!preferences.edit().putString("account:" + scope, updated.toString()).commit()) {
        warning = "Your order data is current, but its local update notice could not be saved. Check device storage.";
        return;
      }
      warning = "";
      // Only the most recent new entry triggers a notification, even if several orders changed in
      // one pass.
      if (newEntries.length() > 0) post(newEntries.optJSONObject(newEntries.length() - 1));
    } catch (Exception failure) {
      warning = "The local update inbox is unavailable. Refresh your orders to see current records.";
    }
  }

  private String fingerprint(JSONObject order) {
    // For the shopping role only status counts. Other roles also add COD, payout and each seller
    // total in array order, for example "ready|company|pending|s1:ready:pending", before hashing.
    StringBuilder builder = new StringBuilder(order.optString("status"));
    if (!role.equals("shopping")) {
      builder.append('|').append(order.optString("codStatus"))
          .append('|').append(order.optString("payoutStatus"));
      JSONArray totals = order.optJSONArray("sellerTotals");
      if (totals != null) {
        for (int index = 0; index < totals.length(); index++) {
          JSONObject total = totals.optJSONObject(index);
          if (total != null) {
            builder.append('|').append(total.optString("sellerId"))
                .append(':').append(total.optString("status"))
                .append(':').append(total.optString("payoutStatus"));
          }
        }
      }
    }
    return digest(builder.toString());
  }

  private String description(JSONObject order) {
    String status = order.optString("status");
    // The order of checks decides the text: cancelled beats a paid payout, which beats the COD
    // states, which beat the plain status messages.
    if (status.equals("cancelled")) {
      return "Order cancelled. Open the order to review its recorded history.";
    }
    if (!role.equals("shopping")
        && order.optString("payoutStatus").equals("paid")) {
      return "Seller payout recorded. Review the payment reference and order history.";
    }
    if (!role.equals("shopping")
        && order.optString("codStatus").equals("company")) {
      return "Company has acknowledged this order's COD collection.";
    }
    if (!role.equals("shopping")
        && order.optString("codStatus").equals("sorting")) {
      return "Sorting has acknowledged the rider's COD handover.";
    }
    switch (status) {
      case "placed": return "Order is with the sellers. Review preparation progress and the next step.";
      case "ready": return "Seller preparation is complete. Sorting can check the arriving items.";
      case "received": return "Sorting has received the order and is preparing the package.";
      case "packed": return "The package is ready for an eligible local rider.";
      case "dispatched": return "The order has been dispatched to its assigned delivery rider.";
      case "delivered": return "Delivery has been recorded. Open the order to review the confirmation.";
      default: return "The order record changed. Open it to review the next step.";
    }
  }

  /**
   * Returns stored entries whose order is in the current snapshot; an empty locationId matches
   * orders at every location.
   */
  synchronized JSONArray visible(JSONObject snapshot, String locationId) {
    JSONArray result = new JSONArray();
    String scope = scope(snapshot);
    if (!scope.equals(currentScope)) {
      cancelNotifications();
      currentScope = scope;
    }
    if (scope.isEmpty()) return result;
    Set<String> ids = new HashSet<>();
    JSONArray orders = snapshot.optJSONArray("orders");
    if (orders != null) {
      for (int index = 0; index < orders.length(); index++) {
        JSONObject order = orders.optJSONObject(index);
        if (order != null && (locationId.isEmpty() || locationId.equals(order.optString("locationId")))) {
          ids.add(order.optString("id"));
        }
      }
    }
    JSONArray inbox = load(scope).optJSONArray("inbox");
    if (inbox == null) return result;
    // Walking backwards returns the newest entries first, since observe appends to the end.
    for (int index = inbox.length() - 1; index >= 0; index--) {
      JSONObject entry = inbox.optJSONObject(index);
      if (entry != null && ids.contains(entry.optString("orderId"))) result.put(entry);
    }
    return result;
  }

  synchronized boolean markRead(JSONObject snapshot, String entryId) {
    String scope = scope(snapshot);
    if (scope.isEmpty()) return false;
    try {
      JSONObject stored = load(scope);
      JSONArray inbox = stored.optJSONArray("inbox");
      // An account with no stored inbox has nothing to mark, so this counts as success.
      if (inbox == null) return true;
      for (int index = 0; index < inbox.length(); index++) {
        JSONObject entry = inbox.optJSONObject(index);
        // "*" marks every entry read; any other value marks only the entry with that id.
        if (entry != null && ("*".equals(entryId) || entryId.equals(entry.optString("id")))) {
          entry.put("read", true);
        }
      }
      boolean committed = preferences.edit().putString("account:" + scope, stored.toString()).commit();
      if (!committed) warning = "The update could not be marked read. Check device storage.";
      return committed;
    } catch (Exception failure) {
      return false;
    }
  }

  static String time(JSONObject entry) {
    // Uses English month names in the device's default time zone; an entry without "at" formats as
    // the epoch.
    return new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date(entry.optLong("at")));
  }

  private JSONObject load(String scope) {
    try {
      // Missing or unparsable stored data yields an empty object, so callers see a first-time
      // account.
      return new JSONObject(preferences.getString("account:" + scope, "{}"));
    } catch (Exception failure) {
      return new JSONObject();
    }
  }

  boolean enabled() {
    try {
      // Both the in-app preference (off by default) and the system-level notification switch must
      // allow it.
      return preferences.getBoolean("enabled", false) && manager().areNotificationsEnabled();
    } catch (RuntimeException failure) {
      return false;
    }
  }

  boolean setEnabled(boolean enabled) {
    boolean saved = preferences.edit().putBoolean("enabled", enabled).commit();
    if (!saved) warning = "Notification preferences could not be saved.";
    // Turning notifications off clears the posted one even when saving the preference failed.
    if (!enabled) cancelNotifications();
    return saved;
  }

  private NotificationManager manager() {
    return context.getSystemService(NotificationManager.class);
  }

  private void cancelNotifications() {
    try {
      // Uses the same id as notify in post, so each new notice replaces the previous one and this
      // removes it.
      manager().cancel(27);
    } catch (RuntimeException ignored) {
    }
  }

  private void post(JSONObject entry) {
    // Because && binds tighter than ||, posting stops when notifications are disabled, or on
    // Android 13 and later when the POST_NOTIFICATIONS permission has not been granted.
    if (!enabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    try {
      Intent intent = new Intent(context, MallActivity.class)
          .putExtra("showAlerts", true)
          .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The fixed request code reuses one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
      // extras each time.
      PendingIntent pendingIntent = PendingIntent.getActivity(
          context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle("Northwind Market · Order update")
          .setContentText("Open your app to review the latest authorized order update.")
          .setContentIntent(pendingIntent)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setAutoCancel(true)
          .build();
      manager().notify(27, notification);
    } catch (RuntimeException failure) {
      warning = "Device notification unavailable. The update is saved in your app inbox.";
    }
  }

  private static String digest(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      // Masking with 0xff makes negative bytes print as two hex digits, so -1 becomes "ff" and the
      // result is always 64 lowercase characters.
      for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return builder.toString();
    } catch (Exception failure) {
      // SHA-256 and UTF-8 are required on the Java platform, so this is reached only on an
      // unexpected platform failure.
      throw new IllegalStateException(failure);
    }
  }
}
