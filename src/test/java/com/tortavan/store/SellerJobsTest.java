/*
 * Each test launches a fresh SellerApp and drives MallActivity through taps and typing. It then
 * checks both the visible text and the repository's snapshot JSON (session, orders,
 * pendingRequest). Some tests also call the service directly over HTTP with the token the
 * repository holds, either to sign that session out as another device would or to read a status
 * code. Helpers at the end find a seller's entry in an order's sellerTotals and tap a button
 * inside the card around an anchor text. Expected counts are derived from the snapshot rather than
 * fixed in the test.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One short test a job, through MallActivity against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class SellerJobsTest {
  @Test public void startShowsTheSignedOutAccountScreen() {
    SellerApp app = SellerApp.launch();
    assertTrue(app.shows("Sign in with username"));
    assertTrue(app.shows("Create an account"));
    assertFalse(app.shows("Service notice"));
  }

  @Test public void unreachableServiceShowsTheErrorWithRetry() {
    // The repository points at a host the test expects to be unreachable, so loading fails; Retry
    // must fail the same way and keep the error screen.
    SellerApp app = SellerApp.launchWith(new RemoteMallRepository(RuntimeEnvironment.getApplication(),
        "https://offline.storefront.example/api/v1", "seller"));
    assertTrue(app.shows("Cannot reach Storefront"));
    app.tap("Retry");
    assertTrue(app.shows("Cannot reach Storefront"));
  }

  @Test public void createAccountSignsInWithSellerAccessRequested() {
    SellerApp app = SellerApp.launch();
    String username = app.register("Fresh#Password1");
    JSONObject session = app.snapshot().optJSONObject("session");
    assertEquals(username, session.optString("username"));
    assertEquals("pending", session.optString("accessStatus"));
    assertTrue(app.shows("Your access request is pending"));
  }

  @Test public void signInIsKeptAfterTheActivityAndProcessAreRecreated() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    assertTrue(app.shows("Seller workspace"));
    // Dropping the repository singleton and recreating the activity acts like a process restart.
    // The session must come back from what the repository persisted, not from the old in-memory
    // instance.
    SellerApp.forget(RemoteMallRepository.class);
    app.controller.recreate();
    app.settle();
    assertTrue(app.shows("Seller workspace"));
    assertEquals(SellerApp.MIRA, app.snapshot().optJSONObject("session").optString("username"));
  }

  @Test public void wrongPasswordIsRefusedWithTheServiceMessage() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, "not-the-password");
    assertTrue(app.shows("Incorrect username or password."));
    // The refusal comes with a dialog, and the message above was found inside it because root
    // searches only the top dialog.
    assertNotNull(app.dialog());
  }

  @Test public void requestWorkspaceAccessWhenNotYetRequested() {
    SellerApp app = SellerApp.launch();
    app.signIn("nina_newshop", "NinaShop#2025");
    // This account starts with no access request, so the screen offers the request instead of the
    // pending notice.
    assertTrue(app.shows("Request your workspace access"));
    app.tap("Request Seller access");
    assertEquals("pending", app.snapshot().optJSONObject("session").optString("accessStatus"));
    assertTrue(app.shows("Your access request is pending"));
  }

  @Test public void editProfileSavesThePhone() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    app.tap("Account");
    app.tap("Edit profile");
    app.type("Phone (optional)", "0917 555 0101");
    app.tap("Save changes");
    assertEquals("0917 555 0101", app.snapshot().optJSONObject("session").optString("phone"));
    assertTrue(app.shows("0917 555 0101"));
  }

  @Test public void profileRulesStopBadFieldsBeforeSending() {
    SellerApp app = SellerApp.launch();
    app.tap("Create an account");
    // Each round corrects the field that failed before and fills the next, then submits and checks
    // that field's error text.
    app.type("Full name", "Rosa Lim").type("IRich referral username (required)", "sponsor one");
    app.tap("Create account");
    assertEquals("Enter the IRich referral username using letters, numbers, dots, underscores or hyphens.",
        app.field("IRich referral username (required)").getError().toString());
    app.type("IRich referral username (required)", "sponsor_one").type("Username", "ab");
    app.tap("Create account");
    assertEquals("Use 3–24 letters, numbers or underscores.", app.field("Username").getError().toString());
    app.type("Username", "rosa_lim").type("Password", "short");
    app.tap("Create account");
    assertEquals("Use at least 10 characters.", app.field("Password").getError().toString());
    app.type("Password", "Long#Password1").type("Confirm password", "Long#Password2");
    app.tap("Create account");
    assertEquals("Passwords do not match. Enter the same password again.", app.field("Confirm password").getError().toString());
    app.type("Confirm password", "Long#Password1").type("Phone (optional)", "(55) 12-3");
    app.tap("Create account");
    assertEquals("Enter a valid contact phone, or leave it blank.", app.field("Phone (optional)").getError().toString());
    // No session exists after every refused attempt.
    assertTrue(app.snapshot().isNull("session"));
  }

  @Test public void changePasswordThenSignInWithTheNewOne() {
    SellerApp app = SellerApp.launch();
    app.register("First#Password1");
    app.tap("Change password");
    app.type("Current password", "First#Password1").type("New password", "Second#Password2")
        .type("Confirm new password", "Second#Password2");
    app.tap("Save password");
    assertFalse(app.shows("Current password"));
    String username = app.snapshot().optJSONObject("session").optString("username");
    app.tap("Sign out");
    // The first tap opens a confirmation whose button has the same label, and the second tap hits
    // it because queries search only the top dialog.
    app.tap("Sign out");
    app.signIn(username, "Second#Password2");
    assertEquals(username, app.snapshot().optJSONObject("session").optString("username"));
  }

  @Test public void signOutRevokesTheSession() throws Exception {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    // Captured before sign-out. The 401 below shows that the service itself rejects the token, not
    // just that the app dropped it.
    String token = app.repository().token();
    app.tap("Account");
    app.tap("Sign out");
    app.tap("Sign out");
    assertTrue(app.shows("Signed out on this device."));
    assertTrue(app.shows("Sign in with username"));
    assertEquals(401, snapshotStatus(token));
  }

  @Test public void chosenServiceLocationIsKeptAndShownOnTheTabs() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.tap("Account");
    app.tap("Choose service location");
    app.choose("Tagum City · Tagum Branch");
    // The choice is stored in the "mall-activity" preferences under locationId.
    assertEquals("loc-tagum", app.activity().getSharedPreferences("mall-activity", 0).getString("locationId", ""));
    app.tap("Products");
    assertTrue(app.shows("Tagum City · Your seller operations"));
  }

  @Test public void overviewCountsAndOpensOrdersOnTheSavedFilter() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    int waiting = 0;
    JSONArray orders = app.snapshot().optJSONArray("orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      // Counts placed orders whose seller-ben share is not ready. An order with no such share gets
      // an empty object, reads status as "", and counts as waiting. Placed/pending, placed/ready
      // and delivered give 1.
      if ("placed".equals(order.optString("status")) && !"ready".equals(share(order, "seller-ben").optString("status"))) waiting++;
    }
    assertTrue(app.shows(waiting + " order(s) need your store's confirmation."));
    app.tap("Open preparation queue");
    assertTrue(app.shows(waiting + " of " + orders.length() + " orders · Needs preparation"));
    // The filter chip carries the count in brackets, and being selected shows the saved filter was
    // applied.
    assertTrue(app.find("Needs preparation (" + waiting + ")").isSelected());
  }

  @Test public void productsTabFiltersTheCatalog() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.tap("Products");
    assertTrue(app.shows("Dinorado Rice 5 kg"));
    app.tap("Hidden products");
    assertTrue(app.shows("Sukang Tuba 750 ml"));
    assertFalse(app.shows("Dinorado Rice 5 kg"));
    app.tap("All products");
    assertTrue(app.shows("Dinorado Rice 5 kg"));
  }

  @Test public void orderDetailShowsOwnItemsShareAndHistory() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    app.tap("Orders");
    assertTrue(app.shows("order-1001"));
    assertFalse(app.shows("order-1002"));
    app.tap("View items and history");
    assertTrue(app.shows("Order order-1001"));
    assertTrue(app.shows("Pandesal (10 pcs) × 3"));
    // The detail lists only this seller's items, so a product from another seller's catalog must
    // not appear.
    assertFalse(app.shows("Dinorado Rice"));
    assertTrue(app.shows("Your net proceeds"));
    assertTrue(app.shows("History"));
  }

  @Test public void confirmPreparedMakesAOneSellerOrderReady() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.tap("Orders");
    // Climbing from the order's label picks the button in that order's card, even when other cards
    // show the same label.
    tapInCard(app, "order-1002", "Confirm my items prepared");
    app.tap("Confirm");
    // The first Confirm, with the box unticked, is refused with this message and nothing is saved.
    assertTrue(app.shows("Confirm the completed handover before saving."));
    ((CheckBox) app.find("I have checked the details and completed this handover.")).setChecked(true);
    app.tap("Confirm");
    JSONObject order = Ui.find(app.snapshot().optJSONArray("orders"), "order-1002");
    assertEquals("ready", share(order, "seller-mira").optString("status"));
    // With the order's status also ready, confirming Mira's share completes the whole order.
    assertEquals("ready", order.optString("status"));
  }

  @Test public void earningsTotalTheSellersNetProceeds() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    long pending = 0;
    JSONArray orders = app.snapshot().optJSONArray("orders");
    // Sums sellerNet of seller-ben's share over all orders; an order without his share adds 0
    // through the empty object share returns.
    for (int i = 0; i < orders.length(); i++) pending += share(orders.optJSONObject(i), "seller-ben").optLong("sellerNet");
    app.tap("Earnings");
    assertTrue(app.shows("Seller earnings"));
    assertTrue(app.shows(Ui.money(pending)));
    app.tap("View order statement");
    assertTrue(app.shows("Your share"));
  }

  @Test public void checkPreviousSaveClosesASaveTheServiceNeverApplied() throws Exception {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.tap("Products");
    app.tap("+ Add product");
    app.type("Product name", "Calamansi Juice").type("Category", "Beverages").type("Price (PHP)", "60")
        .type("Available stock", "5").type("Selling unit", "bottle");
    // Revoking the token before saving makes the service refuse the save, which leaves a save the
    // app cannot confirm.
    revoke(app.repository().token());
    app.tap("Save product");
    app.tap("OK");
    assertTrue(app.shows("Your sign-in expired or was revoked."));
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    // A draft dialog may or may not appear after signing in again; Keep draft dismisses it only
    // when one shows.
    if (app.dialog() != null) app.tap("Keep draft");
    assertTrue(app.shows("A previous save is unconfirmed"));
    app.tap("Check previous save");
    assertTrue(app.shows("The previous save was not applied."));
    // A pendingRequest that is null or absent both count as cleared.
    assertTrue(app.snapshot().isNull("pendingRequest") || !app.snapshot().has("pendingRequest"));
  }

  @Test public void guideKeepsItsChecklistSpeaksAndOpensATab() {
    // Registers English as available on Robolectric's text-to-speech shadow before the app creates
    // its engine.
    ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.BEN, SellerApp.BEN_PASSWORD);
    app.tap("Account");
    app.tap("Read the English guide");
    ((CheckBox) app.texts(text -> text.startsWith("I understand this step")).get(0)).setChecked(true);
    assertTrue(app.shows("1 of 5 steps understood"));
    app.tap("Play English device voice");
    // Fires the engine's init callback with SUCCESS from the test. The first spoken text is then
    // read back from the same shadow.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    app.settle();
    assertEquals("Welcome to the Seller app.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
    app.tap("Close guide");
    app.tap("Read the English guide");
    // The tick survives closing and reopening the guide.
    assertTrue(app.shows("1 of 5 steps understood"));
    app.tap("Open Products");
    assertTrue(app.shows("+ Add product"));
  }

  @Test public void revokedSignInShowsTheNoticeAndOffersSignInAgain() throws Exception {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    revoke(app.repository().token());
    app.menu(3);
    assertTrue(app.shows("Sign in again to continue"));
    assertTrue(app.shows("Your sign-in expired or was revoked."));
    assertTrue(app.shows("Sign in with username"));
    // A new repository over the same activity reports no session, so signing out also removed the
    // stored credentials.
    assertFalse("credentials cleared", new RemoteMallRepository(app.activity(),
        "https://www.storefront.example/api/v1", "seller").hasSession());
  }

  /**
   * Searches sellerTotals by sellerId. A missing array or no match gives a new empty JSONObject,
   * so callers' optString and optLong yield "" or 0 instead of failing.
   */
  static JSONObject share(JSONObject order, String sellerId) {
    JSONArray totals = order.optJSONArray("sellerTotals");
    for (int i = 0; totals != null && i < totals.length(); i++) {
      if (sellerId.equals(totals.optJSONObject(i).optString("sellerId"))) return totals.optJSONObject(i);
    }
    return new JSONObject();
  }

  /** Taps the button of the card that shows anchor. */
  static void tapInCard(SellerApp app, String anchor, String button) {
    View view = app.find(anchor);
    // Moves up one ancestor at a time and searches that ancestor's whole subtree, so the closest
    // enclosing group containing the button wins. The test fails once no parent is a ViewGroup.
    while (view.getParent() instanceof ViewGroup) {
      view = (View) view.getParent();
      List<TextView> found = new java.util.ArrayList<>();
      collect(view, button, found);
      if (!found.isEmpty()) {
        found.get(0).performClick();
        app.settle();
        return;
      }
    }
    throw new AssertionError("no " + button + " near " + anchor);
  }

  /**
   * Unlike SellerApp's walk, this one does not skip hidden views, and tapInCard does not check
   * whether the match is enabled.
   */
  private static void collect(View view, String text, List<TextView> found) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add((TextView) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
  }

  /** Another device signs this session out on the service. */
  static void revoke(String token) throws Exception {
    // Sends the logout command for the seller role with this token, as a second device would, and
    // requires 200.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://www.storefront.example/api/v1/command").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.getOutputStream().write("{\"command\":\"logout\",\"role\":\"seller\",\"args\":{}}".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, connection.getResponseCode());
  }

  static int snapshotStatus(String token) throws Exception {
    // Reads only the status code of a seller snapshot request made with the token; the body is not
    // read.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://www.storefront.example/api/v1/snapshot?role=seller").openConnection();
    connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection.getResponseCode();
  }
}
