/*
 * Adds one AppIcon drawn in the accent colour to the parent, full width and heightDp tall. Its
 * content description comes from the prettified role, so "seller" gives "Seller illustration".
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.widget.LinearLayout;

/** Placeholder illustration for a role: one plain solid shape. */
public final class RoleIllustration {
  private RoleIllustration() {}

  public static void add(LinearLayout parent, String role, int heightDp) {
    AppIcon art = new AppIcon(parent.getContext(), role, Ui.ACCENT);
    art.setContentDescription(Ui.pretty(role) + " illustration");
    parent.addView(art, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(parent.getContext(), heightDp)));
  }
}
