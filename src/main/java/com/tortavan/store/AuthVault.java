package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Keeps the signed-in credentials in private preferences. Every write uses commit(), so a caller
 * knows at once whether it was stored.
 */
final class AuthVault {
  private final SharedPreferences preferences;

  AuthVault(Context context) {
    preferences = context.getSharedPreferences("storefront-auth-v1", Context.MODE_PRIVATE);
  }

  /** The stored credentials, or an empty object when none are stored or they are unreadable. */
  JSONObject read() {
    try {
      return new JSONObject(preferences.getString("credentials", "{}"));
    } catch (Exception unreadable) {
      return new JSONObject();
    }
  }

  void save(JSONObject credentials) throws Exception {
    if (!preferences.edit().putString("credentials", credentials.toString()).commit()) {
      throw new IllegalStateException("Secure storage is unavailable.");
    }
  }

  boolean clear() {
    return preferences.edit().remove("credentials").commit();
  }

  /**
   * HMAC-SHA256 of value, keyed with a random secret made once per install, as 64 hex digits. The
   * same value always gives the same digest on this install.
   */
  String fingerprint(String value) {
    String secret = preferences.getString("secret", "");
    if (secret.isEmpty()) {
      byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      secret = AppUpdater.hex(random);
      if (!preferences.edit().putString("secret", secret).commit()) {
        throw new IllegalStateException("Secure storage is unavailable.");
      }
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return AppUpdater.hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception unavailable) {
      throw new IllegalStateException("Secure storage is unavailable.");
    }
  }
}
