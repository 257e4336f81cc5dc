/*
 * Checks three parts of AppUpdater without a network: parseRelease, which picks and validates one
 * release entry from a published metadata list; copyToStage, which streams a download into a
 * staging file; and allowedUrl, which limits the URLs that may be fetched. entry builds a
 * well-formed entry whose download URL repeats its version code and hash, so each refusal case
 * changes one key and leaves the rest valid. The refused helpers turn "must throw UpdateFailure"
 * into one line, and any other exception counts as a test error, not a refusal. Every parse and
 * refusal call passes installed version code 3 and SIGNER as the installed signer, so only version
 * codes above 3 are updates.
 */
package com.tortavan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private static final String PACKAGE = "com.tortavan.store.seller";
  private static final String FILE = "Acme Mall-Seller-release.apk";
  /**
   * Sixty-four lowercase hex characters, the form the hash checks accept; entry also puts it into
   * the download URL path, so changing it through entry keeps URL and hash in step.
   */
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  /**
   * Serves as both the published signer and the installed signer passed to parseRelease, so the
   * signer check passes unless a case changes one side.
   */
  private static final String SIGNER = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";

  /**
   * Gives each test fresh files that JUnit removes afterwards, so failsAndDeletes can check that a
   * failed copy deleted its own target.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** A metadata entry as the update host publishes it (see StorefrontStub.updateHost). */
  private static JSONObject entry(String role, long versionCode) throws Exception {
    return entry(role, versionCode, SHA);
  }

  private static JSONObject entry(String role, long versionCode, String sha) throws Exception {
    return new JSONObject().put("role", role).put("file", FILE).put("package", PACKAGE)
        .put("sha256", sha).put("signerSha256", SIGNER).put("versionName", "0.3." + versionCode)
        .put("versionCode", versionCode).put("bytes", 4096L)
        .put("downloadUrl", "https://www.acme-mall.example/downloads/releases/" + versionCode + "/" + sha + "/" + FILE);
  }

  private static AppUpdater.Release parse(JSONArray list, String role) throws Exception {
    // A null result means the list holds no release newer than installed version 3.
    return AppUpdater.parseRelease(list, role, PACKAGE, 3, SIGNER);
  }

  private static void refused(String why, JSONArray list, String role) {
    refused(why, list, role, SIGNER);
  }

  private static void refused(String why, JSONArray list, String role, String installedSigner) {
    // The catch order matters: UpdateFailure is the expected refusal, while any other Exception,
    // such as a JSONException, is rethrown as a failure so a crash cannot pass as a refusal.
    try {
      AppUpdater.parseRelease(list, role, PACKAGE, 3, installedSigner);
      // fail throws AssertionError, which is an Error and not an Exception, so neither catch below
      // swallows it.
      fail("accepted: " + why);
    } catch (AppUpdater.UpdateFailure expected) {
      // refused as it must be
    } catch (Exception other) {
      throw new AssertionError(why + ": " + other, other);
    }
  }

  /**
   * Starts from a valid seller entry at version 4, a real update over installed 3, and overwrites
   * one key, so that key is the only possible reason for the refusal.
   */
  private static void refused(String why, String key, Object value) throws Exception {
    refused(why, new JSONArray().put(entry("seller", 4).put(key, value)), "seller");
  }

  @Test public void parseReleaseRefusesListsAndEntriesThatDoNotMatchThisApp() throws Exception {
    refused("empty list", new JSONArray(), "seller");
    JSONArray thirteen = new JSONArray().put(entry("seller", 4));
    // One seller entry plus 12 delivery entries makes 13, one over the limit, while the valid
    // seller entry is still present, so the count alone must cause the refusal.
    for (int i = 0; i < 12; i++) thirteen.put(entry("delivery", 4));
    refused("more than 12 entries", thirteen, "seller");
    refused("unknown role", new JSONArray().put(entry("admin", 4)), "admin");
    // Role matching ignores case (the next test finds "Seller" when asked for "seller"), so
    // "SELLER" is a second seller entry and the duplicate is refused.
    refused("two seller entries", new JSONArray().put(entry("seller", 4)).put(entry("SELLER", 5)), "seller");
    refused("no seller entry", new JSONArray().put(entry("delivery", 4)), "seller");
    // A non-object element is refused even though a valid seller entry comes before it.
    refused("entry not an object", new JSONArray().put(entry("seller", 4)).put("seller"), "seller");

    refused("another role's file", "file", "Acme Mall-Delivery-release.apk");
    refused("another package", "package", "com.tortavan.store.delivery");
    // The URL carries the same hash, so only the hash format is wrong.
    refused("hash upper case", new JSONArray().put(entry("seller", 4, SHA.toUpperCase())), "seller");
    // Sixty-three characters: one short of a full hash.
    refused("hash too short", new JSONArray().put(entry("seller", 4, SHA.substring(1))), "seller");
    // SHA is well-formed hex but differs from the installed signer SIGNER.
    refused("signer not the installed one", "signerSha256", SHA);
    String upperSigner = SIGNER.toUpperCase();
    // The installed signer equals the listed value here, yet the upper-case form is refused, so
    // the signer's format is checked and not only its equality.
    refused("signer upper case, even when installed", new JSONArray().put(entry("seller", 4).put("signerSha256", upperSigner)),
        "seller", upperSigner);
    // bytes must be a whole JSON number above zero and at most MAX_APK_BYTES; text, a fraction,
    // zero and MAX_APK_BYTES + 1 are each refused.
    refused("bytes as text", "bytes", "4096");
    refused("bytes fractional", "bytes", 4096.5);
    refused("bytes zero", "bytes", 0);
    refused("bytes above the limit", "bytes", AppUpdater.MAX_APK_BYTES + 1);
    refused("version code as text", "versionCode", "4");
    refused("bad version name", "versionName", "-1 beta");
    // This path matches version 4 and SHA, so each URL case below differs only in scheme, host or
    // query.
    String path = "/downloads/releases/4/" + SHA + "/" + FILE;
    refused("plain http", "downloadUrl", "http://www.acme-mall.example" + path);
    refused("other host", "downloadUrl", "https://downloads.acme-mall.example" + path);
    refused("query", "downloadUrl", "https://www.acme-mall.example" + path + "?v=1");
    // The version and hash segments of the URL must equal the entry's own versionCode and sha256.
    refused("other version in URL", "downloadUrl", "https://www.acme-mall.example/downloads/releases/5/" + SHA + "/" + FILE);
    refused("other hash in URL", "downloadUrl", "https://www.acme-mall.example/downloads/releases/4/" + SIGNER + "/" + FILE);
  }

  @Test public void parseReleaseReturnsOnlyANewerRelease() throws Exception {
    // The delivery entry at version 9 is ignored even though it is higher, and "Seller" matches
    // the requested "seller" despite its case.
    JSONArray list = new JSONArray().put(entry("delivery", 9)).put(entry("Seller", 4));
    AppUpdater.Release newer = parse(list, "seller");
    assertEquals(4, newer.versionCode);
    assertEquals(4096, newer.bytes);
    assertEquals(SHA, newer.sha256);
    // A rebuilt entry gives the same URL, because the URL depends only on the version code and
    // SHA.
    assertEquals(entry("Seller", 4).getString("downloadUrl"), newer.downloadUrl);

    // Version 3 equals the installed code and version 2 is lower; both give null rather than an
    // error.
    assertNull("same version is up to date", parse(new JSONArray().put(entry("seller", 3)), "seller"));
    assertNull("older version is up to date", parse(new JSONArray().put(entry("seller", 2)), "seller"));
  }

  @Test public void copyToStageAcceptsExactlyTheListedSize() throws Exception {
    byte[] data = new byte[70_000];
    // Each byte holds its index modulo 256, so dropped, repeated or reordered bytes make
    // assertArrayEquals fail.
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    File target = folder.newFile("exact.part");
    AtomicLong progress = new AtomicLong();
    // The check () -> true lets the copy run to the end, and progress::set keeps the last count
    // reported, which must reach 70000.
    AppUpdater.copyToStage(new ByteArrayInputStream(data), target, data.length, () -> true, progress::set);
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    assertEquals(data.length, progress.get());

    File shortFile = folder.newFile("short.part");
    // The expected size is 70001 but the stream ends at 70000, so the short download is refused
    // and its file deleted.
    failsAndDeletes(() -> AppUpdater.copyToStage(new ByteArrayInputStream(data), shortFile, data.length + 1L, () -> true, n -> { }), shortFile);

    File longFile = folder.newFile("long.part");
    AtomicLong written = new AtomicLong();
    // The expected size is 69999 while the stream holds 70000 bytes; the assertion below requires
    // that progress never reports more than 69999.
    failsAndDeletes(() -> AppUpdater.copyToStage(new ByteArrayInputStream(data), longFile, data.length - 1L, () -> true, written::set), longFile);
    assertTrue("extra bytes refused before they are written", written.get() <= data.length - 1L);

    File paused = folder.newFile("paused.part");
    AtomicInteger checks = new AtomicInteger();
    // The check returns true on its first call (1 < 2) and false on its second (2 < 2), so the
    // copy must stop there and must not call the check again.
    failsAndDeletes(() -> AppUpdater.copyToStage(new ByteArrayInputStream(data), paused, data.length,
        () -> checks.incrementAndGet() < 2, n -> { }), paused);
    assertEquals("stopped at the first false check", 2, checks.get());
  }

  private interface Copy { void run() throws Exception; }

  /**
   * Passes only if copy throws UpdateFailure and the target file no longer exists; fail's
   * AssertionError and any other exception propagate to the test.
   */
  private static void failsAndDeletes(Copy copy, File target) throws Exception {
    try {
      copy.run();
      fail("copy accepted");
    } catch (AppUpdater.UpdateFailure expected) {
      assertFalse("partial file left behind", target.exists());
    }
  }

  @Test public void allowedUrlOnlyTheUpdateHostOverPlainHttps() throws Exception {
    assertTrue(AppUpdater.allowedUrl(new URL("https://www.acme-mall.example/downloads/a.apk")));
    // An explicit :443 is accepted, since it is the default HTTPS port; the refused list covers
    // plain http, the bare domain, a longer host ending in another domain, another port, user
    // info, a query and a fragment.
    assertTrue(AppUpdater.allowedUrl(new URL("https://www.acme-mall.example:443/downloads/a.apk")));
    String[] refused = {
      "http://www.acme-mall.example/downloads/a.apk",
      "https://acme-mall.example/downloads/a.apk",
      "https://www.acme-mall.example.evil.test/downloads/a.apk",
      "https://www.acme-mall.example:8443/downloads/a.apk",
      "https://user@www.acme-mall.example/downloads/a.apk",
      "https://www.acme-mall.example/downloads/a.apk?x=1",
      "https://www.acme-mall.example/downloads/a.apk#top",
    };
    for (String url : refused) assertFalse(url, AppUpdater.allowedUrl(new URL(url)));
  }
}
