/*
 * Checks LiveUpdateInbox, which compares successive order snapshots and keeps a list of changes.
 * observe takes each snapshot; visible returns the entries for orders present in a given snapshot,
 * filtered by location id, with "" for all. The first accepted snapshot only sets the baseline;
 * after that, a new order status or seller-share status adds one entry, and a state already listed
 * adds none. Snapshots with a connection error, access other than "approved", or lastSyncedAt 0
 * change nothing, not even the baseline.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateInboxTest {
  private LiveUpdateInbox inbox;

  @Before public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    // A fresh inbox is built before each test, for the seller role, on its own named preferences
    // file.
    inbox = new LiveUpdateInbox(context, "https://www.storefront.example/api/v1", "seller",
        context.getSharedPreferences("inbox-test", Context.MODE_PRIVATE));
  }

  /**
   * Each order carries one seller share in status "pending", so a change to the share can be
   * tested apart from the order's own status.
   */
  private static JSONObject order(String id, String location, String status) throws Exception {
    return new JSONObject().put("id", id).put("locationId", location).put("status", status)
        .put("sellerTotals", new JSONArray().put(new JSONObject().put("sellerId", "seller-mira").put("status", "pending")));
  }

  /**
   * lastSyncedAt is a fixed nonzero time, and an empty error means the sync succeeded; ok builds
   * the approved, error-free form.
   */
  private static JSONObject snapshot(String access, String error, JSONObject... orders) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject o : orders) list.put(o);
    return new JSONObject()
        .put("session", new JSONObject().put("username", "mira_store").put("accessStatus", access))
        .put("lastSyncedAt", 1_700_000_000_000L).put("connectionError", error).put("orders", list);
  }

  private static JSONObject ok(JSONObject... orders) throws Exception {
    return snapshot("approved", "", orders);
  }

  private static String orderIds(JSONArray entries) {
    StringBuilder ids = new StringBuilder();
    // Ids are joined with spaces in list order, so a string such as "o-2 o-1" checks ordering as
    // well as content.
    for (int i = 0; i < entries.length(); i++) ids.append(entries.optJSONObject(i).optString("orderId")).append(' ');
    return ids.toString().trim();
  }

  @Test public void firstSyncOnlyRecordsAndEachNewStateAddsOneEntry() throws Exception {
    inbox.observe(ok(order("o-1", "loc-a", "placed"), order("o-2", "loc-a", "placed")));
    // visible is given a snapshot that still holds o-1, and it shows nothing, because the first
    // observe only recorded the baseline.
    assertEquals("existing orders never fill the inbox", 0, inbox.visible(ok(order("o-1", "loc-a", "placed")), "").length());

    JSONObject ready = ok(order("o-1", "loc-a", "ready"), order("o-2", "loc-a", "placed"));
    inbox.observe(ready);
    JSONArray entries = inbox.visible(ready, "");
    assertEquals(1, entries.length());
    assertEquals("o-1", entries.getJSONObject(0).getString("orderId"));
    // A new entry starts unread.
    assertEquals(false, entries.getJSONObject(0).getBoolean("read"));

    inbox.observe(ready);
    assertEquals("the same state again adds nothing", 1, inbox.visible(ready, "").length());

    // A change inside a seller share also counts, and returning to a state already listed adds nothing.
    JSONObject shareReady = order("o-1", "loc-a", "ready");
    // Only the seller share changes to "ready"; the order's own status was already "ready".
    shareReady.getJSONArray("sellerTotals").getJSONObject(0).put("status", "ready");
    inbox.observe(ok(shareReady, order("o-2", "loc-a", "placed")));
    // Both entries belong to o-1, which is in the ready snapshot, so both are shown; observing
    // ready again returns to a state already listed and adds nothing.
    assertEquals(2, inbox.visible(ready, "").length());
    inbox.observe(ready);
    assertEquals(2, inbox.visible(ready, "").length());
  }

  @Test public void visibleFiltersByLocationNewestFirstAndMarkReadAllMarksEveryEntry() throws Exception {
    inbox.observe(ok(order("o-1", "loc-a", "placed"), order("o-2", "loc-b", "placed")));
    inbox.observe(ok(order("o-1", "loc-a", "ready"), order("o-2", "loc-b", "placed")));
    JSONObject both = ok(order("o-1", "loc-a", "ready"), order("o-2", "loc-b", "ready"));
    inbox.observe(both);

    // o-2 changed last, so it comes first.
    assertEquals("o-2 o-1", orderIds(inbox.visible(both, "")));
    assertEquals("o-1", orderIds(inbox.visible(both, "loc-a")));
    assertEquals("o-2", orderIds(inbox.visible(both, "loc-b")));
    // o-2 has entries, but only orders in the snapshot passed to visible are listed.
    assertEquals("only orders in the snapshot", "o-1", orderIds(inbox.visible(ok(order("o-1", "loc-a", "ready")), "")));

    // "*" targets every entry; the call returns true here, where two unread entries exist.
    assertTrue(inbox.markRead(both, "*"));
    JSONArray entries = inbox.visible(both, "");
    assertEquals(2, entries.length());
    for (int i = 0; i < entries.length(); i++) assertTrue(entries.getJSONObject(i).getBoolean("read"));
  }

  @Test public void failedOrUnapprovedSnapshotsRecordNothing() throws Exception {
    JSONObject placed = ok(order("o-1", "loc-a", "placed"));
    JSONObject ready = ok(order("o-1", "loc-a", "ready"));

    // Before any clean sync: an errored snapshot must not become the baseline.
    inbox.observe(snapshot("approved", "Cannot reach Storefront.", order("o-1", "loc-a", "received")));
    inbox.observe(placed);
    assertEquals(0, inbox.visible(placed, "").length());

    inbox.observe(snapshot("approved", "Cannot reach Storefront.", order("o-1", "loc-a", "ready")));
    inbox.observe(snapshot("pending", "", order("o-1", "loc-a", "ready")));
    // lastSyncedAt 0 marks a snapshot as never synced, so it is ignored like the errored and
    // pending ones.
    JSONObject neverSynced = ok(order("o-1", "loc-a", "ready")).put("lastSyncedAt", 0);
    inbox.observe(neverSynced);
    assertEquals(0, inbox.visible(ready, "").length());

    // Had any of them updated what was seen, this change would not be noticed.
    inbox.observe(ready);
    // The baseline is still "placed", so the move to "ready" adds exactly one entry.
    assertEquals(1, inbox.visible(ready, "").length());
  }
}
