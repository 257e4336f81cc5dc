/*
 * Tests how RemoteMallRepository handles commands, sessions and recovery, against a scripted local
 * HTTPS server whose replies each test queues and against the stub service. The scripted server
 * records each request as "METHOD uri body" and answers from the reply queue in order, replacing
 * "$RID" with the request id it finds in the request, so a reply can echo the client's id or
 * contradict it. Calls run on the repository's own worker through on, which unwraps
 * ExecutionException so tests catch ApiException directly. Most tests follow the pending-request
 * record: a save with an unknown outcome is kept under its request id, resent with that id, blocks
 * other commands, and clears only when the server confirms completion or cancellation.
 */
package com.tortavan.store;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tortavan.store.RemoteMallRepository.ApiException;
import com.tortavan.stub.StorefrontStub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteMallRepositoryTest {
  private static final String STUB = "https://www.storefront.example/api/v1";
  /**
   * Request ids are "sv1-", digits, "-", then 36 characters of lowercase hex and dashes.
   */
  private static final Pattern REQUEST_ID = Pattern.compile("sv1-[0-9]+-[0-9a-f-]{36}");

  private Context context;
  private HttpsServer server;
  private String base;
  /** Replies of the scripted server, in order: status and body; "$RID" becomes the request's requestId. */
  private final Queue<Object[]> replies = new ConcurrentLinkedQueue<>();
  /** What the scripted server received: "METHOD uri body". */
  private final List<String> received = new CopyOnWriteArrayList<>();

  @Before public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // The server's key and certificate come from the PKCS12 file named by the stub.keystore system
    // property.
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    // Only key managers are given; null trust managers and random source take the defaults, since
    // the server needs only its own key.
    tls.init(kmf.getKeyManagers(), null, null);
    // Port 0 takes a free port on loopback, read back when base is built.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::answer);
    server.start();
    // The client addresses the server by this host name with the chosen port, the same path prefix
    // as STUB but a different service URL.
    base = "https://www.storefront.example:" + server.getAddress().getPort() + "/api/v1";
  }

  @After public void tearDown() {
    server.stop(0);
  }

  private void answer(HttpExchange ex) {
    try (ex) {
      String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      String request = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body;
      received.add(request);
      Object[] next = replies.poll();
      // When the queue is empty the server answers 599, so an unexpected extra request gets a
      // failure rather than a scripted success.
      if (next == null) next = new Object[] {599, "{\"ok\":false}"};
      Matcher id = REQUEST_ID.matcher(request);
      // find searches the whole request, URI and body, so an id in a receipt query string is found
      // too; without one, "$RID" becomes "".
      byte[] out = ((String) next[1]).replace("$RID", id.find() ? id.group() : "").getBytes(UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.getResponseHeaders().set("Connection", "close"); // no kept-alive socket outlives this server
      ex.sendResponseHeaders((Integer) next[0], out.length);
      try (OutputStream stream = ex.getResponseBody()) { stream.write(out); }
    } catch (Exception ignored) {
      // the client went away
    }
  }

  private void reply(int status, String body) {
    replies.add(new Object[] {status, body});
  }

  /**
   * An approved session in the given role with all six collections except the one named by
   * without, plus one product "p-cached" that marks this snapshot as the cached one.
   */
  private static String snap(String activeRole, String without) throws Exception {
    JSONObject s = new JSONObject().put("session", new JSONObject().put("username", "mira_store")
        .put("activeRole", activeRole).put("accessStatus", "approved").put("sellerId", "seller-mira"))
        .put("carts", new JSONObject());
    for (String key : new String[] {"locations", "products", "sellers", "riders", "centers", "orders"}) {
      if (!key.equals(without)) s.put(key, new JSONArray());
    }
    s.getJSONArray("products").put(new JSONObject().put("id", "p-cached"));
    return s.toString();
  }

  private static final String SNAP;
  static {
    // Wraps the checked JSON exception so the constant can be set in a static block.
    try { SNAP = snap("seller", ""); } catch (Exception e) { throw new AssertionError(e); }
  }

  private static String receipt(String status, String result) {
    // The receipt's inner requestId echoes the client's id through "$RID", and its command is set
    // only when the status is "completed".
    return "{\"ok\":true,\"result\":{\"status\":\"" + status + "\",\"requestId\":\"$RID\",\"command\":\""
        + ("completed".equals(status) ? "saveProduct" : "") + "\",\"result\":" + result + "},\"snapshot\":" + SNAP + "}";
  }

  private static String error(String code) {
    return "{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":\"" + code + "\"}}";
  }

  private static <T> T on(RemoteMallRepository repo, Callable<T> job) throws Exception {
    try {
      // Runs the job on the repository's worker, as the repository's own calls do, and gives up
      // after 60 seconds instead of hanging.
      return repo.worker.submit(job).get(60, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Returns the expected ApiException, lets any other exception propagate, and fails if the job
   * succeeds.
   */
  private static ApiException refused(RemoteMallRepository repo, Callable<?> job) throws Exception {
    try {
      on(repo, job);
    } catch (ApiException expected) {
      return expected;
    }
    throw new AssertionError("not refused");
  }

  private static JSONObject args(String name) throws Exception {
    return new JSONObject().put("id", "p-new").put("name", name).put("price", 100);
  }

  private static String pendingId(RemoteMallRepository repo) {
    JSONObject pending = repo.snapshot().optJSONObject("pendingRequest");
    return pending == null ? null : pending.optString("requestId");
  }

  /** Signs in on the scripted server. */
  private RemoteMallRepository scripted() throws Exception {
    RemoteMallRepository repo = new RemoteMallRepository(context, base, "seller");
    // expiresAt is in seconds, one hour ahead, so the session is valid.
    reply(200, "{\"ok\":true,\"token\":\"tok-1\",\"expiresAt\":" + (System.currentTimeMillis() / 1000 + 3600)
        + ",\"result\":{\"ok\":true},\"snapshot\":" + SNAP + "}");
    on(repo, () -> repo.execute("login", new JSONObject().put("username", "Mira_Store").put("password", "x")));
    assertTrue(repo.hasSession());
    // Clears the login request so each test counts only its own traffic.
    received.clear();
    return repo;
  }

  /** A save whose outcome is unknown (HTTP 500 after the body was sent); returns its requestId. */
  private String unknownSave(RemoteMallRepository repo, JSONObject args) throws Exception {
    // A 500 means the body was sent but the result is unknown, so the repository must keep a
    // record whose id has the REQUEST_ID form.
    reply(500, error("server_error"));
    ApiException e = refused(repo, () -> repo.execute("saveProduct", args));
    assertTrue(e.outcomeUnknown);
    String id = pendingId(repo);
    assertTrue("record kept after 500", id != null && REQUEST_ID.matcher(id).matches());
    return id;
  }

  private long commandsSent() {
    return received.stream().filter(r -> r.startsWith("POST /api/v1/command ")).count();
  }

  @Test public void unknownOutcomeKeepsRecordRetriesWithSameIdAndBlocksOtherChanges() throws Exception {
    RemoteMallRepository repo = scripted();
    JSONObject save = args("Rice");
    String id = unknownSave(repo, save);
    assertTrue(repo.snapshot().getJSONObject("pendingRequest").getBoolean("canRetry"));

    // Retry: receipt still unknown, resent with the same id; a 2xx without a result is not a confirmation.
    reply(200, receipt("unknown", "null"));
    reply(200, "{\"ok\":true,\"requestId\":\"$RID\"}");
    // args("Rice") holds the same content as the pending save, so it counts as a retry and is
    // sent; a 2xx reply with no result gives "result_missing" and keeps the record.
    assertEquals("result_missing", refused(repo, () -> repo.execute("saveProduct", args("Rice"))).code);
    assertTrue(received.get(received.size() - 1).contains("\"requestId\":\"" + id + "\""));
    assertEquals(id, pendingId(repo));

    // A result confirming another request id is not a confirmation either.
    reply(200, receipt("unknown", "null"));
    // The reply names a request id that is not the pending one, so even with a result it does not
    // confirm the save.
    reply(200, "{\"ok\":true,\"requestId\":\"sv1-1-other\",\"result\":{\"ok\":true,\"id\":\"p-new\"},\"snapshot\":" + SNAP + "}");
    assertEquals("request_receipt_mismatch", refused(repo, () -> repo.execute("saveProduct", save)).code);
    assertEquals(id, pendingId(repo));

    int before = received.size();
    // A save with other content, or another command such as advanceSeller, is refused locally with
    // 409 "pending_request", and before == received.size() shows nothing reached the server.
    ApiException other = refused(repo, () -> repo.execute("saveProduct", args("Coffee")));
    assertEquals(409, other.status);
    assertEquals("pending_request", other.code);
    assertEquals("pending_request", refused(repo, () -> repo.execute("advanceSeller",
        new JSONObject().put("orderId", "order-1"))).code);
    assertEquals("nothing sent while a record is pending", before, received.size());
    assertEquals(id, pendingId(repo));
  }

  @Test public void retriedSaveKeepsRecordOnRejectionUntilServerSaysCancelled() throws Exception {
    RemoteMallRepository repo = scripted();
    String id = unknownSave(repo, args("Rice"));
    // The 409 only concerns this attempt; the first one may still have been applied.
    reply(200, receipt("unknown", "null"));
    // A 409 on a retry concerns only that attempt, since the first attempt may still have been
    // applied, so the record stays.
    reply(409, error("version_conflict"));
    assertEquals("version_conflict", refused(repo, () -> repo.execute("saveProduct", args("Rice"))).code);
    assertEquals(id, pendingId(repo));

    reply(200, receipt("unknown", "null"));
    // Only "request_cancelled" tells the client the request will never apply, so it clears the
    // record.
    reply(409, error("request_cancelled"));
    assertEquals("request_cancelled", refused(repo, () -> repo.execute("saveProduct", args("Rice"))).code);
    assertNull(pendingId(repo));
  }

  @Test public void replayedRequestIsReportedAsConfirmed() throws Exception {
    RemoteMallRepository repo = scripted();
    String id = unknownSave(repo, args("Rice"));
    reply(200, receipt("unknown", "null"));
    // "replayed" means the server had already applied this id, so the result is reported as a
    // recovered, completed request with a notice, and the record is cleared.
    reply(200, "{\"ok\":true,\"requestId\":\"$RID\",\"replayed\":true,\"result\":{\"ok\":true,\"id\":\"p-new\"},\"snapshot\":" + SNAP + "}");
    JSONObject result = on(repo, () -> repo.execute("saveProduct", args("Rice")));
    assertTrue(received.get(received.size() - 1).contains(id));
    assertTrue(result.getBoolean("recoveredRequest"));
    assertEquals("completed", result.getString("recoveryStatus"));
    assertEquals("p-new", result.getString("id"));
    assertFalse(repo.snapshot().getString("recoveryNotice").isEmpty());
    assertNull(pendingId(repo));
  }

  @Test public void recoverPendingCancelsAnUnknownRequestAndClosesItAsNotApplied() throws Exception {
    RemoteMallRepository repo = scripted();
    // With no record, recoverPending sends nothing the test relies on and returns status "none".
    assertEquals("none", on(repo, repo::recoverPending).getString("recoveryStatus"));

    String id = unknownSave(repo, args("Rice"));
    reply(200, receipt("unknown", "null"));
    // The second reply answers the cancel request; an "unknown" receipt there is no confirmation,
    // so recoverPending fails with "receipt_unconfirmed" and the record stays.
    reply(200, receipt("unknown", "null"));
    assertEquals("receipt_unconfirmed", refused(repo, repo::recoverPending).code);
    assertEquals("cancel not confirmed: record kept", id, pendingId(repo));

    received.clear();
    reply(200, receipt("unknown", "null"));
    reply(200, receipt("cancelled", "null"));
    JSONObject result = on(repo, repo::recoverPending);
    // Recovery sends exactly two requests: a GET of the receipt for the pending id, then a POST
    // cancelling that id.
    assertEquals(2, received.size());
    assertTrue(received.get(0).startsWith("GET /api/v1/receipt?role=seller&requestId=" + id));
    assertTrue(received.get(1).startsWith("POST /api/v1/receipt/cancel ") && received.get(1).contains(id));
    assertTrue(result.getBoolean("recoveredRequest"));
    assertEquals("cancelled", result.getString("recoveryStatus"));
    assertTrue(result.getString("recoveryMessage").contains("not applied"));
    assertNull(pendingId(repo));
  }

  @Test public void recoverPendingConfirmsACompletedRequestWithoutResending() throws Exception {
    RemoteMallRepository repo = scripted();
    unknownSave(repo, args("Rice"));
    received.clear();
    // A completed receipt confirms the save from the server's stored result, so nothing is resent
    // and only one request is made.
    reply(200, receipt("completed", "{\"ok\":true,\"id\":\"p-new\",\"version\":1}"));
    JSONObject result = on(repo, repo::recoverPending);
    assertEquals("only the receipt was read", 1, received.size());
    assertEquals("completed", result.getString("recoveryStatus"));
    assertEquals("p-new", result.getString("id"));
    assertTrue(result.getString("recoveryMessage").contains("confirmed"));
    assertEquals(result.getString("recoveryMessage"), repo.snapshot().getString("recoveryNotice"));
    assertNull(pendingId(repo));
  }

  @Test public void snapshotOfAnotherRoleOrMissingACollectionIsRefused() throws Exception {
    RemoteMallRepository repo = new RemoteMallRepository(context, base, "seller");
    // The login reply's snapshot is for the delivery role, so the login must fail and leave no
    // session.
    reply(200, "{\"ok\":true,\"token\":\"tok-1\",\"expiresAt\":" + (System.currentTimeMillis() / 1000 + 3600)
        + ",\"result\":{\"ok\":true},\"snapshot\":" + snap("delivery", "") + "}");
    assertEquals("snapshot_incomplete", refused(repo, () -> repo.execute("login",
        new JSONObject().put("username", "mira_store").put("password", "x"))).code);
    assertFalse("not signed in from another role's workspace", repo.hasSession());

    RemoteMallRepository signedIn = scripted();
    for (String bad : new String[] {snap("shopping", ""), snap("seller", "orders"), snap("seller", "riders")}) {
      // p-cached becomes p-bad, so if a bad snapshot were taken the product list would show it.
      reply(200, "{\"ok\":true,\"result\":" + bad.replace("p-cached", "p-bad") + "}");
      assertEquals(bad, "snapshot_incomplete", refused(signedIn, () -> { signedIn.refresh(); return null; }).code);
      JSONObject shown = signedIn.snapshot();
      // Each refused refresh reports a connection error but keeps the last good snapshot's
      // products.
      assertFalse(shown.getString("connectionError").isEmpty());
      assertEquals("p-cached", shown.getJSONArray("products").getJSONObject(0).getString("id"));
    }
  }

  // ------------------------------------------------------------ against the stand-in service

  private RemoteMallRepository signedInOnStub() throws Exception {
    StorefrontStub.ensureRunning();
    RemoteMallRepository repo = new RemoteMallRepository(context, STUB, "seller");
    // Requires the stub service started by ensureRunning and the sample account's credentials.
    on(repo, () -> repo.execute("login", new JSONObject().put("username", "mira_store").put("password", "MiraStore#2025")));
    assertTrue(repo.hasSession());
    return repo;
  }

  @Test public void loginIsKeptForThisServiceAndRoleUntilItExpires() throws Exception {
    RemoteMallRepository first = signedInOnStub();
    RemoteMallRepository next = new RemoteMallRepository(context, STUB, "seller");
    // A new repository for the same service URL and role finds the stored session and token;
    // another role or another service URL finds none.
    assertTrue(next.hasSession());
    assertEquals(first.token(), next.token());
    on(next, () -> { next.refresh(); return null; });
    assertEquals("mira_store", next.snapshot().getJSONObject("session").getString("username"));
    assertFalse(new RemoteMallRepository(context, STUB, "delivery").hasSession());
    assertFalse(new RemoteMallRepository(context, base, "seller").hasSession());

    AuthVault vault = new AuthVault(context);
    // Stores an expiry one second in the past, in seconds like the login reply.
    vault.save(vault.read().put("expiresAt", System.currentTimeMillis() / 1000 - 1));
    RemoteMallRepository expired = new RemoteMallRepository(context, STUB, "seller");
    assertFalse(expired.hasSession());
    JSONObject shown = expired.snapshot();
    assertTrue(shown.getBoolean("requiresSignIn"));
    assertTrue(shown.getString("sessionNotice").contains("expired"));
    // An expired session is refused, the snapshot asks for sign-in with a notice, and the stored
    // token is erased.
    assertEquals("", vault.read().optString("token"));
  }

  @Test public void rejectedSaveDropsItsRecordAndConfirmedSaveClearsIt() throws Exception {
    RemoteMallRepository repo = signedInOnStub();
    // A base-36 nanoTime suffix makes a product id that does not exist yet.
    String id = "test-product-" + Long.toString(System.nanoTime(), 36);
    JSONObject product = new JSONObject().put("id", id).put("sellerId", "seller-mira").put("locationId", "loc-tagum")
        .put("name", "Test Calamansi").put("category", "Fruit").put("unit", "bag").put("description", "")
        .put("price", 5000).put("stock", 3).put("pointsPerUnit", 0).put("active", false)
        .put("images", new JSONArray());

    // expectedVersion 1 for a product that does not exist yields version_conflict on a first
    // attempt, a definite refusal, so no record is kept.
    ApiException conflict = refused(repo, () -> repo.execute("saveProduct", new JSONObject(product.toString()).put("expectedVersion", 1)));
    assertEquals("version_conflict", conflict.code);
    assertFalse(conflict.outcomeUnknown);
    assertNull("a first attempt refused with 409 was surely not applied", pendingId(repo));

    // expectedVersion 0 creates the product; the confirmed save leaves no record and the product
    // appears in the snapshot.
    JSONObject saved = on(repo, () -> repo.execute("saveProduct", new JSONObject(product.toString()).put("expectedVersion", 0)));
    assertEquals(id, saved.getString("id"));
    assertNull(pendingId(repo));
    assertTrue(repo.snapshot().getJSONArray("products").toString().contains("\"" + id + "\""));
  }
}
