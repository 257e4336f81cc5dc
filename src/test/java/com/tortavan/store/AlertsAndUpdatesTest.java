/*
 * Drives the app through the SellerApp helper under Robolectric. One test confirms a seller
 * handover, then checks that the order change appears once in the alerts list, can be marked read,
 * and that the notification's saved intent reopens alerts. The other gives the installed package a
 * known signature and supplies release details as system properties. It then follows an update
 * from the check through the download to the installer intent and the bytes UpdateApkProvider
 * hands back.
 */
package com.tortavan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.Switch;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** Order-update alerts (J18) and app updates (J19) through MallActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndUpdatesTest {
  @Test public void orderChangeAppearsOnceAndItsNotificationOpensAlerts() {
    Application application = RuntimeEnvironment.getApplication();
    // Granting the permission lets the app post the notification the test reads later.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.menu(1);
    assertTrue(app.shows("No order alerts"));
    app.tap("Device notifications for order updates");
    assertTrue(((Switch) app.find("Device notifications for order updates")).isChecked());
    app.tap("Orders");
    // The Confirm step needs the acknowledgement box ticked first.
    SellerJobsTest.tapInCard(app, "order-1001", "Confirm my items prepared");
    ((CheckBox) app.find("I have checked the details and completed this handover.")).setChecked(true);
    app.tap("Confirm");
    // Switching to another menu entry and back reopens alerts after the order changed.
    app.menu(3);
    app.menu(1);
    // Exactly one text equal to the order id shows the change was listed once.
    assertEquals(1, app.texts("order-1001"::equals).size());
    assertTrue(app.shows("Unread"));
    app.tap("Mark read");
    assertFalse(app.shows("Unread"));
    // The notification is looked up under id 27, and its content intent is kept to replay after
    // leaving the alerts screen.
    Notification notice = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(27);
    Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
    app.tap("Back to workspace");
    assertFalse(app.shows("Order alerts"));
    // Delivering the saved intent to the running activity, then settling, must bring the alerts
    // screen back.
    app.controller.newIntent(opens);
    app.settle();
    assertTrue(app.shows("Order alerts"));
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Produces lowercase hex with two digits per byte, the hash form the update provider accepts
    // in file names.
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
    return hex.toString();
  }

  @Test public void checkNowFindsANewerReleaseDownloadsItAndHandsItToTheInstaller() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    PackageManager packages = application.getPackageManager();
    Signature signature = new Signature(new byte[] {48, 3, 2, 1, 7});
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {signature});
    // The installed package gets a signing info with one signature. The signer property below is
    // that signature's SHA-256, so the release's signer matches the installed app.
    shadowOf(packages).getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signing;
    byte[] release = "release 0.2.2 of the seller app".getBytes(StandardCharsets.UTF_8);
    File apk = File.createTempFile("seller-release", ".apk");
    Files.write(apk.toPath(), release);
    System.setProperty("stub.release.apk", apk.getAbsolutePath());
    System.setProperty("stub.release.signer", sha256(signature.toByteArray()));
    // Version code 3 must first count as up to date; it is raised to 4 before Check now so a newer
    // release is offered.
    System.setProperty("stub.release.versionCode", "3");
    System.setProperty("stub.release.versionName", "0.2.1");
    try {
      SellerApp app = SellerApp.launch();
      app.menu(2);
      app.await(() -> app.shows("This app is up to date.") && app.enabled("Check now"));
      System.setProperty("stub.release.versionCode", "4");
      System.setProperty("stub.release.versionName", "0.2.2");
      app.tap("Check now");
      app.await(() -> app.enabled("Download using mobile data"));
      PackageInfo archive = new PackageInfo();
      archive.packageName = application.getPackageName();
      archive.setLongVersionCode(4);
      archive.versionName = "0.2.2";
      archive.applicationInfo = new ApplicationInfo();
      archive.signingInfo = signing;
      File folder = new File(application.getFilesDir(), "verified-app-updates");
      String sha = sha256(release);
      // Archive info is registered for both the partial download path and the final hash-named
      // path, so reading either reports the same package, version 4 and signer.
      shadowOf(packages).setPackageArchiveInfo(new File(folder, "download.part").getAbsolutePath(), archive);
      shadowOf(packages).setPackageArchiveInfo(new File(folder, sha + ".apk").getAbsolutePath(), archive);
      // The host's part: no default network, so the download uses the JDK client.
      shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      app.tap("Download using mobile data");
      app.await(() -> app.shows("Install now"));
      // Allowing package installs lets the Install now step start an activity.
      shadowOf(packages).setCanRequestPackageInstalls(true);
      app.tap("Install now");
      app.await(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
      Intent install = shadowOf(app.activity()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      // The data URI must be the one UpdateApkProvider.uri builds for the release's hash.
      assertEquals("content://" + application.getPackageName() + ".updates/" + sha + ".apk", install.getData().toString());
      // The provider is registered under the same authority so the resolver can open the handed
      // URI and return the release bytes unchanged.
      Robolectric.setupContentProvider(UpdateApkProvider.class, application.getPackageName() + ".updates");
      try (InputStream handed = application.getContentResolver().openInputStream(install.getData())) {
        assertArrayEquals(release, handed.readAllBytes());
      }
    } finally {
      // The release properties are cleared even on failure, so later tests start without them.
      for (String key : new String[] {"apk", "signer", "versionCode", "versionName"}) System.clearProperty("stub.release." + key);
    }
  }
}
