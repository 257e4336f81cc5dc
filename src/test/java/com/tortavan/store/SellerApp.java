/*
 * Gives tests a user-level handle on MallActivity under Robolectric. launch clears static
 * singletons by reflection and then builds and sets up the activity. Each action (tap, type,
 * choose, menu) ends in settle, so the repository's worker and the main looper have run before the
 * next assertion. Screen queries walk the visible view tree of the top showing dialog, or of the
 * activity window when no dialog shows, and match TextViews by their text. signIn and register are
 * built from tap and type, so they depend on the exact labels the app shows.
 */
package com.tortavan.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavan.stub.StorefrontStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MallActivity as a user would, against the stand-in service. */
final class SellerApp {
  /**
   * Credentials for signIn; each username pairs with the password constant after it.
   */
  static final String MIRA = "mira_store";
  static final String MIRA_PASSWORD = "MiraStore#2025";
  static final String BEN = "ben_bakery";
  static final String BEN_PASSWORD = "BenBakery#2025";

  /**
   * Kept so tests can recreate the activity through it, and so activity() can reach the current
   * instance.
   */
  final ActivityController<MallActivity> controller;

  private SellerApp(ActivityController<MallActivity> controller) {
    this.controller = controller;
    // Settles at construction, so the first assertion sees the screen after the initial work has
    // run, not the state before it.
    settle();
  }

  /** A fresh install: the singletons of an earlier test are dropped, as after a process restart. */
  static SellerApp launch() {
    StorefrontStub.ensureRunning();
    // Forgetting both singletons makes RemoteMallRepository.get build a new instance for this
    // activity instead of returning the one an earlier test left behind.
    forget(RemoteMallRepository.class);
    forget(AppUpdater.class);
    return new SellerApp(Robolectric.buildActivity(MallActivity.class).setup());
  }

  /** Launches with the given repository in place of the default one. */
  static SellerApp launchWith(RemoteMallRepository repository) {
    StorefrontStub.ensureRunning();
    forget(AppUpdater.class);
    // Puts the given repository into the same static field that forget clears, so
    // RemoteMallRepository.get returns it; only AppUpdater is forgotten here.
    try {
      Field instance = RemoteMallRepository.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, repository);
    } catch (ReflectiveOperationException impossible) {
      // A missing or inaccessible field becomes an AssertionError, so the test fails at once
      // instead of running with the old instance.
      throw new AssertionError(impossible);
    }
    return new SellerApp(Robolectric.buildActivity(MallActivity.class).setup());
  }

  /**
   * Sets the static field named instance to null; a class without such a field makes the lookup
   * throw and the test fail.
   */
  static void forget(Class<?> singleton) {
    try {
      Field instance = singleton.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException impossible) {
      throw new AssertionError(impossible);
    }
  }

  MallActivity activity() {
    return controller.get();
  }

  RemoteMallRepository repository() {
    return RemoteMallRepository.get(activity());
  }

  JSONObject snapshot() {
    return repository().snapshot();
  }

  /** Waits until the repository's worker and the main thread have nothing left to do. */
  void settle() {
    try {
      for (int round = 0; round < 4; round++) {
        // Waiting on a no-op's future blocks until worker has reached it. The main looper is then
        // idled, so callbacks posted by that work run. Four rounds cover work that passes back and
        // forth between the threads up to four times. Each wait fails after 30 s.
        repository().worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
      }
    } catch (Exception failed) {
      throw new AssertionError(failed);
    }
  }

  /** Waits up to 20 s for a condition that other threads make true. */
  void await(java.util.function.BooleanSupplier condition) {
    // Uses a wall-clock deadline. Each pass settles and then sleeps 50 ms, so threads other than
    // worker and the main looper get time. The timeout message includes screen().
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) throw new AssertionError("timed out; on screen:" + screen());
      settle();
      try { Thread.sleep(50); } catch (InterruptedException stop) { throw new AssertionError(stop); }
    }
  }

  /** The top showing dialog, or null. */
  Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // Scans from the newest shown dialog backwards and skips any that are no longer showing, so
    // the most recent open dialog wins.
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
    return null;
  }

  View root() {
    Dialog top = dialog();
    // While a dialog shows, every query searches only its window, so text behind it in the
    // activity is not found.
    return top != null ? top.getWindow().getDecorView() : activity().getWindow().getDecorView();
  }

  List<TextView> texts(Predicate<String> matches) {
    List<TextView> found = new ArrayList<>();
    collect(root(), matches, found);
    return found;
  }

  private static void collect(View view, Predicate<String> matches, List<TextView> found) {
    // A hidden or gone view stops the walk for its whole subtree. Visibility is checked only from
    // root downwards.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && matches.test(((TextView) view).getText().toString())) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), matches, found);
    }
  }

  String screen() {
    StringBuilder screen = new StringBuilder();
    // Joins every visible non-empty text for failure messages; texts A and B give " | A | B".
    for (TextView shown : texts(text -> !text.isEmpty())) screen.append(" | ").append(shown.getText());
    return screen.toString();
  }

  boolean shows(String text) {
    // Substring match, unlike find and enabled, which need the whole text.
    return !texts(shown -> shown.contains(text)).isEmpty();
  }

  TextView find(String text) {
    List<TextView> found = texts(text::equals);
    // Returns the first exact match in depth-first order, with a parent before its children.
    assertTrue("not on screen: " + text, !found.isEmpty());
    return found.get(0);
  }

  boolean enabled(String text) {
    return texts(text::equals).stream().anyMatch(View::isEnabled);
  }

  /** Taps the first enabled view with exactly this text, or whose text is this text and a count in brackets. */
  void tap(String text) {
    // Also accepts a bracketed count, so tap("Needs preparation") hits "Needs preparation (3)".
    // Disabled matches are dropped and the first remaining one in tree order is clicked.
    List<TextView> found = texts(shown -> shown.equals(text) || shown.startsWith(text + " ("));
    found.removeIf(view -> !view.isEnabled());
    assertTrue("no enabled " + text + " on screen:" + screen(), !found.isEmpty());
    found.get(0).performClick();
    settle();
  }

  /** The input below the given label. */
  EditText field(String label) {
    TextView caption = find(label);
    ViewGroup parent = (ViewGroup) caption.getParent();
    // Expects the EditText to be the label's next sibling in the same parent. If the label is the
    // last child, getChildAt returns null.
    return (EditText) parent.getChildAt(parent.indexOfChild(caption) + 1);
  }

  SellerApp type(String label, String value) {
    field(label).setText(value);
    return this;
  }

  /** Picks an entry of a list dialog, such as the location chooser. */
  void choose(String item) {
    AlertDialog list = (AlertDialog) dialog();
    assertNotNull("no list dialog", list);
    ListView view = list.getListView();
    for (int i = 0; i < view.getAdapter().getCount(); i++) {
      // Compares String.valueOf of each adapter item with the exact text before clicking that
      // position.
      if (item.equals(String.valueOf(view.getAdapter().getItem(i)))) {
        shadowOf(list).clickOnItem(i);
        settle();
        return;
      }
    }
    throw new AssertionError("no item " + item);
  }

  void signIn(String username, String password) {
    tap("Sign in with username");
    type("Username", username).type("Password", password);
    tap("Sign in");
  }

  /** Creates an account through the registration form; returns its username. */
  String register(String password) {
    // Base 36 of nanoTime gives a new name on each call, so repeated registrations in one run do
    // not collide; 1295 gives "seller_zz".
    String username = "seller_" + Long.toString(System.nanoTime(), 36);
    tap("Create an account");
    type("Full name", "Rosa Lim").type("Username", username).type("Password", password)
        .type("Confirm password", password).type("IRich referral username (required)", "sponsor_one");
    tap("Create account");
    return username;
  }

  void menu(int id) {
    // The assertion fails when the shadow cannot click a menu item with this id.
    assertTrue(shadowOf(activity()).clickMenuItem(id));
    settle();
  }
}
