/*
 * Builds the local operations workspaces as Android views from one repository snapshot: seller
 * storefront and earnings, rider tasks and cash, sorting receiving, dispatch and cash custody,
 * branch assignments, and company fees, collections, payouts and points. render loads the snapshot
 * and stores the role, location and seller in fields that every helper reads, so render must run
 * before any other method, and each re-render starts from fresh data. Queue screens pass
 * location-filtered lists through selectFilter, which saves the chosen filter in SharedPreferences
 * under a key per role, location, seller and tab. nextAction writes that same key, so an overview
 * button can open a tab already filtered. Action buttons open dialogs that check the input and
 * hand an action name and JSON payload to OpsForm.submit, with refresh as the callback.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Seller, delivery, sorting, branch, and company workspaces. */
public final class OpsScreens {
  /**
   * One choice in a queue filter row. key is the value saved in preferences and matched on the
   * next render, label is shown with a live count, and accepts decides whether an order or product
   * belongs in the view.
   */
  private static final class QueueFilter {
    final String key;
    final String label;
    final Predicate<JSONObject> accepts;

    QueueFilter(String key, String label, Predicate<JSONObject> accepts) {
      this.key = key;
      this.label = label;
      this.accepts = accepts;
    }
  }

  /**
   * Shared state for every screen. activity is also the context for views, dialogs and
   * preferences; the callbacks are supplied by the host. data, location, currentRole, locationId
   * and sellerId are reassigned by render and read by all helpers, so they only hold meaningful
   * values after render has run.
   */
  private final Activity activity;
  private final MallRepository repository;
  private final Runnable refresh;
  private final Consumer<String> openOrder;
  private final Runnable openMap;
  private final Consumer<String> openTab;
  private final SharedPreferences preferences;
  /**
   * The repository snapshot taken at the start of render; every list and count on the screen comes
   * from this one object.
   */
  private JSONObject data;
  /**
   * The selected service location, looked up by locationId; an empty object when nothing matches,
   * which several company screens test with length() == 0.
   */
  private JSONObject location;
  private String currentRole;
  private String locationId;
  /**
   * Set by sellerPicker during a seller render and cleared to "" at the start of every render, so
   * seller helpers such as sellerShare and sellerGross match nothing for other roles.
   */
  private String sellerId;

  /**
   * Convenience constructor without a tab callback; with openTab null, nextAction shows no buttons
   * and the company Team links do nothing.
   */
  public OpsScreens(
      Activity activity,
      MallRepository repository,
      Runnable refresh,
      Consumer<String> openOrder,
      Runnable openMap) {
    this(activity, repository, refresh, openOrder, openMap, null);
  }

  public OpsScreens(
      Activity activity,
      MallRepository repository,
      Runnable refresh,
      Consumer<String> openOrder,
      Runnable openMap,
      Consumer<String> openTab) {
    this.activity = activity;
    this.repository = repository;
    this.refresh = refresh;
    this.openOrder = openOrder;
    this.openMap = openMap;
    this.openTab = openTab;
    // Filter choices saved by selectFilter and nextAction live in this private preferences file,
    // so they survive re-renders and restarts of the screen.
    preferences = activity.getSharedPreferences("irich_ops", Activity.MODE_PRIVATE);
  }

  /**
   * Entry point for every redraw. It takes a fresh snapshot, resets sellerId, resolves the
   * location, writes the title and subtitle, and then chooses a tab body by role; a tab name that
   * matches no case falls back to that role's overview.
   */
  public void render(LinearLayout root, String role, String tab, String selectedLocationId) {
    if (!"seller".equals(role) || "shopping".equals(role)) {
      Ui.empty(root, "Workspace unavailable", "Use the separately installed app for this team's work.");
      return;
    }
    data = repository.snapshot();
    currentRole = role;
    sellerId = "";
    locationId = selectedLocationId;
    location = Ui.find(data.optJSONArray("locations"), locationId);
    // The subtitle falls back to "All service areas" only for company with no location chosen, and
    // otherwise to a generic label when the location has no name.
    String label =
        location.optString(
            "name", "company".equals(role) && locationId.isEmpty() ? "All service areas" : "Selected service location");
    // "Overview" becomes "<Role> workspace" through Ui.pretty; every other tab name is used as its
    // own title.
    Ui.title(
        root,
        "Overview".equals(tab) ? Ui.pretty(role) + " workspace" : tab);
    Ui.subtitle(root, label + " · Your " + role + " operations");

    if (DirectStoreUi.enabled(data)
        && ("company".equals(role) || "branch".equals(role))
        && !"Team".equals(tab)
        && !"Setup".equals(tab)) {
      DirectStoreUi.management(activity, root, data, role, openOrder, refresh);
      if ("company".equals(role) && openTab != null) {
        Ui.button(root, "Manage team access", false, () -> openTab.accept("Team"));
      }
      return;
    }

    // The seller branch must resolve an assigned store first, because every seller tab filters
    // products and orders by sellerId.
    if ("seller".equals(role)) {
      sellerPicker(root);
      if (sellerId.isEmpty()) {
        Ui.empty(
            root,
            "No assigned store in this location",
            "Select your store's service location. Company can review your seller assignment if it is missing.");
        return;
      }
      if ("Products".equals(tab)) products(root);
      else if ("Orders".equals(tab)) sellerOrders(root);
      else if ("Earnings".equals(tab)) earnings(root);
      else sellerOverview(root);
    } else if ("delivery".equals(role)) {
      if ("Tasks".equals(tab)) deliveryTasks(root);
      else if ("Cash".equals(tab)) deliveryCash(root);
      else if ("Map".equals(tab)) map(root);
      else deliveryOverview(root);
    } else if ("sorting".equals(role)) {
      if ("Inbound".equals(tab)) inbound(root);
      else if ("Dispatch".equals(tab)) dispatch(root);
      else if ("Cash".equals(tab)) sortingCash(root);
      else sortingOverview(root);
    } else if ("branch".equals(role)) {
      if ("Assignments".equals(tab)) assignments(root);
      else if ("Orders".equals(tab)) branchOrders(root);
      else if ("Map".equals(tab)) map(root);
      else branchOverview(root);
    } else if ("company".equals(role)) {
      // Team and Setup are handed to the account admin screens with the whole snapshot and get a
      // back button; the other company tabs are built here.
      if ("Team".equals(tab) || "Setup".equals(tab)) {
        new AccountAdminScreens(activity, refresh).render(root, data, tab);
        Ui.button(root, "Back to overview", false, () -> {
          if (openTab != null) openTab.accept("Overview");
        });
      }
      else if ("Fees".equals(tab)) fees(root);
      else if ("Collections".equals(tab)) collections(root);
      else if ("Payouts".equals(tab)) payouts(root);
      else if ("Points".equals(tab)) points(root);
      else companyOverview(root);
    }
  }

  /**
   * Resolves which store this seller works for. It takes the session's sellerId, or the only
   * seller in this location when the session has none and exactly one exists. The store must then
   * exist in the full sellers list and belong to the selected location; otherwise sellerId is
   * cleared and render shows the "No assigned store" message.
   */
  private void sellerPicker(LinearLayout root) {
    List<JSONObject> sellers = local("sellers");
    JSONObject session = data.optJSONObject("session");
    // A missing session object or a missing sellerId key both give "", since optString returns ""
    // for an absent key.
    sellerId = session == null ? "" : session.optString("sellerId");
    if (sellerId.isEmpty() && sellers.size() == 1) sellerId = sellers.get(0).optString("id");
    JSONObject assignedStore = Ui.find(data.optJSONArray("sellers"), sellerId);
    // The location check stops a session seller from working on another area's store; for example,
    // a seller assigned to location A who selects location B gets an empty sellerId here.
    if (assignedStore.length() == 0 || !locationId.equals(assignedStore.optString("locationId"))) {
      sellerId = "";
      return;
    }
    LinearLayout storeCard = Ui.card(root);
    Ui.badge(storeCard, "Your assigned store");
    Ui.text(storeCard, assignedStore.optString("name"), 20, Ui.STRONG, true);
    Ui.gap(storeCard, 6);
    Ui.text(
        storeCard,
        "Products and preparation are limited to this store by your account permissions.",
        14,
        Ui.MUTED,
        false);
  }

  /**
   * Seller home. It counts visible products (active defaults to true), low-stock products and
   * orders still waiting for this seller's preparation, then offers three shortcut cards.
   */
  private void sellerOverview(LinearLayout root) {
    List<JSONObject> products = sellerProducts();
    List<JSONObject> orders = sellerOrderList();
    long active = 0;
    long lowStock = 0;
    for (JSONObject product : products) {
      if (product.optBoolean("active", true)) active++;
      // The threshold includes zero and a missing stock field, because optInt returns 0 when the
      // key is absent.
      if (product.optInt("stock") <= 5) lowStock++;
    }
    long attention = 0;
    for (JSONObject order : orders) {
      // Same test as needsPreparation: the order is still placed and this seller's share is not
      // yet ready, even if other sellers have finished.
      if ("placed".equals(order.optString("status"))
          && !"ready".equals(sellerShare(order).optString("status"))) attention++;
    }
    summary(
        root,
        "Your local storefront",
        "Keep stock current and prepare orders before their sorting handover.",
        "Active products",
        String.valueOf(active),
        "Awaiting preparation",
        String.valueOf(attention));
    section(root, "What to do next");
    nextAction(
        root,
        "Prepare customer orders",
        attention + " order(s) need your store's confirmation. Check the items before handing them over.",
        "Open preparation queue",
        "Orders",
        "needs-preparation");
    // The saved filter is "low-stock" only when such products exist, so the Products tab does not
    // open on an empty view; otherwise it opens on all products.
    nextAction(
        root,
        "Keep your catalog ready",
        lowStock
            + " product(s) have five or fewer units. Update stock, prices, and visibility.",
        "Manage products",
        "Products",
        lowStock > 0 ? "low-stock" : "all");
    nextAction(
        root,
        "Follow your earnings",
        "Review deductions, company receipts, and recorded payouts for your store.",
        "View earnings",
        "Earnings",
        null);
  }

  /**
   * Product management for the assigned store. The add button stays above the empty state so the
   * first product can be created, and each product card shows its photo, text, price, stock,
   * points and category with an edit button.
   */
  private void products(LinearLayout root) {
    Ui.button(root, "+ Add product", true, () -> editProduct(null));
    Ui.gap(root, 16);
    List<JSONObject> products = sellerProducts();
    if (products.isEmpty()) {
      Ui.empty(
          root,
          "Build your catalog",
          "Add a product with a price and available stock. It will appear only in this service location.");
      return;
    }
    // The four filters are counted over this seller's products in this location, and the one saved
    // for the Products tab decides which cards follow.
    List<JSONObject> visible = selectFilter(root, "Products", products,
        filter("all", "All products", product -> true),
        filter("low-stock", "Low stock", product -> product.optInt("stock") <= 5),
        filter("visible", "Visible in shop", product -> product.optBoolean("active", true)),
        filter("hidden", "Hidden products", product -> !product.optBoolean("active", true)));
    if (visible.isEmpty()) Ui.empty(root, "No products in this view",
        "Choose All products to see the rest of your catalog.");
    for (JSONObject product : visible) {
      LinearLayout card = Ui.card(root);
      Ui.badge(card, product.optBoolean("active", true) ? "Visible in local catalog" : "Hidden from shopping");
      ImageView image = Ui.productImage(activity, 136, 240, 1.4f);
      image.setContentDescription(product.optString("name") + " product photo");
      card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      // The ImageView is added to the card before ProductImages.bind is called with the product
      // and repository.
      ProductImages.bind(image, product, repository);
      Ui.gap(card, 12);
      Ui.text(card, product.optString("name"), 21, Ui.INK, true);
      if (!product.optString("description").isEmpty()) {
        Ui.gap(card, 6);
        TextView description = Ui.text(card, product.optString("description"), 14, Ui.MUTED, false);
        // Long descriptions are limited to three lines ending in an ellipsis, so one product
        // cannot stretch the list.
        description.setMaxLines(3);
        description.setEllipsize(android.text.TextUtils.TruncateAt.END);
      }
      Ui.gap(card, 16);
      Ui.divider(card);
      Ui.line(card, "Price / " + product.optString("unit", "item"), Ui.money(product.optLong("price")));
      Ui.line(card, "Available stock", String.valueOf(product.optInt("stock")));
      Ui.line(card, "Points / " + product.optString("unit", "item"), pointCount(product.optLong("pointsPerUnit", 0)));
      Ui.line(card, "Category", product.optString("category", "General"));
      Ui.button(card, "Edit product", false, () -> editProduct(product));
    }
  }

  private void editProduct(JSONObject product) {
    // A null product opens the editor for a new item; the seller and location passed here scope it
    // to the assigned store.
    ProductEditor.show((MallActivity) activity, repository, product, sellerId, locationId, refresh);
  }

  /**
   * Seller sub-order queue. Only orders with a positive gross for this seller are listed, and
   * showOrders adds the seller's share status and the "Confirm my items prepared" action.
   */
  private void sellerOrders(LinearLayout root) {
    notice(
        root,
        "Your seller sub-orders",
        "Confirm only your store's items. A customer order becomes ready for pickup after every seller has confirmed preparation.");
    List<QueueFilter> filters = new ArrayList<>();
    filters.add(filter("all", "All orders", order -> true));
    filters.add(filter("needs-preparation", "Needs preparation", this::needsPreparation));
    // "Prepared" means this seller's share is ready while the order itself is neither delivered
    // nor cancelled.
    filters.add(filter("prepared", "Your items prepared", order ->
        "ready".equals(sellerShare(order).optString("status")) && !isClosed(order)));
    filters.add(statusFilter("delivered"));
    filters.add(statusFilter("cancelled"));
    showOrders(
        root,
        selectFilter(root, "Orders", sellerOrderList(), filters.toArray(new QueueFilter[0])), "seller", 0);
  }

  /**
   * Splits this seller's net proceeds into three totals by settlement state. Cancelled orders are
   * skipped; a recorded payout wins over COD state, company-held COD counts as payable, and
   * anything else is pending. For example, nets of 800, 500 and 300 with payoutStatus "paid",
   * codStatus "company" and codStatus "rider" give recorded 800, payable 500 and pending 300.
   */
  private void earnings(LinearLayout root) {
    List<JSONObject> orders = sellerOrderList();
    long unavailable = 0;
    long payable = 0;
    long recorded = 0;
    for (JSONObject order : orders) {
      if ("cancelled".equals(order.optString("status"))) continue;
      long net = sellerNet(order);
      if ("paid".equals(order.optString("payoutStatus"))) {
        recorded += net;
      } else if ("company".equals(order.optString("codStatus"))) {
        payable += net;
      } else {
        unavailable += net;
      }
    }
    summary(
        root,
        "Seller earnings",
        "Product proceeds after the platform fee and points deduction saved with each order. Delivery charges are excluded.",
        "Pending funds",
        Ui.money(unavailable),
        "Eligible / reconciled",
        Ui.money(payable));
    Ui.metric(root, "Recorded payouts", Ui.money(recorded));
    LinearLayout rate = Ui.card(root);
    Ui.badge(rate, "New orders only");
    Ui.text(rate, "Current points conversion", 20, Ui.INK, true);
    // The conversion card needs both location keys; if either is absent it shows the refresh
    // message rather than reporting a rate of zero.
    if (!location.has("pointsDeductionEnabled") || !location.has("pointsRateCentavos")) {
      Ui.text(
          rate,
          "The current conversion is unavailable in this snapshot. Refresh your service area before reviewing new orders.",
          15,
          Ui.MUTED,
          false);
    } else {
      Ui.line(rate, "Service area", location.optString("name"));
      boolean enabled = location.optBoolean("pointsDeductionEnabled");
      Ui.line(rate, "Point deductions", enabled ? "Enabled" : "Disabled");
      Ui.line(rate, "Rate per product point", Ui.money(location.optLong("pointsRateCentavos")));
      Ui.text(
          rate,
          enabled
              ? "Each product point deducts "
                  + Ui.money(location.optLong("pointsRateCentavos"))
                  + " from seller proceeds at the current rate. Company controls this setting."
              : "Point deductions are disabled for new orders in this area. Company controls this setting.",
          15,
          Ui.MUTED,
          false);
    }
    Ui.text(
        rate,
        "Existing orders retain the conversion recorded at checkout. Review their saved points deduction in the statements below.",
        14,
        Ui.MUTED,
        false);

    // One statement card per order, cancelled ones included, so the seller can see that cancelled
    // orders carry no fee, deduction or payout.
    for (JSONObject order : orders) {
      LinearLayout card = Ui.card(root);
      Ui.text(card, order.optString("id"), 16, Ui.INK, true);
      Ui.gap(card, 10);
      Ui.line(card, "Your product proceeds", Ui.money(sellerGross(order)));
      boolean cancelled = "cancelled".equals(order.optString("status"));
      JSONObject share = sellerShare(order);
      // Cancelled orders show zero fee, points deduction and net, while the gross proceeds line
      // still shows the item value.
      Ui.line(card, "Platform fee", Ui.money(cancelled ? 0 : share.optLong("commission")));
      // Negative stored point totals are shown as zero.
      Ui.line(card, "Recorded product points", pointCount(Math.max(0, share.optLong("totalPoints"))));
      Ui.line(card, "Points deduction", Ui.money(cancelled ? 0 : share.optLong("pointsDeduction")));
      Ui.line(card, "Your net proceeds", Ui.money(cancelled ? 0 : sellerNet(order)));
      if (cancelled) {
        Ui.text(card, "Cancelled order · no payable deduction or seller payout.", 14, Ui.MUTED, false);
      } else if (!"delivered".equals(order.optString("status"))) {
        Ui.text(
            card,
            "Projected proceeds. Payout eligibility follows completed delivery and Company COD receipt.",
            14,
            Ui.MUTED,
            false);
      }
      Ui.line(card, "Payout", payoutLabel(order));
      Ui.button(
          card, "View order statement", false, () -> openOrder.accept(order.optString("id")));
    }
    if (orders.isEmpty()) {
      Ui.empty(
          root,
          "No earnings yet",
          "Your order proceeds and payouts will appear here after customers place local orders.");
    }
  }

  /**
   * Rider home: counts of dispatched and delivered orders in this location, and the COD total
   * still recorded as held by riders.
   */
  private void deliveryOverview(LinearLayout root) {
    summary(
        root,
        "Your delivery route",
        "Sorting assigns prepared packages to your rider account. Confirm delivery after the customer receives the order and pays COD.",
        "Assigned deliveries",
        String.valueOf(count("dispatched")),
        "Delivered",
        String.valueOf(count("delivered")));
    section(root, "What to do next");
    nextAction(
        root,
        "Complete assigned deliveries",
        count("dispatched") + " order(s) are assigned to you and on the way.",
        "Open assigned tasks",
        "Tasks",
        "dispatched");
    nextAction(
        root,
        "Hand over collected cash",
        Ui.money(sum(cashOrders("rider"), "total")) + " is recorded with you. Sorting staff count and acknowledge receipt.",
        "View cash to hand over",
        "Cash",
        null);
  }

  /**
   * Rider task queue limited to dispatched and delivered orders; the filter saved under "Tasks"
   * (for example "dispatched" from the overview) picks the view.
   */
  private void deliveryTasks(LinearLayout root) {
    notice(
        root,
        "Assigned deliveries",
        "Sorting records dispatch and assigns a rider. Confirm delivery here only after receiving payment and completing the customer handover.");
    showOrders(
        root,
        selectFilter(root, "Tasks", ordersWith("dispatched", "delivered"),
            filter("all", "All assigned orders", order -> true),
            statusFilter("dispatched"),
            statusFilter("delivered")),
        "delivery",
        0);
  }

  /**
   * Read-only cash view for riders. It lists each delivered order whose COD is still with a rider,
   * with no receipt button, because only the sorting screen records this handover.
   */
  private void deliveryCash(LinearLayout root) {
    List<JSONObject> held = cashOrders("rider");
    Ui.metric(root, "Cash held by riders", Ui.money(sum(held, "total")));
    notice(
        root,
        "Hand cash to sorting staff",
        "Count the full COD amount with the sorting receiver. Only the Sorting App records its receipt. Balances reflect the latest server records for your assigned deliveries.");
    // The section heading appears only when something is held; the empty state below covers the
    // other case.
    if (!held.isEmpty()) section(root, held.size() + " cash handover(s) awaiting sorting receipt");
    for (JSONObject order : held) {
      LinearLayout card = orderCard(root, order);
      Ui.line(card, "Amount to hand over", Ui.money(order.optLong("total")));
      Ui.line(card, "Receiving team", centerName(order));
      Ui.text(
          card,
          "Sorting staff must count and acknowledge this cash. Delivery cannot record receipt on their behalf.",
          15,
          Ui.MUTED,
          false);
    }
    if (held.isEmpty()) {
      Ui.empty(
          root,
          "No rider cash outstanding",
          "COD from confirmed deliveries appears here until the sorting center acknowledges remittance.");
    }
  }

  /**
   * Sorting home with counts for ready (expected), received (awaiting packing) and packed orders,
   * plus the cash at each custody stage.
   */
  private void sortingOverview(LinearLayout root) {
    summary(
        root,
        "Receive, verify, pack",
        "Keep every seller sub-order together with its customer order. Dispatch only after the package is complete.",
        "Expected arrivals",
        String.valueOf(count("ready")),
        "Awaiting packing",
        String.valueOf(count("received")));
    section(root, "What to do next");
    nextAction(
        root,
        "Receive and check orders",
        count("ready") + " order(s) await arrival. Verify every seller's items before receiving.",
        "Open receiving queue",
        "Inbound",
        "ready");
    nextAction(
        root,
        "Pack complete orders",
        count("received") + " order(s) are received and need packing. "
            + count("packed")
            + " are ready for a rider.",
        "Open packing queue",
        "Inbound",
        "received");
    nextAction(
        root,
        "Receive and reconcile cash",
        Ui.money(sum(cashOrders("rider"), "total"))
            + " awaits sorting receipt; "
            + Ui.money(sum(cashOrders("sorting"), "total"))
            + " is at sorting awaiting company acknowledgment.",
        "Open sorting cash",
        "Cash",
        null);
  }

  /**
   * Receiving queue of ready and received orders; showOrders adds the receive button for ready
   * orders and the pack button for received ones.
   */
  private void inbound(LinearLayout root) {
    notice(root, "Receive with a count", "Confirm the seller, quantities, and condition against the order. Only complete orders can move to packing.");
    showOrders(
        root,
        selectFilter(root, "Inbound", ordersWith("ready", "received"),
            filter("all", "All inbound orders", order -> true),
            statusFilter("ready"),
            statusFilter("received")),
        "sorting",
        0);
  }

  /**
   * Dispatch queue of packed and dispatched orders; only packed orders get the button, which needs
   * an active rider from the order's sorting center.
   */
  private void dispatch(LinearLayout root) {
    notice(
        root,
        "Dispatch control",
        "Assign a packed order to an active rider at this sorting center. The Delivery App then confirms the assigned customer delivery.");
    showOrders(
        root,
        selectFilter(root, "Dispatch", ordersWith("packed", "dispatched"),
            filter("all", "All dispatch orders", order -> true),
            statusFilter("packed"),
            statusFilter("dispatched")),
        "sorting",
        0);
  }

  /**
   * Sorting cash custody in two lists. Rider-held COD can be acknowledged here through confirmCash
   * with "remitRider", while sorting-held COD is shown only for reference because company records
   * that receipt.
   */
  private void sortingCash(LinearLayout root) {
    List<JSONObject> riderCash = cashOrders("rider");
    List<JSONObject> sortingCash = cashOrders("sorting");
    summary(
        root,
        "Sorting cash custody",
        "Receive counted COD from riders, then hand the full amount to company finance. Only Company records its own receipt.",
        "Awaiting sorting receipt",
        Ui.money(sum(riderCash, "total")),
        "Held by sorting",
        Ui.money(sum(sortingCash, "total")));
    notice(
        root,
        "Count before confirming",
        "Record sorting receipt only after receiving and counting the rider's full COD amount. This records a receipt in the shared ledger and does not transfer money.");

    section(root, "Rider cash to receive (" + riderCash.size() + ")");
    for (JSONObject order : riderCash) {
      LinearLayout card = orderCard(root, order);
      Ui.line(card, "Expected cash from rider", Ui.money(order.optLong("total")));
      Ui.button(
          card,
          "Acknowledge sorting receipt",
          true,
          () ->
              confirmCash(
                  "remitRider",
                  order,
                  "Acknowledge sorting receipt?",
                  "Confirm sorting staff received and counted "
                      + Ui.money(order.optLong("total"))
                      + " from the delivery rider for this order. This records a receipt; it does not transfer funds."));
    }
    if (riderCash.isEmpty()) {
      Ui.empty(
          root,
          "No rider cash awaiting receipt",
          "COD held by riders appears here after customer delivery is recorded.");
    }

    section(root, "Cash for company handover (" + sortingCash.size() + ")");
    for (JSONObject order : sortingCash) {
      LinearLayout card = orderCard(root, order);
      Ui.line(card, "Amount to hand over", Ui.money(order.optLong("total")));
      Ui.line(card, "Receiving team", "Company finance");
      Ui.text(
          card,
          "Company finance must count and acknowledge this cash in the Company App. Sorting cannot record receipt on its behalf.",
          15,
          Ui.MUTED,
          false);
    }
    if (sortingCash.isEmpty()) {
      Ui.empty(
          root,
          "No sorting cash awaiting company receipt",
          "Cash acknowledged by sorting appears here for the company handover.");
    }
  }

  /**
   * Branch home: local seller and rider counts, the number of sorting centers, and the number of
   * orders in any open stage from placed to dispatched.
   */
  private void branchOverview(LinearLayout root) {
    summary(
        root,
        location.optString("branch", "Local branch"),
        "Coordinate the sellers, sorting centers, and riders serving this locality.",
        "Local sellers",
        String.valueOf(local("sellers").size()),
        "Local riders",
        String.valueOf(local("riders").size()));
    section(root, "What to do next");
    nextAction(
        root,
        "Keep the local network connected",
        local("centers").size() + " sorting center(s) serve this area. Review seller and rider assignments.",
        "Manage assignments",
        "Assignments",
        null);
    nextAction(
        root,
        "Follow orders in progress",
        ordersWith("placed", "ready", "received", "packed", "dispatched").size()
            + " open order(s). Find the stage and team responsible for the next step.",
        "Track local orders",
        "Orders",
        "active");
    nextAction(
        root,
        "View the service area",
        "Explore the selected locality on the map. Reference pins show the service area; live rider tracking is not connected.",
        "Open service area",
        "Map",
        null);
  }

  /**
   * Lists local sorting centers with their active state, then seller and rider rows that can each
   * be moved to another center.
   */
  private void assignments(LinearLayout root) {
    notice(
        root,
        "Within this locality only",
        "Connect sellers and riders to a local sorting center. Cross-city assignments are blocked.");
    section(root, "Sorting centers");
    for (JSONObject center : local("centers")) {
      LinearLayout card = Ui.card(root);
      Ui.badge(
          card,
          center.optBoolean("active", true)
              ? "Active sorting center"
              : "Inactive · choose an active center for new assignments");
      Ui.text(card, center.optString("name"), 18, Ui.INK, true);
      Ui.gap(card, 8);
      // The center address falls back to the location name when the center has none.
      Ui.text(
          card,
          center.optString("address", location.optString("name")),
          15,
          Ui.MUTED,
          false);
    }
    section(root, "Seller assignments");
    assignmentRows(root, "sellers", "assignSeller");
    section(root, "Rider assignments");
    assignmentRows(root, "riders", "assignRider");
  }

  /**
   * Shared by sellers and riders: kind picks the snapshot array and action is the name sent on
   * save ("assignSeller" or "assignRider").
   */
  private void assignmentRows(LinearLayout root, String kind, String action) {
    List<JSONObject> rows = local(kind);
    for (JSONObject row : rows) {
      LinearLayout card = Ui.card(root);
      Ui.text(card, row.optString("name"), 17, Ui.INK, true);
      Ui.gap(card, 8);
      Ui.text(
          card,
          "Sorting: " + Ui.name(data, "centers", row.optString("centerId")),
          15,
          Ui.MUTED,
          false);
      Ui.button(card, "Change sorting center", false, () -> editAssignment(row, action));
    }
    if (rows.isEmpty())
      Ui.empty(
          root,
          "No local " + kind,
          "Company must create the " + kind + " for this service area in Service setup. Then Branch can connect them to a local sorting center.");
  }

  /**
   * Dialog for moving one seller or rider to another sorting center. Only active centers in the
   * selected location are offered, and if none exist an alert is shown and no dialog opens.
   */
  private void editAssignment(JSONObject row, String action) {
    List<JSONObject> centers = new ArrayList<>();
    for (JSONObject center : local("centers")) if (center.optBoolean("active", true)) {
      centers.add(center);
    }
    if (centers.isEmpty()) {
      Ui.alert(
          activity,
          "No active sorting center",
          "Ask Company to create or activate a sorting center in this same service area, then refresh before making the assignment.");
      return;
    }
    LinearLayout layout = form();
    Ui.text(layout, row.optString("name"), 18, Ui.INK, true);
    Ui.gap(layout, 12);
    Ui.text(
        layout,
        "This changes the operating assignment for this seller or rider. Check the selected center and coordinate with the local team before saving.",
        14,
        Ui.MUTED,
        false);
    Ui.gap(layout, 12);
    Ui.text(layout, "Sorting center in " + location.optString("name"), 14, Ui.MUTED, true);
    List<String> options = new ArrayList<>();
    options.add("Choose the local sorting center");
    // The spinner's first entry is a prompt, so the current center sits at index i + 1; 0 stays
    // selected when the row's center is inactive or not in this location.
    int selected = 0;
    for (int i = 0; i < centers.size(); i++) {
      options.add(centers.get(i).optString("name"));
      if (centers.get(i).optString("id").equals(row.optString("centerId"))) selected = i + 1;
    }
    Spinner centerChoice = spinner(layout, options, selected);
    TextView error = error(layout);
    MallDialog dialog =
        new MallDialog.Builder(activity)
            .setTitle("Update local assignment")
            .setCanceledOnTouchOutside(false)
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create();
    // The positive button's listener is attached after the dialog shows, replacing the builder's
    // null listener, so a failed check returns without closing the dialog.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      // Subtracting one removes the prompt entry; position -1 means the prompt is
                      // still selected.
                      int position = centerChoice.getSelectedItemPosition() - 1;
                      if (position < 0) {
                        showError(error, "Choose the sorting center before saving this assignment.");
                        return;
                      }
                      // The payload carries the row id, the selected location and the chosen
                      // center id, and is sent under the action name given by the caller.
                      JSONObject payload =
                          Ui.obj(
                              "id",
                              row.optString("id"),
                              "locationId",
                              locationId,
                              "centerId",
                              centers.get(position).optString("id"));
                      OpsForm.submit(
                          activity,
                          dialog,
                          layout,
                          action,
                          payload,
                          error,
                          refresh);
                    }));
    dialog.show();
  }

  /**
   * Branch order tracker with a filter for every status plus "In progress"; branch cards get no
   * action buttons in showOrders because the other roles record each handover.
   */
  private void branchOrders(LinearLayout root) {
    notice(
        root,
        "Follow the next handover",
        "Review the team responsible at each stage. Seller, sorting, and delivery workspaces record the handovers.");
    showOrders(
        root,
        selectFilter(root, "Orders", local("orders"),
            filter("all", "All orders", order -> true),
            filter("active", "In progress", order -> !isClosed(order)),
            statusFilter("placed"),
            statusFilter("ready"),
            statusFilter("received"),
            statusFilter("packed"),
            statusFilter("dispatched"),
            statusFilter("delivered"),
            statusFilter("cancelled")),
        "branch",
        0);
  }

  /**
   * Company home. It first counts pending access requests across the whole snapshot and offers the
   * setup and team cards, which work without a location. Location-specific figures follow only
   * when a location is selected.
   */
  private void companyOverview(LinearLayout root) {
    long pendingAccountRequests = 0;
    JSONArray requests = data.optJSONArray("accessRequests");
    if (requests != null) for (int i = 0; i < requests.length(); i++) {
      JSONObject request = requests.optJSONObject(i);
      // Null entries in the requests array are skipped instead of failing the count.
      if (request != null && "pending".equals(request.optString("status"))) pendingAccountRequests++;
    }
    nextAction(
        root,
        "Build your service network",
        "Create and maintain service locations, sorting centers, sellers, and riders.",
        "Open service setup",
        "Setup",
        null);
    nextAction(
        root,
        "Approve and assign your team",
        pendingAccountRequests
            + " account request(s) await review. Control app access and each person's service assignments.",
        "Manage team access",
        "Team",
        null);
    // An empty location object means no area is selected or the id matched nothing; the notice
    // then depends on whether any locations exist at all.
    if (location.length() == 0) {
      if (data.optJSONArray("locations") == null || data.optJSONArray("locations").length() == 0) {
        notice(
            root,
            "Start with your real service area",
            "Create a city or municipality in Service setup, then add the sorting center and team. Keep it inactive until the catalog and fees are ready.");
      } else {
        notice(
            root,
            "Open a local workspace",
            "Tap Choose service location above to review an area's fees, collections and payouts. Team and service setup are available for the whole company.");
      }
      return;
    }
    long deliveredSales = 0;
    long fees = 0;
    // Only delivered orders count as sales. Fees add the saved commission and delivery fee; for
    // example, a delivered order with commission 5000 and delivery fee 4900 adds 9900 to fees and
    // its subtotal to delivered value.
    for (JSONObject order : ordersWith("delivered")) {
      deliveredSales += order.optLong("subtotal");
      fees += order.optLong("commission") + order.optLong("deliveryFee");
    }
    summary(
        root,
        "Local business control",
        "Review this city's fees, collections, and settlement records. Seller proceeds are tracked separately from company fees.",
        "Delivered product value",
        Ui.money(deliveredSales),
        "Fees on delivered orders",
        Ui.money(fees));
    section(root, "What to do next");
    nextAction(
        root,
        "Acknowledge company collections",
        Ui.money(sum(cashOrders("sorting"), "total"))
            + " is recorded with sorting centers. Verify receipt before settlement.",
        "Review collections",
        "Collections",
        null);
    nextAction(
        root,
        "Settle eligible seller proceeds",
        eligiblePayouts().size()
            + " order(s) have delivered items and company-reconciled COD.",
        "Review seller payouts",
        "Payouts",
        null);
    nextAction(
        root,
        "Review product points",
        "See the seller-set points saved with each order and its current delivery status.",
        "Review order points",
        "Points",
        null);
    nextAction(
        root,
        "Manage this area's rates",
        "Review delivery fees and seller commission. Saved changes apply to new orders.",
        "Configure local fees",
        "Fees",
        null);
    Ui.text(
        root,
        "Fees are revenue, not profit. Rider pay, packing, and other costs are not deducted in this view.",
        14,
        Ui.MUTED,
        false);
  }

  /**
   * Read-only view of the selected location's fee settings, with an edit button. Any feeMode other
   * than "fixed", including a missing one, is shown as percentage.
   */
  private void fees(LinearLayout root) {
    if (location.length() == 0) {
      Ui.empty(
          root,
          "Choose a service location",
          "Create a location in Service setup, then select it to configure fees.");
      return;
    }
    String mode = location.optString("feeMode", "percentage");
    LinearLayout card = Ui.card(root);
    Ui.badge(card, "Applies to new local orders");
    Ui.text(card, location.optString("name") + " fees", 20, Ui.INK, true);
    Ui.gap(card, 14);
    Ui.line(
        card,
        "Customer delivery fee",
        Ui.money(location.optLong("deliveryFee")));
    Ui.line(
        card,
        "Commission method",
        "fixed".equals(mode) ? "Fixed per customer order" : "Percentage of products");
    Ui.line(
        card,
        "Commission",
        "fixed".equals(mode)
            ? Ui.money(location.optLong("fixedFee"))
            : percent(location.optInt("commissionBps")) + "%");
    Ui.text(
        card,
        "Percentage applies to the product subtotal. A fixed order commission is charged once per customer checkout and allocated across sellers. Existing orders retain their saved fees.",
        15,
        Ui.MUTED,
        false);
    Ui.button(card, "Edit local fees", true, this::editFees);
  }

  /**
   * Fee editor with a live review line. Every edit re-runs updateReview, which clears the
   * acknowledgment, enables only the field for the chosen method and rewrites the summary, so the
   * box can only be ticked after the latest values have been reviewed.
   */
  private void editFees() {
    LinearLayout layout = form();
    Ui.text(
        layout,
        "New orders in " + location.optString("name") + " use these rates.",
        15,
        Ui.MUTED,
        false);
    Ui.gap(layout, 14);
    // The delivery fee is stored in cents and prefilled in pesos through amount, so 4900 shows as
    // "49.00".
    EditText deliveryFee =
        Ui.field(
            layout,
            "Delivery fee (PHP)",
            amount(location.optLong("deliveryFee")),
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    Ui.text(layout, "Seller commission method", 14, Ui.MUTED, true);
    Spinner feeMode =
        spinner(
            layout,
            Arrays.asList(
                "Percentage of product subtotal", "Fixed fee per customer order"),
            "fixed".equals(location.optString("feeMode")) ? 1 : 0);
    // The rate field is prefilled with percent(bps); reading it back through Ui.cents gives a
    // value on the same hundredths scale, which is checked against 10_000, the value percent shows
    // as 100.00.
    EditText commissionRate =
        Ui.field(
            layout,
            "Percentage rate (0–100)",
            percent(location.optInt("commissionBps")),
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText fixedFee =
        Ui.field(
            layout,
            "Fixed order commission (PHP)",
            amount(location.optLong("fixedFee")),
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    Ui.text(
        layout,
        "Only the selected commission method applies. Delivery is paid by the customer; commission is deducted from seller proceeds.",
        15,
        Ui.MUTED,
        false);
    Ui.gap(layout, 12);
    TextView review =
        Ui.text(layout, "", 15, Ui.STRONG, true);
    review.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    CheckBox confirmed = OpsForm.acknowledgment(
        layout, "I reviewed the delivery fee and seller commission for new local orders.");
    Runnable updateReview = () -> {
      // Unticks the acknowledgment on every change, including the first run at setup, so an old
      // confirmation never covers new numbers.
      confirmed.setChecked(false);
      boolean fixed = feeMode.getSelectedItemPosition() == 1;
      commissionRate.setEnabled(!fixed);
      fixedFee.setEnabled(fixed);
      try {
        long nextDelivery = Ui.cents(Ui.val(deliveryFee));
        long nextCommission = Ui.cents(Ui.val(fixed ? fixedFee : commissionRate));
        // The ceiling depends on the method: 100_000_000 cents (PHP 1,000,000) for a fixed fee,
        // 10_000 basis points (100%) for a percentage.
        boolean within = fixed ? nextCommission <= 100_000_000 : nextCommission <= 10_000;
        if (nextDelivery < 0 || nextDelivery > 100_000_000 || nextCommission < 0 || !within) {
          // An empty exception is enough here because the catch only switches the review line to
          // its error text.
          throw new IllegalArgumentException();
        }
        String summary = "New-order rates: "
            + Ui.money(nextDelivery)
            + " customer delivery fee; ";
        review.setText(
            fixed
                ? summary + Ui.money(nextCommission) + " seller commission once per customer order."
                : summary + percent((int) nextCommission) + "% seller commission on the product subtotal.");
        review.setTextColor(Ui.STRONG);
      } catch (IllegalArgumentException ignored) {
        review.setText("Enter valid amounts to review the selected rates.");
        review.setTextColor(Ui.ERROR);
      }
    };
    TextWatcher refreshReview = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        updateReview.run();
      }
      @Override public void afterTextChanged(Editable text) {}
    };
    deliveryFee.addTextChangedListener(refreshReview);
    commissionRate.addTextChangedListener(refreshReview);
    fixedFee.addTextChangedListener(refreshReview);
    feeMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(
          android.widget.AdapterView<?> parent, View selected, int position, long id) {
        updateReview.run();
      }

      // Losing the spinner selection also withdraws the confirmation.
      @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
        confirmed.setChecked(false);
      }
    });
    // Runs once before the dialog shows so the enabled fields and review text match the prefilled
    // values.
    updateReview.run();
    TextView error = error(layout);
    MallDialog dialog =
        new MallDialog.Builder(activity)
            .setTitle("Configure local fees")
            .setCanceledOnTouchOutside(false)
            .setView(Ui.scroll(activity, layout))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save rates", null)
            .create();
    // Save checks the acknowledgment first, then validates both commission fields whatever the
    // method, because the payload always sends both.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      try {
                        if (!confirmed.isChecked()) {
                          throw new IllegalArgumentException(
                              "Review the selected local rates and confirm before saving.");
                        }
                        long delivery = Ui.cents(Ui.val(deliveryFee));
                        long fixedCents = Ui.cents(Ui.val(fixedFee));
                        long bps = Ui.cents(Ui.val(commissionRate));
                        if (delivery < 0 || delivery > 100_000_000
                            || fixedCents < 0 || fixedCents > 100_000_000) {
                          throw new IllegalArgumentException("Fees must be from PHP 0 to PHP 1,000,000.");
                        }
                        if (bps < 0 || bps > 10_000) {
                          throw new IllegalArgumentException("Percentage must be from 0 to 100.");
                        }
                        // feeMode is derived from the spinner position: 1 is "fixed" and 0 is
                        // "percentage".
                        JSONObject payload =
                            Ui.obj(
                                "locationId", locationId,
                                "deliveryFee", delivery,
                                "feeMode",
                                    feeMode.getSelectedItemPosition() == 1
                                        ? "fixed"
                                        : "percentage",
                                "commissionBps", (int) bps,
                                "fixedFee", fixedCents);
                        OpsForm.submit(
                            activity, dialog, layout, "saveFees", payload, error, refresh);
                      } catch (Exception exception) {
                        // Validation messages are shown as thrown; an exception without a message
                        // gets the generic text from message().
                        showError(error, message(exception));
                      }
                    }));
    dialog.show();
  }

  /**
   * Company collections: totals held by riders and by sorting, the total already received by
   * company, and a receipt action for each sorting remittance.
   */
  private void collections(LinearLayout root) {
    summary(
        root,
        "COD custody",
        "The order remains separate from its cash status. Company receipt must be recorded before a seller payout.",
        "With riders",
        Ui.money(sum(cashOrders("rider"), "total")),
        "With sorting",
        Ui.money(sum(cashOrders("sorting"), "total")));
    Ui.metric(root, "Company receipts recorded", Ui.money(sum(cashOrders("company"), "total")));
    List<JSONObject> arrivals = cashOrders("sorting");
    section(root, "Sorting remittances to acknowledge (" + arrivals.size() + ")");
    for (JSONObject order : arrivals) {
      LinearLayout card = orderCard(root, order);
      Ui.line(card, "Expected receipt", Ui.money(order.optLong("total")));
      Ui.button(
          card,
          "Acknowledge company receipt",
          true,
          () ->
              confirmCash(
                  "remitCenter",
                  order,
                  "Acknowledge company receipt?",
                  "Confirm company finance received "
                      + Ui.money(order.optLong("total"))
                      + " for this order. This records a receipt; it does not transfer funds."));
    }
    if (arrivals.isEmpty()) {
      Ui.empty(
          root,
          "No sorting remittances pending",
          "Rider collections must first be acknowledged by a sorting center.");
    }
  }

  /**
   * Splits delivered orders into payable and already paid. A recorded payout is checked first, so
   * a paid order never reappears as eligible; the rest need company-held COD to be payable.
   */
  private void payouts(LinearLayout root) {
    List<JSONObject> eligible = new ArrayList<>();
    List<JSONObject> paid = new ArrayList<>();
    for (JSONObject order : ordersWith("delivered")) {
      if ("paid".equals(order.optString("payoutStatus"))) paid.add(order);
      else if ("company".equals(order.optString("codStatus"))) eligible.add(order);
    }
    summary(
        root,
        "Seller settlement",
        "Payable amounts use the platform fee and points deduction captured at checkout. Record a completed external seller payment.",
        "Eligible seller proceeds",
        Ui.money(sum(eligible, "sellerNet")),
        "Recorded as paid",
        Ui.money(sum(paid, "sellerNet")));
    for (JSONObject order : eligible) {
      LinearLayout card = orderCard(root, order);
      Ui.line(card, "Seller proceeds", Ui.money(order.optLong("sellerNet")));
      Ui.line(card, "Company commission", Ui.money(order.optLong("commission")));
      Ui.line(card, "Product points deduction", Ui.money(order.optLong("pointsDeduction")));
      Ui.button(
          card,
          "Record seller payout",
          true,
          () ->
              confirmCash(
                  "paySeller", order, "Record seller payout?",
                  "Record "
                      + Ui.money(order.optLong("sellerNet"))
                      + " as paid to the sellers in this order. All seller shares will be marked paid. No actual payment is sent."));
    }
    if (eligible.isEmpty()) {
      Ui.empty(
          root,
          "No payouts eligible",
          "Delivered orders become eligible after company COD receipt is recorded. Paid orders remain in the shared order history.");
    }
    if (!paid.isEmpty()) {
      section(root, "Recorded payouts");
      for (JSONObject order : paid) {
        LinearLayout card = Ui.card(root);
        Ui.badge(card, "Payout recorded");
        Ui.line(
            card,
            order.optString("id"),
            Ui.money(order.optLong("sellerNet")));
        Ui.button(
            card,
            "View settlement record",
            false,
            () -> openOrder.accept(order.optString("id")));
      }
    }
  }

  /**
   * Company points review. The conversion card comes first, then orders from the selected
   * location, or from every location when none is selected, unlike local(), which would match
   * nothing there.
   */
  private void points(LinearLayout root) {
    pointsConfiguration(root);
    List<JSONObject> visible = new ArrayList<>();
    JSONArray orders = data.optJSONArray("orders");
    if (orders != null) for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      if (order == null) continue;
      if (locationId.isEmpty() || locationId.equals(order.optString("locationId"))) visible.add(order);
    }
    long withPoints = 0;
    long recordedPoints = 0;
    // Orders with points are counted whatever their status, but cancelled orders add nothing to
    // the points total; negative totals are treated as zero.
    for (JSONObject order : visible) {
      long points = Math.max(0, order.optLong("totalPoints"));
      if (points > 0) withPoints++;
      if (!"cancelled".equals(order.optString("status"))) recordedPoints += points;
    }
    summary(
        root,
        "Product points",
        "Points are set by each seller and saved with the products in an order. Each order keeps the conversion rate recorded at checkout.",
        "Points on active or delivered orders",
        pointCount(recordedPoints),
        "Orders with points",
        String.valueOf(withPoints));
    notice(
        root,
        "Review the saved deduction",
        "Completed-order points are deducted from seller proceeds using the order's saved conversion rate. Customer COD is unchanged. Cancelled orders have no payable points deduction.");
    List<JSONObject> filteredOrders = selectFilter(root, "Points", visible,
        filter("all", "All orders", order -> true),
        filter("points", "With points", order -> order.optLong("totalPoints") > 0),
        statusFilter("delivered"),
        statusFilter("cancelled"));
    // Cards are drawn from the end of the filtered list backwards, the same order showOrders uses.
    for (int i = filteredOrders.size() - 1; i >= 0; i--) {
      JSONObject order = filteredOrders.get(i);
      LinearLayout card = Ui.card(root);
      Ui.statusBadge(card, order.optString("status"));
      Ui.text(card, order.optString("id"), 19, Ui.INK, true);
      Ui.gap(card, 10);
      Ui.line(
          card,
          "Recorded order points",
          order.has("totalPoints")
              ? pointCount(Math.max(0, order.optLong("totalPoints")))
              : "Not recorded");
      boolean cancelled = "cancelled".equals(order.optString("status"));
      // The rate shown is the one saved on the order's feeSnapshot, not the location's current
      // rate, since existing orders keep their checkout conversion.
      JSONObject fees = order.optJSONObject("feeSnapshot");
      Ui.line(
          card,
          "Saved rate per point",
          fees != null && fees.optBoolean("pointsDeductionEnabled")
              ? Ui.money(fees.optLong("pointsRateCentavos"))
              : "Deduction disabled");
      Ui.line(
          card,
          "Points deduction",
          Ui.money(cancelled ? 0 : order.optLong("pointsDeduction")));
      if (!cancelled && !"delivered".equals(order.optString("status"))) {
        Ui.text(card, "Projected deduction · order not yet delivered.", 14, Ui.MUTED, false);
      }
      if (!order.optString("customer").isEmpty()) Ui.line(card, "Customer", order.optString("customer"));
      if ("cancelled".equals(order.optString("status"))) {
        Ui.text(card, "Cancelled order · excluded from the points summary.", 14, Ui.MUTED, false);
      }
      Ui.button(
          card, "View order and product points", false, () -> openOrder.accept(order.optString("id")));
    }
    if (filteredOrders.isEmpty()) Ui.empty(root, "No orders in this view",
        "Order points will appear after customers place orders for products with points set by their sellers.");
  }

  /**
   * Shows the selected location's current points conversion with an edit button; without a
   * resolved location it explains how to choose one and offers no edit.
   */
  private void pointsConfiguration(LinearLayout root) {
    LinearLayout card = Ui.card(root);
    Ui.badge(card, "New orders only");
    Ui.text(card, "Points conversion", 21, Ui.INK, true);
    Ui.gap(card, 10);
    // Both checks are needed: a locationId may be set while the lookup returned an empty object.
    if (locationId.isEmpty() || location.optString("id").isEmpty()) {
      Ui.text(
          card,
          "Choose a service location above to configure its peso deduction per point. The order list below still shows the records available to your Company account.",
          15,
          Ui.MUTED,
          false);
      return;
    }
    boolean enabled = location.optBoolean("pointsDeductionEnabled", false);
    Ui.line(card, "Service area", location.optString("name"));
    Ui.line(card, "Point deductions", enabled ? "Enabled for new orders" : "Disabled for new orders");
    Ui.line(card, "Peso deduction per point", Ui.money(location.optLong("pointsRateCentavos", 0)));
    Ui.text(
        card,
        "Sellers set product points. Company sets this area's peso deduction per point. Each order keeps its checkout rate; later changes apply only to new orders.",
        15,
        Ui.MUTED,
        false);
    Ui.button(card, "Configure points conversion", false, this::editPointsRate);
  }

  /**
   * Editor for the per-point deduction. The location id and object are copied into locals when the
   * dialog opens, so a later render that reassigns the fields cannot redirect the save to another
   * area.
   */
  private void editPointsRate() {
    String editingLocationId = locationId;
    JSONObject editingLocation = location;
    if (editingLocationId.isEmpty() || editingLocation.optString("id").isEmpty()) return;
    LinearLayout layout = form();
    Ui.line(layout, "Service area", editingLocation.optString("name"));
    Ui.text(
        layout,
        "Set the peso amount deducted from seller proceeds for each product point on completed orders. Customer COD does not increase. Existing orders retain their saved rate.",
        15,
        Ui.MUTED,
        false);
    Ui.gap(layout, 12);
    CheckBox enabled = new CheckBox(activity);
    enabled.setText("Apply point deductions to new orders");
    Ui.type(enabled, 15, Ui.INK, true);
    enabled.setMinHeight(Ui.dp(activity, 52));
    enabled.setButtonTintList(android.content.res.ColorStateList.valueOf(Ui.SUCCESS));
    enabled.setChecked(editingLocation.optBoolean("pointsDeductionEnabled", false));
    layout.addView(enabled, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    Ui.gap(layout, 12);
    EditText rate =
        Ui.field(
            layout,
            "Peso deduction per point (PHP)",
            amount(editingLocation.optLong("pointsRateCentavos", 0)),
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    TextView review = Ui.text(layout, "", 15, Ui.STRONG, true);
    review.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    Ui.gap(layout, 12);
    CheckBox confirmed = OpsForm.acknowledgment(
        layout,
        "I reviewed the conversion and understand that existing orders keep their saved rate.");
    // Like the fee editor, any change unticks the acknowledgment. An enabled deduction needs at
    // least 1 centavo per point; 0 is accepted only while deductions are off. With 150 centavos
    // entered, the example reads 10 points deducting 1500 centavos at 150 per point.
    Runnable updateReview = () -> {
      confirmed.setChecked(false);
      try {
        long converted = Ui.cents(Ui.val(rate));
        if (converted < 0 || converted > 100_000_000 || (enabled.isChecked() && converted == 0)) {
          throw new IllegalArgumentException();
        }
        review.setText(
            enabled.isChecked()
                ? "New-order example: 10 product points deduct "
                    + Ui.money(10 * converted)
                    + " from seller proceeds at "
                    + Ui.money(converted)
                    + " per point."
                : "Point deductions are disabled for new orders. No point conversion is applied while disabled.");
        review.setTextColor(Ui.STRONG);
      } catch (IllegalArgumentException ignored) {
        review.setText(
            "Enter a valid amount up to PHP 1,000,000 per point. An enabled deduction needs at least PHP 0.01 per point.");
        review.setTextColor(Ui.ERROR);
      }
    };
    enabled.setOnCheckedChangeListener((button, checked) -> updateReview.run());
    rate.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        updateReview.run();
      }

      @Override public void afterTextChanged(Editable text) {}
    });
    updateReview.run();
    TextView error = error(layout);
    MallDialog dialog = new MallDialog.Builder(activity)
        .setTitle("Configure points conversion")
        .setCanceledOnTouchOutside(false)
        .setView(Ui.scroll(activity, layout))
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Save conversion", null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          try {
            long centavos = Ui.cents(Ui.val(rate));
            // Save repeats the review's range check so a value typed after the last review is
            // still checked, then requires the acknowledgment.
            if (centavos < 0 || centavos > 100_000_000 || (enabled.isChecked() && centavos == 0)) {
              throw new IllegalArgumentException(
                  "Use PHP 0.01 to PHP 1,000,000 per point when enabled. Use 0 only while deductions are disabled.");
            }
            if (!confirmed.isChecked()) {
              throw new IllegalArgumentException(
                  "Review the conversion and confirm that it applies only to new orders.");
            }
            // Sent under the same "saveFees" action as the fee editor, but carrying only the
            // location id and the two points settings.
            OpsForm.submit(activity, dialog, layout, "saveFees", Ui.obj(
                "locationId", editingLocationId,
                "pointsDeductionEnabled", enabled.isChecked(),
                "pointsRateCentavos", centavos), error, refresh);
          } catch (Exception exception) {
            showError(error, message(exception));
          }
        }));
    dialog.show();
  }

  /**
   * Formats with US grouping whatever the device locale, so 1234 becomes "1,234 points".
   */
  private static String pointCount(long points) {
    return String.format(Locale.US, "%,d points", points);
  }

  /**
   * Summary card for the service map; the button runs openMap and the counts are this location's
   * sellers and centers.
   */
  private void map(LinearLayout root) {
    LinearLayout card = Ui.card(root);
    Ui.badge(card, "OpenStreetMap");
    Ui.text(card, "Your local network", 22, Ui.INK, true);
    Ui.gap(card, 10);
    Ui.text(
        card,
        "Explore sellers and sorting centers within "
            + location.optString("name")
            + ". The map opens with this service location selected.",
        15,
        Ui.MUTED,
        false);
    Ui.button(card, "Open service map", true, openMap);
    Ui.gap(card, 12);
    Ui.line(card, "Local sellers", String.valueOf(local("sellers").size()));
    Ui.line(card, "Sorting centers", String.valueOf(local("centers").size()));
    Ui.text(
        card,
        "Map data © OpenStreetMap contributors. An internet connection is needed for map tiles.",
        14,
        Ui.MUTED,
        false);
  }

  /**
   * Draws order cards from the end of the list back to the start and adds the single action that
   * fits the role and status: seller preparation, sorting receive, pack or dispatch, or rider
   * delivery. limit 0 means no cap; a positive limit stops after that many cards. When no card is
   * drawn the "Queue is clear" state appears.
   */
  private void showOrders(LinearLayout root, List<JSONObject> orders, String role, int limit) {
    int count = 0;
    for (int i = orders.size() - 1; i >= 0; i--) {
      JSONObject order = orders.get(i);
      LinearLayout card = orderCard(root, order);
      String status = order.optString("status");
      if ("seller".equals(role)) {
        JSONObject share = sellerShare(order);
        Ui.gap(card, 10);
        Ui.line(
            card,
            "Your items",
            "ready".equals(share.optString("status"))
                ? "Prepared"
                : Ui.pretty(share.optString("status", "pending")));
        Ui.line(card, "Your product proceeds", Ui.money(sellerGross(order)));
        // The seller can confirm only while the whole order is still placed and their own share is
        // not yet ready.
        if ("placed".equals(status) && !"ready".equals(share.optString("status"))) {
          Ui.button(
              card,
              "Confirm my items prepared",
              true,
              () ->
                  confirmStep(
                      order,
                      "advanceSeller",
                      "Confirm prepared items",
                      "Check your store's quantities and condition before handover.",
                      Ui.obj("orderId", order.optString("id"), "sellerId", sellerId),
                      false, false));
        }
      } else if ("sorting".equals(role) && "ready".equals(status)) {
        Ui.button(
            card,
            "Acknowledge arrival at sorting",
            true,
            () ->
                confirmStep(
                    order,
                    "advanceOrder",
                    "Receive complete order",
                    "Count every seller's items and check their condition before receiving this order.",
                    stepArgs(order), false, false));
      } else if ("sorting".equals(role) && "received".equals(status)) {
        Ui.button(
            card,
            "Confirm checked and packed",
            true,
            () ->
                confirmStep(
                    order,
                    "advanceOrder",
                    "Package ready for dispatch",
                    "Confirm the complete order is checked, sealed, and labeled for the customer.",
                    stepArgs(order), false, false));
      } else if ("sorting".equals(role) && "packed".equals(status)) {
        Ui.button(
            card,
            "Assign rider & dispatch",
            true,
            () ->
                confirmStep(
                    order,
                    "advanceOrder",
                    "Dispatch customer order",
                    "Choose the rider accepting this package. Dispatch makes it visible in that rider's Delivery App.",
                    stepArgs(order), false, true));
      } else if ("delivery".equals(role) && "dispatched".equals(status)) {
        Ui.button(
            card,
            "Confirm delivery & COD",
            true,
            () ->
                confirmStep(
                    order,
                    "advanceOrder",
                    "Complete customer delivery",
                    "Confirm the customer received every item and paid the full COD amount. Record who received the order and the handover details.",
                    stepArgs(order), true, false));
      }
      count++;
      if (limit > 0 && count >= limit) break;
    }
    if (count == 0)
      Ui.empty(
          root,
          "Queue is clear",
          "No orders match this view. Choose another filter to check other stages, or return when new orders and handovers arrive.");
  }

  /**
   * Common order card. Sellers see their own items total from sellerGross, other roles see the
   * customer total; cancelled orders read as not collected whatever codStatus says.
   */
  private LinearLayout orderCard(LinearLayout root, JSONObject order) {
    LinearLayout card = Ui.card(root);
    Ui.statusBadge(card, order.optString("status"));
    Ui.text(card, order.optString("id"), 20, Ui.INK, true).setFontFeatureSettings("tnum");
    Ui.gap(card, 8);
    if (!order.optString("customer").isEmpty()) {
      Ui.text(card, order.optString("customer"), 15, Ui.INK, true);
      Ui.gap(card, 5);
    }
    if (!order.optString("address").isEmpty())
      Ui.text(card, order.optString("address"), 15, Ui.MUTED, false);
    Ui.gap(card, 12);
    Ui.divider(card);
    Ui.line(
        card,
        "seller".equals(currentRole) ? "Your items total" : "Customer total",
        Ui.money("seller".equals(currentRole) ? sellerGross(order) : order.optLong("total")));
    Ui.line(
        card,
        "COD status",
        "cancelled".equals(order.optString("status"))
            ? "Not collected · cancelled"
            : cashLabel(order.optString("codStatus")));
    Ui.line(card, "Sorting center", centerName(order));
    // The process guide is built for the current role and seller, so each team sees its own next
    // step.
    ProcessGuide.renderInto(card, ProcessGuide.forOrder(order, currentRole, sellerId));
    Ui.button(card, "View items and history", false, () -> openOrder.accept(order.optString("id")));
    return card;
  }

  /**
   * Builds the standard step payload of order id and current status; confirmStep may add keys to
   * it before sending.
   */
  private JSONObject stepArgs(JSONObject order) {
    return Ui.obj("orderId", order.optString("id"), "expectedStatus", order.optString("status"));
  }

  /**
   * Confirmation dialog for one order step. It shows the order facts and checklist, optionally a
   * rider picker and cash fields, and on save checks, in order, the acknowledgment, the handover
   * details, the counted COD and the rider choice before submitting values under the given action.
   */
  private void confirmStep(
      JSONObject order,
      String action,
      String title,
      String instruction,
      JSONObject values,
      boolean requireCash,
      boolean requireRiderAssignment) {
    LinearLayout layout = OpsForm.body(activity);
    Ui.line(layout, "Order", order.optString("id"));
    Ui.line(layout, "Sorting center", centerName(order));
    if (!order.optString("customer").isEmpty()) {
      Ui.line(layout, "Customer", order.optString("customer"));
    }
    Ui.line(layout, "Current stage", Ui.statusLabel(order.optString("status")));
    if (requireCash) {
      Ui.line(layout, "Expected COD", Ui.money(order.optLong("total")));
    }
    Ui.gap(layout, 12);
    Ui.text(layout, instruction, 15, Ui.MUTED, false);
    Ui.gap(layout, 14);

    ProcessGuide.checklist(layout, ProcessGuide.forOrder(order, currentRole, sellerId));

    // Eligible riders are active (missing counts as active), belong to this location and have the
    // same centerId as the order.
    List<JSONObject> eligibleRiders = new ArrayList<>();
    for (JSONObject rider : local("riders")) {
      if (rider.optBoolean("active", true)
          && order.optString("centerId").equals(rider.optString("centerId"))) {
        eligibleRiders.add(rider);
      }
    }
    // Dispatch is refused before any dialog opens when no rider qualifies, so the step cannot be
    // saved without a rider.
    if (requireRiderAssignment && eligibleRiders.isEmpty()) {
      Ui.alert(
          activity,
          "No active rider assigned",
          "An active rider must be connected to this sorting center before dispatch. Ask Branch or Company to update the assignments.");
      return;
    }
    Spinner riderChoice = null;
    if (requireRiderAssignment) {
      List<String> riders = new ArrayList<>();
      riders.add("Choose the rider accepting this package");
      for (JSONObject rider : eligibleRiders) riders.add(rider.optString("name"));
      Ui.text(layout, "Receiving rider", 14, Ui.INK, true);
      riderChoice = spinner(layout, riders, 0);
    }
    EditText proof =
        requireCash
            ? Ui.field(
                layout,
                "Delivery handover details",
                "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            : null;
    // Handover details are capped at 300 characters and start with two visible lines.
    if (proof != null) { proof.setMinLines(2); proof.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)}); }
    EditText counted =
        requireCash ? Ui.field(
                layout, "COD amount actually counted (PHP)", "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : null;
    CheckBox confirmed = OpsForm.acknowledgment(layout,
        requireCash
            ? "I confirm customer receipt and full COD collection."
            : "I have checked the details and completed this handover.");
    OpsForm.reviewAgainOnEdit(confirmed, proof, counted);
    // Changing the rider also unticks the acknowledgment so the chosen rider is re-confirmed.
    if (riderChoice != null) {
      riderChoice.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(
            android.widget.AdapterView<?> parent, View selected, int position, long id) {
          confirmed.setChecked(false);
        }
        @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
          confirmed.setChecked(false);
        }
      });
    }
    TextView error = OpsForm.error(layout);
    MallDialog dialog =
        new MallDialog.Builder(activity)
            .setTitle(title)
            .setView(layout)
            .setCanceledOnTouchOutside(false)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(requireRiderAssignment ? "Assign & dispatch" : "Confirm", null)
            .create();
    // Copied into a local that is never reassigned so the click lambda can capture it.
    Spinner riderPicker = riderChoice;
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      if (!confirmed.isChecked()) {
                        OpsForm.error(error, "Confirm the completed handover before saving.");
                        return;
                      }
                      if (proof != null && Ui.val(proof).isEmpty()) {
                        OpsForm.error(error, "Enter the customer handover details.");
                        return;
                      }
                      try {
                        if (requireCash) {
                          // Checks the counted amount against the order total before anything is
                          // added to values; a thrown error stops the submit and its message is
                          // shown.
                          OpsForm.requireCountedAmount(counted, order.optLong("total"));
                          // proof and counted both exist whenever requireCash is true. values holds
                          // the step arguments, so these keys are sent together with them.
                          values.put("acknowledged", true).put("deliveryProof", Ui.val(proof));
                        }
                        if (riderPicker != null) {
                          // Index 0 is the prompt, so subtracting one maps the spinner position
                          // onto eligibleRiders.
                          int riderPosition = riderPicker.getSelectedItemPosition() - 1;
                          if (riderPosition < 0) throw new IllegalArgumentException(
                              "Choose the rider who is accepting this package.");
                          values.put("riderId", eligibleRiders.get(riderPosition).optString("id"));
                        }
                        // The completion callback shows a short toast and then runs refresh so the
                        // order moves to its next queue.
                        OpsForm.submit(
                            activity, dialog, layout, action, values, error,
                            () -> {
                              Toast.makeText(activity, "Order updated.", Toast.LENGTH_SHORT).show();
                              refresh.run();
                            });
                      } catch (Exception exception) {
                        OpsForm.error(error, message(exception));
                      }
                    }));
    dialog.show();
  }

  /**
   * Receipt or payout dialog. For "paySeller" it lists each seller's share and the total and asks
   * only for an external reference. For "remitRider" and "remitCenter" it shows sender, receiver
   * and amount and also asks for the counted cash.
   */
  private void confirmCash(
      String action, JSONObject order, String title, String message) {
    LinearLayout layout = OpsForm.body(activity);
    Ui.line(layout, "Order", order.optString("id"));
    boolean payout = "paySeller".equals(action);
    if (payout) {
      JSONArray shares = order.optJSONArray("sellerTotals");
      if (shares != null) for (int i = 0; i < shares.length(); i++) {
        JSONObject share = shares.optJSONObject(i);
        if (share != null) Ui.line(
            layout,
            Ui.name(data, "sellers", share.optString("sellerId")),
            Ui.money(share.optLong("sellerNet")));
      }
      Ui.line(layout, "Total external payout", Ui.money(order.optLong("sellerNet")));
    } else {
      // "remitRider" goes from the rider to the order's center; any other cash action goes from
      // the center to company finance.
      Ui.line(
          layout,
          "From",
          "remitRider".equals(action) ? "Delivery rider" : centerName(order));
      Ui.line(layout, "To", "remitRider".equals(action) ? centerName(order) : "Company finance");
      Ui.line(layout, "Amount received", Ui.money(order.optLong("total")));
    }
    Ui.gap(layout, 12);
    Ui.text(layout, message, 15, Ui.MUTED, false);
    Ui.gap(layout, 12);
    ProcessGuide.checklist(layout, ProcessGuide.forOrder(order, currentRole, sellerId));
    EditText counted =
        payout ? null : Ui.field(layout, "Cash amount actually counted (PHP)", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText ref =
        Ui.field(
            layout,
            payout ? "External payout reference" : "Cash receipt reference",
            "",
            InputType.TYPE_CLASS_TEXT);
    // References are capped at 120 characters.
    ref.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120)});
    CheckBox confirmed = OpsForm.acknowledgment(
        layout,
        payout
            ? "The listed sellers have received the full external payment."
            : "I received and counted the full cash amount shown above.");
    OpsForm.reviewAgainOnEdit(confirmed, counted, ref);
    TextView error = OpsForm.error(layout);
    MallDialog dialog =
        new MallDialog.Builder(activity)
            .setTitle(title)
            .setView(layout)
            .setCanceledOnTouchOutside(false)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(payout ? "Record payout" : "Record receipt", null)
            .create();
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      // A reference and a ticked acknowledgment are required for both kinds; the
                      // reference is sent as "payoutReference" for payouts and "reference" for
                      // cash receipts.
                      if (Ui.val(ref).isEmpty() || !confirmed.isChecked()) {
                        OpsForm.error(error, "Enter the reference and confirm the completed transaction.");
                        return;
                      }
                      JSONObject values = Ui.obj("orderId", order.optString("id"), "acknowledged", true, payout ? "payoutReference" : "reference", Ui.val(ref));
                      try {
                        // For cash receipts the amount sent is whatever requireCountedAmount
                        // returns after checking the counted field against the order total.
                        if (!payout) values.put("amount", OpsForm.requireCountedAmount(counted, order.optLong("total")));
                        OpsForm.submit(activity, dialog, layout, action, values, error, refresh);
                      } catch (Exception exception) {
                        OpsForm.error(error, message(exception));
                      }
                    }));
    dialog.show();
  }

  /**
   * Entries of one snapshot array whose locationId equals the selected one. Null entries are
   * skipped, and with an empty locationId only entries without a locationId match, because
   * optString returns "" for an absent key.
   */
  private List<JSONObject> local(String key) {
    List<JSONObject> result = new ArrayList<>();
    JSONArray array = data.optJSONArray(key);
    if (array != null)
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.optJSONObject(i);
        if (item != null && locationId.equals(item.optString("locationId"))) result.add(item);
      }
    return result;
  }

  private List<JSONObject> sellerProducts() {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject product : local("products"))
      if (sellerId.equals(product.optString("sellerId"))) result.add(product);
    return result;
  }

  /**
   * An order belongs to the seller when sellerGross is above zero, which covers both a saved share
   * subtotal and matching line items.
   */
  private List<JSONObject> sellerOrderList() {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject order : local("orders"))
      if (sellerGross(order) > 0) result.add(order);
    return result;
  }

  /**
   * A saved subtotal on the seller's share wins. Otherwise it adds this seller's line items, each
   * by its own subtotal or by price times quantity, falling back to "qty" and then 1. For example,
   * price 2500 with qty 3 and no subtotal adds 7500.
   */
  private long sellerGross(JSONObject order) {
    JSONObject share = sellerShare(order);
    if (share.has("subtotal")) return share.optLong("subtotal");
    JSONArray items = order.optJSONArray("items");
    long total = 0;
    if (items == null) return 0;
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null || !sellerId.equals(item.optString("sellerId"))) continue;
      total +=
          item.has("subtotal")
              ? item.optLong("subtotal")
              : item.optLong("price") * item.optLong("quantity", item.optLong("qty", 1));
    }
    return total;
  }

  /**
   * Reads only the saved share; an order without a share for this seller gives 0.
   */
  private long sellerNet(JSONObject order) {
    return sellerShare(order).optLong("sellerNet");
  }

  /**
   * Finds this seller's entry in sellerTotals, or returns a new empty object so callers can chain
   * optString and optLong without null checks.
   */
  private JSONObject sellerShare(JSONObject order) {
    JSONArray totals = order.optJSONArray("sellerTotals");
    if (totals != null)
      for (int i = 0; i < totals.length(); i++) {
        JSONObject total = totals.optJSONObject(i);
        if (total != null && sellerId.equals(total.optString("sellerId"))) return total;
      }
    return new JSONObject();
  }

  /**
   * Location orders whose status is one of the given values, in snapshot order.
   */
  private List<JSONObject> ordersWith(String... statuses) {
    List<JSONObject> result = new ArrayList<>();
    List<String> wanted = Arrays.asList(statuses);
    for (JSONObject order : local("orders"))
      if (wanted.contains(order.optString("status"))) result.add(order);
    return result;
  }

  /**
   * Delivered orders whose COD is with the given holder: "rider", "sorting" or "company".
   */
  private List<JSONObject> cashOrders(String holder) {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject order : ordersWith("delivered"))
      if (holder.equals(order.optString("codStatus"))) result.add(order);
    return result;
  }

  /**
   * Same rule the payouts screen uses for eligible orders: delivered, company-held COD and no
   * recorded payout.
   */
  private List<JSONObject> eligiblePayouts() {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject order : ordersWith("delivered"))
      if ("company".equals(order.optString("codStatus"))
          && !"paid".equals(order.optString("payoutStatus"))) result.add(order);
    return result;
  }

  private boolean isClosed(JSONObject order) {
    return "delivered".equals(order.optString("status"))
        || "cancelled".equals(order.optString("status"));
  }

  private boolean needsPreparation(JSONObject order) {
    return "placed".equals(order.optString("status"))
        && !"ready".equals(sellerShare(order).optString("status"));
  }

  private String centerName(JSONObject order) {
    // The fallback applies only when the order has no centerId key; then the location's "center"
    // field is used.
    String id = order.optString("centerId", location.optString("center"));
    String name = Ui.name(data, "centers", id);
    return name.isEmpty() ? "Local sorting center" : name;
  }

  /**
   * Shortcut card with an icon for the target tab. Its button only appears when a tab callback
   * exists; a non-null queueFilter is saved under the target tab's filter key before switching, so
   * selectFilter picks it on the next render. For example, the rider overview saves "dispatched"
   * for "Tasks".
   */
  private void nextAction(
      LinearLayout root,
      String title,
      String message,
      String buttonText,
      String targetTab,
      String queueFilter) {
    LinearLayout card = Ui.card(root);
    LinearLayout header = Ui.row(activity);
    header.setGravity(android.view.Gravity.TOP);
    android.widget.FrameLayout icon = new android.widget.FrameLayout(activity);
    icon.setBackground(Ui.bg(activity, Ui.SOFT_BLUE, 14));
    AppIcon glyph = new AppIcon(activity, targetTab, Ui.ACCENT);
    icon.addView(
        glyph,
        new android.widget.FrameLayout.LayoutParams(
            Ui.dp(activity, 24), Ui.dp(activity, 24), android.view.Gravity.CENTER));
    LinearLayout.LayoutParams iconParams =
        new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44));
    iconParams.rightMargin = Ui.dp(activity, 12);
    header.addView(icon, iconParams);
    TextView heading = Ui.text(header, title, 19, Ui.INK, true);
    heading.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // Marking the heading for accessibility needs API 28, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
    card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    Ui.gap(card, 8);
    Ui.text(card, message, 15, Ui.MUTED, false);
    if (openTab != null) {
      Ui.button(
          card,
          buttonText,
          true,
          () -> {
            // Remember the queue filter so the opened tab shows it.
            if (queueFilter != null) {
              preferences.edit().putString(filterKey(targetTab), queueFilter).apply();
            }
            openTab.accept(targetTab);
          });
    }
  }

  private QueueFilter filter(String key, String label, Predicate<JSONObject> matches) {
    return new QueueFilter(key, label, matches);
  }

  /**
   * Status filters use the status string as both their saved key and their match value, so an
   * overview shortcut can save a plain status such as "ready".
   */
  private QueueFilter statusFilter(String status) {
    return filter(status, Ui.statusLabel(status), order -> status.equals(order.optString("status")));
  }

  /**
   * Preference key per role, location and tab, with the seller id added for sellers. For example,
   * branch at location L1 on Orders gives "queue_branch_L1_Orders", and seller S1 there gives
   * "queue_seller_L1_S1_Orders".
   */
  private String filterKey(String tab) {
    return "queue_"
        + currentRole
        + "_"
        + locationId
        + "_"
        + ("seller".equals(currentRole) ? sellerId + "_" : "")
        + tab;
  }

  /**
   * Draws the filter chips for a queue and returns the items that pass the active one. Each chip
   * shows its count over the whole queue; the saved key picks the active chip, and an unknown or
   * missing key falls back to the first filter, so callers list "all" first.
   */
  private List<JSONObject> selectFilter(
      LinearLayout root, String tab, List<JSONObject> queue, QueueFilter... filters) {
    String key = filterKey(tab);
    String saved = preferences.getString(key, "all");
    List<String> labels = new ArrayList<>();
    int selected = 0;
    for (int i = 0; i < filters.length; i++) {
      int count = 0;
      for (JSONObject item : queue) if (filters[i].accepts.test(item)) count++;
      labels.add(filters[i].label + " (" + count + ")");
      // When two filters share a key the later one wins, since the loop keeps overwriting
      // selected.
      if (filters[i].key.equals(saved)) selected = i;
    }
    QueueFilter active = filters[selected];
    Ui.text(root, "Filter " + ("Products".equals(tab) ? "products" : "orders"), 14, Ui.INK, true);
    Ui.gap(root, 8);
    android.widget.HorizontalScrollView filterScroller = new android.widget.HorizontalScrollView(activity);
    filterScroller.setHorizontalScrollBarEnabled(true);
    filterScroller.setFillViewport(false);
    filterScroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    LinearLayout wrap = Ui.row(activity);
    for (int i = 0; i < filters.length; i++) {
      QueueFilter option = filters[i];
      Button choice =
          Ui.choice(
          wrap,
          labels.get(i),
          i == selected,
          () -> {
            // Tapping the active chip does nothing; any other chip saves its key and runs refresh,
            // which redraws the screen with the new selection.
            if (!option.key.equals(active.key)) {
              preferences.edit().putString(key, option.key).apply();
              refresh.run();
            }
          });
      if (i == selected) {
        // Posted so the chip is laid out before its left edge is read; the scroll keeps the active
        // chip in view with a small margin.
        choice.post(() -> filterScroller.smoothScrollTo(Math.max(0, choice.getLeft() - Ui.dp(activity, 12)), 0));
      }
    }
    filterScroller.addView(wrap, new android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    root.addView(filterScroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    Ui.gap(root, 8);
    // The swipe hint is shown whenever more than two chips exist, since the row may then be wider
    // than the screen.
    if (filters.length > 2) {
      Ui.text(root, "Swipe the filters to see more", 12, Ui.MUTED, false);
      Ui.gap(root, 10);
    }
    List<JSONObject> visible = new ArrayList<>();
    for (JSONObject item : queue) if (active.accepts.test(item)) visible.add(item);
    Ui.text(
        root,
        visible.size()
            + " of "
            + queue.size()
            + " "
            + ("Products".equals(tab) ? "products" : "orders")
            + " · "
            + active.label,
        14,
        Ui.MUTED,
        false);
    Ui.gap(root, 14);
    return visible;
  }

  private int count(String status) {
    return ordersWith(status).size();
  }

  /**
   * Adds one long field across orders; a missing field counts as 0.
   */
  private long sum(List<JSONObject> orders, String field) {
    long total = 0;
    for (JSONObject order : orders) total += order.optLong(field);
    return total;
  }

  /**
   * Cents to a two-decimal string for edit fields, with a US decimal point so it reads back the
   * same way; 12345 becomes "123.45".
   */
  private String amount(long cents) {
    return String.format(Locale.US, "%.2f", cents / 100.0);
  }

  /**
   * Basis points to a percent string; 1250 becomes "12.50".
   */
  private String percent(int bps) {
    return String.format(Locale.US, "%.2f", bps / 100.0);
  }

  /**
   * Any codStatus other than the three custody values, including a missing one, reads as still to
   * collect.
   */
  private String cashLabel(String value) {
    if ("rider".equals(value)) return "Collected · with rider";
    if ("sorting".equals(value)) return "Received · with sorting";
    if ("company".equals(value)) return "Reconciled · with company";
    return "To collect at delivery";
  }

  /**
   * Checked in order: cancellation first, then a recorded payout, then company-held COD.
   */
  private String payoutLabel(JSONObject order) {
    if ("cancelled".equals(order.optString("status"))) return "Cancelled · no payout";
    if ("paid".equals(order.optString("payoutStatus"))) return "Recorded as paid";
    if ("company".equals(order.optString("codStatus"))) return "Eligible for payout";
    return "Waiting for company collection";
  }

  private String message(Exception error) {
    return error.getMessage() == null
        ? "Please check the details and try again."
        : error.getMessage();
  }

  private LinearLayout form() {
    return OpsForm.body(activity);
  }

  private TextView error(LinearLayout form) {
    return OpsForm.error(form);
  }

  private void showError(TextView error, String message) {
    OpsForm.error(error, message);
  }

  private int integer(EditText field, String name, int min, int max) {
    try {
      int value = Integer.parseInt(Ui.val(field));
      if (value < min || value > max) throw new Exception();
      return value;
    } catch (Exception error) {
      throw new IllegalArgumentException(name + " must be a whole number from " + min + " to " + max + ".");
    }
  }

  /**
   * Builds a dropdown with multi-line rows of at least 60dp so long names are not cut off. It
   * links the TextView just before it as the spinner's accessibility label, then adds itself to
   * parent and selects the given index.
   */
  private Spinner spinner(LinearLayout parent, List<String> options, int selected) {
    Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
    spinner.setId(View.generateViewId());
    // Relies on callers adding the label text immediately before the spinner; otherwise no label
    // is linked.
    if (parent.getChildCount() > 0) {
      View previousLabel = parent.getChildAt(parent.getChildCount() - 1);
      if (previousLabel instanceof TextView) {
        previousLabel.setLabelFor(spinner.getId());
      }
    }
    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(
            activity, android.R.layout.simple_spinner_item, options) {
          @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getView(position, convertView, parent);
            style(label, false);
            return label;
          }

          @Override public View getDropDownView(
              int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            style(label, true);
            return label;
          }

          private void style(TextView label, boolean dropdown) {
            Ui.type(label, 16, Ui.INK, !dropdown);
            label.setSingleLine(false);
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
            label.setMinHeight(Ui.dp(activity, 60));
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(
                Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
            // Only the closed spinner shows the down arrow tinted with the accent colour; dropdown
            // rows clear compound drawables so a reused view does not keep the arrow.
            if (!dropdown) {
              label.setCompoundDrawablesWithIntrinsicBounds(
                  0, 0, android.R.drawable.arrow_down_float, 0);
              label.setCompoundDrawablePadding(Ui.dp(activity, 8));
              if (label.getCompoundDrawables()[2] != null) {
                label.getCompoundDrawables()[2].setTint(Ui.ACCENT);
              }
            } else {
              label.setCompoundDrawables(null, null, null, null);
            }
          }
        };
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selected);
    spinner.setMinimumHeight(Ui.dp(activity, 60));
    spinner.setBackground(Ui.inputBackground(activity));
    spinner.setPopupBackgroundDrawable(Ui.bg(activity, Ui.SURFACE, 16));
    spinner.setPadding(0, 0, 0, 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = Ui.dp(activity, 6);
    params.bottomMargin = Ui.dp(activity, 16);
    parent.addView(spinner, params);
    return spinner;
  }

  private void section(LinearLayout parent, String value) {
    TextView heading = Ui.text(parent, value, 20, Ui.INK, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
    Ui.gap(parent, 12);
  }

  /**
   * Tinted info card with an accessibility heading, used for the instructions above queues.
   */
  private void notice(LinearLayout parent, String title, String message) {
    LinearLayout card = Ui.card(parent);
    android.graphics.drawable.GradientDrawable background = Ui.bg(activity, Ui.SOFT_BLUE, 18);
    background.setStroke(Ui.dp(activity, 1), Ui.LINE);
    card.setBackground(background);
    TextView heading = Ui.text(card, title, 17, Ui.STRONG, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
    Ui.gap(card, 8);
    Ui.text(card, message, 15, Ui.MUTED, false);
  }

  /**
   * Header card with a title, description and two side-by-side metrics, shared by the overview and
   * summary screens.
   */
  private void summary(
      LinearLayout root,
      String title,
      String description,
      String firstLabel,
      String firstValue,
      String secondLabel,
      String secondValue) {
    LinearLayout card = Ui.card(root);
    Ui.badge(card, "Local operations");
    Ui.text(card, title, 24, Ui.STRONG, true);
    Ui.gap(card, 10);
    Ui.text(card, description, 15, Ui.MUTED, false);
    Ui.gap(card, 20);
    Ui.metricPair(card, firstLabel, firstValue, secondLabel, secondValue);
  }
}
