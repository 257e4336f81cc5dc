/*
 * Stand-in for the Storefront service (https://www.storefront.example/api/v1) and the app-update
 * host (https://www.acme-mall.example), used for local runs and tests of the Seller app. It is NOT
 * the real service: data lives in memory, seeded from stubs/seed.json at start, and every answer is
 * computed from that state. Both host names resolve to 127.0.0.1 (-Djdk.net.hosts.file), so one
 * HTTPS server on 127.0.0.1:443 serves /api/v1/... (Storefront) and /downloads/... (update host).
 * Settings (system properties): stub.keystore, stub.keystorePassword, stub.seed, stub.port,
 * stub.tokenTtlSeconds, stub.release.{apk,versionCode,versionName,signer,package}.
 */
package com.tortavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StorefrontStub {
  private static final String API = "/api/v1/";
  private static final String APK_NAME = "Acme Mall-Seller-release.apk";
  private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("register", "login",
      "logout", "updateProfile", "changePassword", "requestAccess", "saveProduct", "advanceSeller"));
  private static final Set<String> RECEIPTED = new HashSet<>(Arrays.asList("saveProduct", "advanceSeller"));
  private static final String REQUEST_ID = "[A-Za-z0-9_.:-]{8,128}";
  private static final int MAX_JSON = 1024 * 1024, MAX_JPEG = 2 * 1024 * 1024, MAX_IMAGES = 6;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static boolean running;
  private static HttpsServer started; // null when another class loader or process holds the port

  // In-memory state; every access holds the instance lock (handlers synchronize on this).
  private final Map<String, JSONObject> locations = new LinkedHashMap<>(), centers = new LinkedHashMap<>(),
      riders = new LinkedHashMap<>(), sellers = new LinkedHashMap<>(), products = new LinkedHashMap<>(),
      orders = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(), receipts = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Media> media = new HashMap<>();
  private final List<JSONObject> accessRequests = new ArrayList<>();

  private static final class Session {
    final String username; final long expiresAt; boolean revoked;
    Session(String username, long expiresAt) { this.username = username; this.expiresAt = expiresAt; }
  }
  private static final class Media {
    final String owner; final byte[] bytes;
    Media(String owner, byte[] bytes) { this.owner = owner; this.bytes = bytes; }
  }
  /** An API rejection: answered as {"ok":false,"error":{"code","message"}} with this status. */
  @SuppressWarnings("serial")
  private static final class Fail extends RuntimeException {
    final int status; final String code;
    Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }
  private static final class Reply {
    final int status; final String type; final byte[] body; final File file;
    Reply(int status, String type, byte[] body, File file) { this.status = status; this.type = type; this.body = body; this.file = file; }
    static Reply json(int status, Object value) {
      return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8), null);
    }
  }

  // ---------------------------------------------------------------- start-up

  /**
   * Starts the stub once per JVM. A second Robolectric sandbox (another class loader) finds the
   * port taken and uses the server that is already listening.
   */
  public static synchronized void ensureRunning() {
    if (running) return;
    HttpsServer server;
    try {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
          Integer.getInteger("stub.port", 443)), 50);
    } catch (BindException alreadyRunning) {
      running = true;
      return;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot open the Storefront stub port: " + e, e);
    }
    try {
      String seed = System.getProperty("stub.seed", "stubs/seed.json");
      StorefrontStub stub = new StorefrontStub(new JSONObject(
          new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)));
      server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
      server.createContext("/", stub::handle);
      server.setExecutor(new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "storefront-stub");
        t.setDaemon(true);
        return t;
      }));
      // The dispatcher thread inherits daemon status from the thread that starts the server.
      Thread starter = new Thread(server::start, "storefront-stub-start");
      starter.setDaemon(true);
      starter.start();
      starter.join();
      started = server;
      running = true;
    } catch (Exception e) {
      server.stop(0);
      throw new IllegalStateException("Cannot start the Storefront stub: " + e, e);
    }
  }

  public static void main(String[] args) throws Exception {
    ensureRunning();
    if (started == null) {
      System.err.println("Port " + Integer.getInteger("stub.port", 443) + " is already taken; not starting.");
      System.exit(1);
    }
    System.out.println("Storefront stub listening on 127.0.0.1:" + Integer.getInteger("stub.port", 443));
    Thread.currentThread().join();
  }

  private static SSLContext sslContext() throws Exception {
    String path = System.getProperty("stub.keystore");
    if (path == null || path.isEmpty()) throw new IllegalStateException("Set -Dstub.keystore to a PKCS12 key store.");
    char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(path)) { keys.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  // ---------------------------------------------------------------- seed

  private StorefrontStub(JSONObject seed) throws Exception {
    index(seed.getJSONArray("locations"), locations);
    index(seed.getJSONArray("centers"), centers);
    index(seed.getJSONArray("riders"), riders);
    index(seed.getJSONArray("sellers"), sellers);
    JSONArray people = seed.getJSONArray("accounts");
    for (int i = 0; i < people.length(); i++) {
      JSONObject a = new JSONObject(people.getJSONObject(i).toString());
      String password = (String) a.remove("password");
      setPassword(a, password);
      accounts.put(a.getString("username"), a);
    }
    JSONArray items = seed.getJSONArray("products");
    for (int i = 0; i < items.length(); i++) {
      JSONObject p = new JSONObject(items.getJSONObject(i).toString());
      p.put("locationId", known(sellers, p.getString("sellerId")).getString("locationId"))
          .put("images", new JSONArray()).put("version", 1);
      products.put(p.getString("id"), p);
    }
    JSONArray placed = seed.getJSONArray("orders");
    long now = System.currentTimeMillis();
    for (int i = 0; i < placed.length(); i++) {
      JSONObject o = placeOrder(placed.getJSONObject(i), now - (placed.length() - i) * 3_600_000L);
      orders.put(o.getString("id"), o);
    }
  }

  private static void index(JSONArray rows, Map<String, JSONObject> into) throws Exception {
    for (int i = 0; i < rows.length(); i++) into.put(rows.getJSONObject(i).getString("id"), rows.getJSONObject(i));
  }

  private static JSONObject known(Map<String, JSONObject> map, String id) {
    JSONObject row = map.get(id);
    if (row == null) throw new IllegalStateException("Seed refers to unknown id " + id);
    return row;
  }

  /** Builds a placed order: items from the products, seller shares and totals from the location's fees. */
  private JSONObject placeOrder(JSONObject spec, long at) throws Exception {
    JSONArray items = new JSONArray();
    Map<String, long[]> shares = new LinkedHashMap<>(); // sellerId -> {subtotal, points}
    String locationId = null;
    JSONArray wanted = spec.getJSONArray("items");
    for (int i = 0; i < wanted.length(); i++) {
      JSONObject want = wanted.getJSONObject(i);
      JSONObject p = known(products, want.getString("productId"));
      long quantity = want.getLong("quantity");
      if (locationId == null) locationId = p.getString("locationId");
      items.put(new JSONObject().put("productId", p.getString("id")).put("name", p.getString("name"))
          .put("sellerId", p.getString("sellerId")).put("price", p.getLong("price")).put("quantity", quantity)
          .put("pointsPerUnit", p.getLong("pointsPerUnit")));
      long[] share = shares.computeIfAbsent(p.getString("sellerId"), k -> new long[2]);
      share[0] += p.getLong("price") * quantity;
      share[1] += p.getLong("pointsPerUnit") * quantity;
    }
    JSONObject location = known(locations, locationId);
    boolean fixed = "fixed".equals(location.optString("feeMode"));
    boolean deduct = location.optBoolean("pointsDeductionEnabled");
    long rate = location.optLong("pointsRateCentavos");
    JSONArray sellerTotals = new JSONArray();
    long subtotal = 0, commission = 0, points = 0, deduction = 0, net = 0;
    for (Map.Entry<String, long[]> e : shares.entrySet()) {
      long sub = e.getValue()[0], pts = e.getValue()[1];
      long fee = fixed ? location.optLong("fixedFee") : sub * location.optLong("commissionBps") / 10_000L;
      long pointsCut = deduct ? pts * rate : 0;
      sellerTotals.put(new JSONObject().put("sellerId", e.getKey()).put("status", "pending")
          .put("subtotal", sub).put("commission", fee).put("totalPoints", pts).put("pointsDeduction", pointsCut)
          .put("sellerNet", sub - fee - pointsCut).put("payoutStatus", "unpaid"));
      subtotal += sub; commission += fee; points += pts; deduction += pointsCut; net += sub - fee - pointsCut;
    }
    long deliveryFee = location.optLong("deliveryFee");
    return new JSONObject().put("id", spec.getString("id")).put("locationId", locationId)
        .put("centerId", location.optString("center")).put("status", "placed")
        .put("customer", spec.optString("customer")).put("address", spec.optString("address"))
        .put("items", items).put("sellerTotals", sellerTotals).put("subtotal", subtotal)
        .put("deliveryFee", deliveryFee).put("commission", commission).put("total", subtotal + deliveryFee)
        .put("totalPoints", points).put("pointsDeduction", deduction).put("sellerNet", net)
        .put("codStatus", "").put("payoutStatus", "unpaid").put("createdAt", at)
        .put("feeSnapshot", new JSONObject().put("feeMode", location.optString("feeMode"))
            .put("commissionBps", location.optLong("commissionBps")).put("fixedFee", location.optLong("fixedFee"))
            .put("pointsDeductionEnabled", deduct).put("pointsRateCentavos", rate).put("deliveryFee", deliveryFee))
        .put("history", new JSONArray().put(new JSONObject().put("at", at).put("actor", spec.optString("customer"))
            .put("message", "Order placed by " + spec.optString("customer"))));
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange ex) {
    try {
      Reply reply;
      try {
        reply = route(ex);
      } catch (Fail f) {
        reply = Reply.json(f.status, new JSONObject().put("ok", false)
            .put("error", new JSONObject().put("code", f.code).put("message", f.getMessage())));
      } catch (Exception e) {
        reply = Reply.json(500, new JSONObject().put("ok", false).put("error",
            new JSONObject().put("code", "server_error").put("message", "The stub failed: " + e)));
      }
      ex.getResponseHeaders().set("Content-Type", reply.type);
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      long length = reply.file != null ? reply.file.length() : reply.body.length;
      ex.sendResponseHeaders(reply.status, length == 0 ? -1 : length);
      try (OutputStream out = ex.getResponseBody()) {
        if (reply.file != null) Files.copy(reply.file.toPath(), out);
        else out.write(reply.body);
      }
    } catch (Exception ignored) {
      // The client went away; nothing to answer.
    } finally {
      ex.close();
    }
  }

  private Reply route(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
    if (path.startsWith("/downloads/")) return updateHost(method, path);
    if (!path.startsWith(API)) throw new Fail(404, "not_found", "No such address.");
    String rest = path.substring(API.length());
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    boolean post = "POST".equals(method);
    if (!post && !"GET".equals(method)) throw new Fail(405, "method_not_allowed", "Use GET or POST.");
    // Request bodies are read in full before any answer, so the client never writes into a closed socket.
    byte[] body = post ? readBody(ex.getRequestBody(), "media".equals(rest) ? MAX_JPEG : MAX_JSON) : new byte[0];
    synchronized (this) {
      if (rest.equals("snapshot") && !post) return ok(snapshotCall(q.get("role"), token));
      if (rest.equals("command") && post) return Reply.json(200, command(json(body), token));
      if (rest.equals("receipt") && !post) return answer(receipt(params(q), token, false));
      if (rest.equals("receipt/cancel") && post) return answer(receipt(json(body), token, true));
      if (rest.equals("media") && post) return ok(upload(q.get("role"), ex.getRequestHeaders().getFirst("Content-Type"), body, token));
      if (rest.startsWith("media/") && rest.endsWith(".jpg") && !post) {
        account(token);
        Media m = media.get(rest.substring(6, rest.length() - 4));
        if (m == null) throw new Fail(404, "not_found", "This photo does not exist.");
        return new Reply(200, "image/jpeg", m.bytes, null);
      }
    }
    throw new Fail(404, "not_found", "No such Storefront call: " + method + " " + rest);
  }

  private static Reply ok(Object result) throws Exception {
    return Reply.json(200, new JSONObject().put("ok", true).put("result", result));
  }
  /** For calls whose answer already holds "result" and "snapshot". */
  private static Reply answer(JSONObject root) throws Exception { return Reply.json(200, root.put("ok", true)); }

  private static JSONObject json(byte[] body) {
    try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
    catch (Exception e) { throw new Fail(400, "invalid_request", "The request body must be a JSON object."); }
  }
  private static JSONObject params(Map<String, String> q) throws Exception {
    JSONObject o = new JSONObject();
    for (Map.Entry<String, String> e : q.entrySet()) o.put(e.getKey(), e.getValue());
    return o;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static byte[] readBody(InputStream in, int limit) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1;) {
      if (out.size() + n > limit) throw new Fail(413, "too_large", "The request body is larger than " + limit + " bytes.");
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  // ---------------------------------------------------------------- sessions and snapshots

  /** The signed-in account for a bearer token; 401 when the token is missing, unknown, revoked or expired. */
  private JSONObject account(String token) {
    if (token.isEmpty()) throw new Fail(401, "sign_in_required", "Sign in to continue.");
    Session s = sessions.get(token);
    if (s == null) throw new Fail(401, "invalid_token", "Your sign-in is not recognised. Sign in again.");
    if (s.revoked) throw new Fail(401, "session_revoked", "You signed out. Sign in again.");
    if (s.expiresAt <= System.currentTimeMillis() / 1000L) throw new Fail(401, "session_expired", "Your sign-in expired. Sign in again.");
    JSONObject a = accounts.get(s.username);
    if (a == null) throw new Fail(401, "invalid_token", "This account no longer exists.");
    return a;
  }

  private JSONObject snapshotCall(String role, String token) throws Exception {
    if ("seller".equals(role)) return snapshot(account(token));
    if ("shopping".equals(role)) return snapshot(null);
    throw new Fail(400, "invalid_role", "role must be seller or shopping.");
  }

  /** account == null gives the signed-out shopping snapshot. */
  private JSONObject snapshot(JSONObject account) throws Exception {
    boolean approved = account != null && "approved".equals(account.optString("accessStatus"));
    String sellerId = approved ? account.optString("sellerId") : "";
    JSONObject session = account == null ? null : new JSONObject()
        .put("username", account.getString("username")).put("activeRole", "seller")
        .put("accessStatus", account.optString("accessStatus")).put("sellerId", sellerId);
    if (session != null) for (String k : new String[] {"displayName", "phone", "email", "address", "organization", "externalReferralUsername"}) {
      session.put(k, account.optString(k));
    }
    return new JSONObject().put("session", session == null ? JSONObject.NULL : session)
        .put("carts", new JSONObject())
        .put("locations", rows(locations.values(), x -> true))
        .put("centers", rows(centers.values(), x -> true))
        .put("sellers", rows(sellers.values(), x -> true))
        .put("riders", rows(riders.values(), x -> account != null))
        .put("products", rows(products.values(), p -> account == null ? p.optBoolean("active")
            : approved && sellerId.equals(p.optString("sellerId"))))
        .put("orders", rows(orders.values(), o -> approved && share(o, sellerId) != null))
        .put("accessRequests", rows(accessRequests, r -> account != null
            && account.optString("username").equals(r.optString("username"))))
        .put("accounts", new JSONArray()).put("referralLedger", new JSONArray());
  }

  private static JSONArray rows(Iterable<JSONObject> all, Predicate<JSONObject> keep) {
    JSONArray out = new JSONArray();
    for (JSONObject row : all) if (keep.test(row)) out.put(row);
    return out;
  }

  private static JSONObject share(JSONObject order, String sellerId) {
    JSONArray totals = order.optJSONArray("sellerTotals");
    for (int i = 0; totals != null && i < totals.length(); i++) {
      JSONObject s = totals.optJSONObject(i);
      if (s != null && !sellerId.isEmpty() && sellerId.equals(s.optString("sellerId"))) return s;
    }
    return null;
  }

  // ---------------------------------------------------------------- commands

  private JSONObject command(JSONObject env, String token) throws Exception {
    String command = env.optString("command");
    if (!"seller".equals(env.optString("role"))) throw new Fail(400, "invalid_role", "This service answers the seller role only.");
    if (!COMMANDS.contains(command)) throw new Fail(400, "unknown_command", "Unknown command: " + command);
    Object rawId = env.opt("requestId");
    String requestId = rawId == null || rawId == JSONObject.NULL ? "" : String.valueOf(rawId);
    if (!requestId.isEmpty() && (!(rawId instanceof String) || !requestId.matches(REQUEST_ID))) {
      throw new Fail(400, "invalid_request_id", "The request reference is not valid.");
    }
    Object rawArgs = env.opt("args");
    if (rawArgs != null && rawArgs != JSONObject.NULL && !(rawArgs instanceof JSONObject)) {
      throw new Fail(400, "invalid_request", "args must be an object.");
    }
    JSONObject args = rawArgs instanceof JSONObject ? (JSONObject) rawArgs : new JSONObject();
    JSONObject root = new JSONObject().put("ok", true);
    if (!requestId.isEmpty()) root.put("requestId", requestId);
    if (command.equals("register") || command.equals("login")) {
      JSONObject account = command.equals("register") ? register(args) : login(args);
      String newToken = hex(random(32));
      long expiresAt = System.currentTimeMillis() / 1000L + Long.getLong("stub.tokenTtlSeconds", 12 * 3600L);
      sessions.put(newToken, new Session(account.getString("username"), expiresAt));
      return root.put("result", new JSONObject().put("ok", true).put("username", account.getString("username")))
          .put("token", newToken).put("expiresAt", expiresAt).put("snapshot", snapshot(account));
    }
    JSONObject account = account(token);
    if (command.equals("logout")) {
      sessions.get(token).revoked = true;
      return root.put("result", new JSONObject().put("ok", true)).put("snapshot", snapshot(null));
    }
    String key = account.getString("username") + "\n" + requestId;
    JSONObject receipt = RECEIPTED.contains(command) && !requestId.isEmpty() ? receipts.get(key) : null;
    if (receipt != null) {
      if ("cancelled".equals(receipt.optString("status"))) {
        throw new Fail(409, "request_cancelled", "This request was cancelled and was not applied.");
      }
      if (!command.equals(receipt.optString("command"))) {
        throw new Fail(409, "request_id_conflict", "This request reference belongs to another action.");
      }
      return root.put("result", receipt.get("result")).put("replayed", true).put("snapshot", snapshot(account));
    }
    JSONObject result = run(command, account, args); // a rejection throws, so no receipt is stored
    if (RECEIPTED.contains(command) && !requestId.isEmpty()) {
      receipts.put(key, new JSONObject().put("status", "completed").put("requestId", requestId)
          .put("command", command).put("result", result).put("at", System.currentTimeMillis()));
    }
    return root.put("result", result).put("snapshot", snapshot(account));
  }

  private JSONObject run(String command, JSONObject account, JSONObject a) throws Exception {
    JSONObject ok = new JSONObject().put("ok", true);
    switch (command) {
      case "updateProfile":
        profile(account, a);
        return ok;
      case "changePassword":
        if (!passwordMatches(account, a.optString("currentPassword"))) {
          throw new Fail(400, "invalid_password", "Your current password is incorrect.");
        }
        setPassword(account, newPassword(a.optString("newPassword")));
        return ok;
      case "requestAccess":
        if (!"not_requested".equals(account.optString("accessStatus"))) {
          throw new Fail(409, "access_already_requested", "Access was already requested for this account.");
        }
        recordAccessRequest(account);
        return ok.put("accessStatus", "pending");
      case "saveProduct":
        return saveProduct(account, a);
      case "advanceSeller":
        return advanceSeller(account, a);
      default:
        throw new Fail(400, "unknown_command", "Unknown command: " + command);
    }
  }

  private JSONObject register(JSONObject a) throws Exception {
    String username = a.optString("username").trim().toLowerCase(Locale.ROOT);
    if (!username.matches("[a-z0-9_]{3,24}")) {
      throw new Fail(400, "invalid_username", "Use 3–24 letters, numbers or underscores.");
    }
    if (accounts.containsKey(username)) throw new Fail(409, "username_taken", "This username is already taken.");
    String password = newPassword(a.optString("password"));
    JSONObject account = new JSONObject().put("username", username).put("accessStatus", "pending").put("sellerId", "")
        .put("externalReferralUsername", limit(a.optString("referralCode").trim(), 80, "referralCode"))
        .put("createdAt", System.currentTimeMillis());
    profile(account, a);
    setPassword(account, password);
    accounts.put(username, account);
    recordAccessRequest(account);
    return account;
  }

  private JSONObject login(JSONObject a) throws Exception {
    JSONObject account = accounts.get(a.optString("username").trim().toLowerCase(Locale.ROOT));
    if (account == null || !passwordMatches(account, a.optString("password"))) {
      // 400, not 401: the JDK's HttpURLConnection (the client under Robolectric) drops a 401 body
      // in fixed-length streaming mode, and the app would not see this message.
      throw new Fail(400, "invalid_credentials", "Incorrect username or password.");
    }
    return account;
  }

  private static void profile(JSONObject account, JSONObject a) throws Exception {
    String[] keys = {"displayName", "phone", "email", "address", "organization"};
    int[] max = {80, 32, 254, 300, 160};
    String[] values = new String[keys.length]; // all checked before anything changes
    for (int i = 0; i < keys.length; i++) values[i] = limit(a.optString(keys[i]).trim(), max[i], keys[i]);
    if (values[0].isEmpty()) throw new Fail(400, "invalid_profile", "Enter your full name.");
    for (int i = 0; i < keys.length; i++) account.put(keys[i], values[i]);
  }

  private static String limit(String value, int max, String field) {
    if (value.length() > max) throw new Fail(400, "invalid_profile", field + " is longer than " + max + " characters.");
    return value;
  }

  private void recordAccessRequest(JSONObject account) throws Exception {
    account.put("accessStatus", "pending");
    accessRequests.add(new JSONObject().put("id", "access-" + (accessRequests.size() + 1))
        .put("username", account.getString("username")).put("role", "seller").put("status", "pending")
        .put("displayName", account.optString("displayName")).put("requestedAt", System.currentTimeMillis()));
  }

  // ---------------------------------------------------------------- passwords

  private static String newPassword(String password) {
    if (password.codePointCount(0, password.length()) < 10 || password.length() > 256) {
      throw new Fail(400, "weak_password", "Use at least 10 characters.");
    }
    return password;
  }

  private static void setPassword(JSONObject account, String password) throws Exception {
    byte[] salt = random(16);
    account.put("salt", hex(salt)).put("passwordHash", hex(pbkdf2(password, salt)));
  }

  private static boolean passwordMatches(JSONObject account, String password) throws Exception {
    byte[] expected = unhex(account.getString("passwordHash"));
    return MessageDigest.isEqual(expected, pbkdf2(password, unhex(account.getString("salt"))));
  }

  private static byte[] pbkdf2(String password, byte[] salt) throws Exception {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).getEncoded();
  }

  // ---------------------------------------------------------------- seller work

  /** The approved account's own seller, or 403. */
  private JSONObject ownSeller(JSONObject account, String claimedSellerId) {
    JSONObject seller = "approved".equals(account.optString("accessStatus")) ? sellers.get(account.optString("sellerId")) : null;
    if (seller == null) throw new Fail(403, "forbidden", "This account has no approved seller workspace.");
    if (claimedSellerId != null && !seller.optString("id").equals(claimedSellerId)) {
      throw new Fail(403, "forbidden", "This account may only act for its own seller.");
    }
    return seller;
  }

  private JSONObject saveProduct(JSONObject account, JSONObject a) throws Exception {
    JSONObject seller = ownSeller(account, a.optString("sellerId"));
    if (!seller.optString("locationId").equals(a.optString("locationId"))) {
      throw new Fail(403, "forbidden", "This seller does not serve that location.");
    }
    String name = text(a, "name", 100, true), category = text(a, "category", 60, true);
    String unit = text(a, "unit", 40, true), description = text(a, "description", 3000, false);
    long price = whole(a, "price", 1, 100_000_000L), stock = whole(a, "stock", 0, 1_000_000L);
    long points = whole(a, "pointsPerUnit", 0, 1_000_000L);
    Object activeValue = a.opt("active");
    if (activeValue != null && !(activeValue instanceof Boolean)) throw new Fail(400, "invalid_product", "active must be true or false.");
    Object rawImages = a.opt("images");
    if (rawImages != null && !(rawImages instanceof JSONArray)) throw new Fail(400, "invalid_product", "images must be a list of photo ids.");
    JSONArray ids = rawImages == null ? new JSONArray() : (JSONArray) rawImages;
    if (ids.length() > MAX_IMAGES) throw new Fail(400, "invalid_product", "A product has at most " + MAX_IMAGES + " photos.");
    JSONArray images = new JSONArray();
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < ids.length(); i++) {
      Object id = ids.opt(i);
      Media m = id instanceof String ? media.get(id) : null;
      if (m == null || !m.owner.equals(account.getString("username"))) {
        throw new Fail(400, "invalid_image", "A product photo was not uploaded by this account.");
      }
      if (!seen.add((String) id)) throw new Fail(400, "invalid_image", "The same photo is listed twice.");
      images.put(new JSONObject().put("id", id).put("url", "media/" + id + ".jpg"));
    }
    String id = a.optString("id").trim();
    if (id.isEmpty()) id = "product-" + hex(random(12));
    if (!id.matches("[A-Za-z0-9_.:-]{1,100}")) throw new Fail(400, "invalid_product", "The product id is not valid.");
    long expected = a.has("expectedVersion") ? whole(a, "expectedVersion", 0, Long.MAX_VALUE) : 0;
    JSONObject existing = products.get(id);
    long version;
    if (existing == null) {
      if (expected != 0) throw new Fail(409, "version_conflict", "This product no longer exists. Refresh your products.");
      version = 1;
    } else {
      if (!seller.optString("id").equals(existing.optString("sellerId"))) {
        throw new Fail(403, "forbidden", "This product belongs to another seller.");
      }
      if (expected != existing.optLong("version")) {
        throw new Fail(409, "version_conflict", "This product was changed elsewhere (now version "
            + existing.optLong("version") + "). Refresh and edit it again.");
      }
      version = existing.optLong("version") + 1;
    }
    products.put(id, new JSONObject().put("id", id).put("sellerId", seller.getString("id"))
        .put("locationId", seller.getString("locationId")).put("name", name).put("category", category)
        .put("price", price).put("stock", stock).put("pointsPerUnit", points).put("unit", unit)
        .put("description", description).put("active", activeValue == null || (Boolean) activeValue)
        .put("images", images).put("version", version));
    return new JSONObject().put("ok", true).put("id", id).put("version", version);
  }

  private static String text(JSONObject a, String key, int max, boolean required) {
    Object v = a.opt(key);
    String s = v instanceof String ? ((String) v).trim() : "";
    if ((v != null && !(v instanceof String)) || (required && s.isEmpty()) || s.length() > max) {
      throw new Fail(400, "invalid_product", key + (required ? " is required and" : "") + " must be text of at most " + max + " characters.");
    }
    return s;
  }

  private static long whole(JSONObject a, String key, long min, long max) {
    Object v = a.opt(key);
    if (!(v instanceof Integer || v instanceof Long) || ((Number) v).longValue() < min || ((Number) v).longValue() > max) {
      throw new Fail(400, "invalid_product", key + " must be a whole number from " + min + " to " + max + ".");
    }
    return ((Number) v).longValue();
  }

  private JSONObject advanceSeller(JSONObject account, JSONObject a) throws Exception {
    JSONObject seller = ownSeller(account, a.optString("sellerId"));
    JSONObject order = orders.get(a.optString("orderId"));
    JSONObject share = order == null ? null : share(order, seller.getString("id"));
    if (order == null || share == null) throw new Fail(404, "not_found", "This order has no items from your store.");
    if (!"placed".equals(order.optString("status")) || "ready".equals(share.optString("status"))) {
      throw new Fail(409, "invalid_transition", "Your items for this order are already confirmed or the order has moved on.");
    }
    long now = System.currentTimeMillis();
    share.put("status", "ready");
    JSONArray history = order.getJSONArray("history");
    history.put(new JSONObject().put("at", now).put("actor", account.getString("username"))
        .put("message", "Seller " + seller.optString("name") + " prepared its items"));
    boolean allReady = true;
    JSONArray totals = order.getJSONArray("sellerTotals");
    for (int i = 0; i < totals.length(); i++) allReady &= "ready".equals(totals.getJSONObject(i).optString("status"));
    if (allReady) {
      order.put("status", "ready");
      history.put(new JSONObject().put("at", now).put("actor", account.getString("username"))
          .put("message", "All sellers prepared; ready for sorting"));
    }
    return new JSONObject().put("ok", true).put("orderId", order.getString("id")).put("status", order.getString("status"));
  }

  // ---------------------------------------------------------------- receipts and media

  /** GET receipt (cancel == false) or POST receipt/cancel; receipts are kept per owner. */
  private JSONObject receipt(JSONObject req, String token, boolean cancel) throws Exception {
    if (!"seller".equals(req.optString("role"))) throw new Fail(400, "invalid_role", "This service answers the seller role only.");
    JSONObject account = account(token);
    String requestId = req.optString("requestId");
    if (!requestId.matches(REQUEST_ID)) throw new Fail(400, "invalid_request_id", "The request reference is not valid.");
    String key = account.getString("username") + "\n" + requestId;
    JSONObject receipt = receipts.get(key);
    if (receipt == null && cancel) {
      receipt = new JSONObject().put("status", "cancelled").put("requestId", requestId).put("command", "")
          .put("result", JSONObject.NULL).put("at", System.currentTimeMillis());
      receipts.put(key, receipt);
    }
    JSONObject result = receipt == null
        ? new JSONObject().put("status", "unknown").put("requestId", requestId).put("command", "").put("result", JSONObject.NULL)
        : new JSONObject().put("status", receipt.get("status")).put("requestId", requestId)
            .put("command", receipt.get("command")).put("result", receipt.get("result"));
    return new JSONObject().put("result", result).put("snapshot", snapshot(account));
  }

  private JSONObject upload(String role, String type, byte[] body, String token) throws Exception {
    if (!"seller".equals(role)) throw new Fail(400, "invalid_role", "Photo upload belongs to the seller role.");
    JSONObject account = account(token);
    ownSeller(account, null);
    if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/jpeg")) {
      throw new Fail(415, "invalid_image", "Upload the photo as image/jpeg.");
    }
    if (body.length < 3 || (body[0] & 0xFF) != 0xFF || (body[1] & 0xFF) != 0xD8) {
      throw new Fail(400, "invalid_image", "The photo is not a JPEG image.");
    }
    String id = "media-" + hex(random(12));
    media.put(id, new Media(account.getString("username"), body));
    return new JSONObject().put("id", id).put("url", "media/" + id + ".jpg");
  }

  // ---------------------------------------------------------------- update host

  private Reply updateHost(String method, String path) throws Exception {
    if (!"GET".equals(method)) throw new Fail(405, "method_not_allowed", "Use GET.");
    String apk = System.getProperty("stub.release.apk", ""), code = System.getProperty("stub.release.versionCode", "");
    String name = System.getProperty("stub.release.versionName", ""), signer = System.getProperty("stub.release.signer", "");
    File file = new File(apk);
    if (apk.isEmpty() || !file.isFile() || code.isEmpty() || name.isEmpty() || signer.isEmpty()) {
      throw new Fail(404, "release_not_configured", "No seller release is published (set stub.release.*).");
    }
    long versionCode = Long.parseLong(code.trim());
    String sha = sha256(file);
    if (path.equals("/downloads/SIGNED-APK-METADATA.json")) {
      JSONObject entry = new JSONObject().put("role", "seller").put("file", APK_NAME)
          .put("package", System.getProperty("stub.release.package", "com.tortavan.store.seller"))
          .put("sha256", sha).put("signerSha256", signer.trim().toLowerCase(Locale.ROOT))
          .put("versionName", name).put("versionCode", versionCode).put("bytes", file.length())
          .put("downloadUrl", "https://www.acme-mall.example/downloads/releases/" + versionCode + "/" + sha + "/" + APK_NAME);
      return Reply.json(200, new JSONArray().put(entry));
    }
    // The JDK client sends the space in the file name unencoded, so the server's request-line
    // parser ends the path at "Acme"; an encoded request gives the whole name. Both are accepted.
    String prefix = "/downloads/releases/" + versionCode + "/" + sha + "/";
    if (path.startsWith(prefix) && !path.equals(prefix) && APK_NAME.startsWith(path.substring(prefix.length()))) {
      return new Reply(200, "application/vnd.android.package-archive", null, file);
    }
    throw new Fail(404, "not_found", "No such release file.");
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int n; (n = in.read(buffer)) != -1;) digest.update(buffer, 0, n);
    }
    return hex(digest.digest());
  }

  // ---------------------------------------------------------------- small helpers

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String hex(byte[] bytes) {
    StringBuilder b = new StringBuilder();
    for (byte x : bytes) b.append(String.format("%02x", x));
    return b.toString();
  }

  private static byte[] unhex(String s) {
    byte[] out = new byte[s.length() / 2];
    for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return out;
  }
}
