/*
 * Turns an order's JSON status into a Guide holding a stage title, the next step and the handover
 * checks, and adds those to order cards and forms. forOrder picks the Guide by the status string.
 * For placed orders it also counts the seller shares and the ready ones, and tailors the next step
 * for a seller whose own share is ready. renderInto shows the stage and next step, and checklist
 * lists the checks only when a Guide has any.
 */
package com.tortavan.store;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where an order stands and who acts next. Stages: placed (sellers prepare; each seller share has
 * its own status) → ready (sorting receives) → received (sorting packs) → packed (sorting assigns a
 * rider) → dispatched (rider delivers and collects COD) → delivered; or cancelled.
 */
public final class ProcessGuide {
  /**
   * Immutable result of forOrder. checks is the varargs array, which is empty for delivered,
   * cancelled and unknown statuses.
   */
  static final class Guide {
    final String stage;
    final String next;
    final String[] checks;

    Guide(String stage, String next, String... checks) {
      this.stage = stage;
      this.next = next;
      this.checks = checks;
    }
  }

  private ProcessGuide() {}

  public static Guide forOrder(JSONObject order, String role, String sellerId) {
    String status = order.optString("status");
    // optString gives an empty string, never null, for a missing status, so the switch cannot
    // throw. That empty case falls to default and gives an empty stage title.
    switch (status) {
      case "placed": {
        int ready = 0;
        int shares = 0;
        String own = "";
        JSONArray totals = order.optJSONArray("sellerTotals");
        // Null entries are skipped and not counted. Example: three shares, one ready, with the
        // caller's own share ready, gives a seller "Your items are prepared. Waiting for the other
        // sellers (1 of 3 ready)."
        if (totals != null) for (int i = 0; i < totals.length(); i++) {
          JSONObject share = totals.optJSONObject(i);
          if (share == null) continue;
          shares++;
          if ("ready".equals(share.optString("status"))) ready++;
          // own stays empty when no share carries this sellerId, including when sellerId is null,
          // so that seller sees the general text.
          if (share.optString("sellerId").equals(sellerId)) own = share.optString("status");
        }
        String next = "seller".equals(role) && "ready".equals(own)
            ? "Your items are prepared. Waiting for the other sellers (" + ready + " of " + shares + " ready)."
            : "Sellers prepare their items (" + ready + " of " + shares + " ready).";
        return new Guide("Placed", next,
            "Every item and quantity matches the order.",
            "The items are in good condition and packed safely.",
            "The package is labelled with the order number.");
      }
      case "ready":
        return new Guide("Ready for sorting", "Sorting receives and checks every seller's items.",
            "Every seller's items arrived.", "Quantities and condition match the order.");
      case "received":
        return new Guide("Received at sorting", "Sorting packs the complete order.",
            "The complete order is checked.", "The package is sealed and labelled for the customer.");
      case "packed":
        return new Guide("Packed", "Sorting assigns an active rider.",
            "The rider belongs to this sorting center.", "The rider accepts the sealed package.");
      case "dispatched":
        return new Guide("Out for delivery", "The rider delivers and collects the COD amount.",
            "The customer received every item.", "The full COD amount was collected.");
      case "delivered":
        return new Guide("Delivered", "Nothing more to do for this delivery.");
      case "cancelled":
        return new Guide("Cancelled", "No further handover.");
      default:
        return new Guide(Ui.pretty(status), "Refresh to see the next step.");
    }
  }

  /** The stage and who acts next, added to an order card. */
  public static void renderInto(LinearLayout card, Guide guide) {
    Ui.gap(card, 8);
    Ui.line(card, "Stage", guide.stage);
    Ui.text(card, "Next: " + guide.next, 14, Ui.MUTED, false);
  }

  /** What to check before this handover. */
  public static void checklist(LinearLayout form, Guide guide) {
    // Delivered, cancelled and unknown guides carry no checks, so the form gets neither the
    // heading nor the gaps for them.
    if (guide.checks.length == 0) return;
    Ui.text(form, "Before this handover", 15, Ui.INK, true);
    Ui.gap(form, 6);
    for (String check : guide.checks) Ui.text(form, "• " + check, 14, Ui.MUTED, false);
    Ui.gap(form, 12);
  }
}
