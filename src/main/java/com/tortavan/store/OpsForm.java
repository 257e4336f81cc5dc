package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Helpers shared by the confirmation forms shown in dialogs. */
public final class OpsForm {
  private OpsForm() {}

  public static LinearLayout body(Activity activity) {
    LinearLayout body = Ui.column(activity);
    body.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), Ui.dp(activity, 12));
    return body;
  }

  /** A hidden error label at the end of the form. */
  public static TextView error(LinearLayout form) {
    TextView error = Ui.text(form, "", 14, Ui.ERROR, true);
    error.setPadding(0, Ui.dp(form.getContext(), 10), 0, Ui.dp(form.getContext(), 6));
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    error.setVisibility(View.GONE);
    return error;
  }

  public static void error(TextView error, String message) {
    error.setText(message == null || message.trim().isEmpty() ? "Please check the details and try again." : message);
    error.setVisibility(View.VISIBLE);
  }

  /** While busy every input and button is disabled and the dialog cannot be cancelled. */
  public static void busy(MallDialog dialog, LinearLayout body, boolean busy) {
    enabled(body, !busy);
    for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
      Button button = dialog.getButton(which);
      if (button != null) button.setEnabled(!busy);
    }
    dialog.setCancelable(!busy);
  }

  public static void enabled(LinearLayout body, boolean enabled) {
    setEnabled(body, enabled);
  }

  private static void setEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
    }
  }

  public static CheckBox acknowledgment(LinearLayout form, String label) {
    CheckBox box = new CheckBox(form.getContext());
    box.setText(label);
    Ui.type(box, 15, Ui.INK, false);
    box.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
    box.setMinHeight(Ui.dp(form.getContext(), 48));
    form.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return box;
  }

  /** Any edit to the given fields unticks the box, so it always covers the final values. */
  public static void reviewAgainOnEdit(CheckBox box, EditText... fields) {
    for (EditText field : fields) {
      if (field == null) continue;
      field.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence text, int start, int before, int count) { box.setChecked(false); }
        @Override public void afterTextChanged(Editable text) {}
      });
    }
  }

  /** The counted peso amount in centavos; it must equal expected. */
  public static long requireCountedAmount(EditText counted, long expected) {
    long amount = Ui.cents(Ui.val(counted));
    if (amount != expected) {
      throw new IllegalArgumentException("The counted amount must equal " + Ui.money(expected) + ". Count again before confirming.");
    }
    return amount;
  }

  /** Sends the command; on success the dialog closes and done runs, otherwise the error is shown. */
  public static void submit(Activity activity, MallDialog dialog, LinearLayout body, String action,
      JSONObject payload, TextView errorView, Runnable done) {
    errorView.setVisibility(View.GONE);
    busy(dialog, body, true);
    ((MallActivity) activity).submitCommand(action, payload, result -> {
      busy(dialog, body, false);
      dialog.dismiss();
      done.run();
    }, message -> {
      busy(dialog, body, false);
      error(errorView, message);
    });
  }
}
