package com.tortavan.store;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

/** The direct-store mode: a snapshot flag that hides the service-location chooser. */
public final class DirectStoreUi {
  private DirectStoreUi() {}

  public static boolean enabled(JSONObject snapshot) {
    return snapshot != null && snapshot.optBoolean("directStore");
  }

  /** Company and branch manage the direct store in their own apps; this app only says so. */
  public static void management(Activity activity, LinearLayout root, JSONObject data, String role,
      Consumer<String> openOrder, Runnable refresh) {
    Ui.empty(root, "Direct store", "Direct store records are managed in the " + Ui.pretty(role) + " app.");
  }
}
