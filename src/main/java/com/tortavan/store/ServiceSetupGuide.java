/*
 * Builds a fixed list of five readiness checks for one location from a JSON snapshot of
 * collections. Each check is complete when any finds a matching record in its collection. The
 * section string travels with each check unchanged.
 */
package com.tortavan.store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The records a service location needs before it opens for orders. */
public final class ServiceSetupGuide {
  static final class Check {
    final boolean complete;
    final String title;
    final String detail;
    final String section;

    Check(boolean complete, String title, String detail, String section) {
      this.complete = complete;
      this.title = title;
      this.detail = detail;
      this.section = section;
    }
  }

  private ServiceSetupGuide() {}

  public static List<Check> forLocation(JSONObject data, String locationId) {
    List<Check> checks = new ArrayList<>();
    checks.add(new Check(any(data, "centers", locationId, false), "Sorting center",
        "An active sorting center receives and packs this location's orders.", "centers"));
    checks.add(new Check(any(data, "sellers", locationId, false), "Sellers",
        "At least one active seller is connected to a local sorting center.", "sellers"));
    checks.add(new Check(any(data, "riders", locationId, false), "Riders",
        "At least one active rider delivers from a local sorting center.", "riders"));
    checks.add(new Check(any(data, "accounts", locationId, false), "Team access",
        "Staff accounts are approved for this location.", "team"));
    checks.add(new Check(any(data, "products", locationId, true), "Products",
        "Sellers list active products with available stock.", "products"));
    return checks;
  }

  /**
   * Returns true on the first item whose locationId equals the given one and that is active; a
   * missing active flag counts as active. With needsStock the item also needs stock above zero,
   * and a missing stock reads as 0. A missing collection gives false. locationId must not be null
   * when the collection has items.
   */
  private static boolean any(JSONObject data, String collection, String locationId, boolean needsStock) {
    JSONArray items = data.optJSONArray(collection);
    if (items != null) for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && locationId.equals(item.optString("locationId")) && item.optBoolean("active", true)
          && (!needsStock || item.optInt("stock") > 0)) return true;
    }
    return false;
  }
}
