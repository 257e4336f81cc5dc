package com.tortavan.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

/** The app's dialog: an AlertDialog whose custom view always scrolls. */
public final class MallDialog {
  private final AlertDialog dialog;

  private MallDialog(AlertDialog dialog) {
    this.dialog = dialog;
  }

  public void show() { dialog.show(); }
  public void dismiss() { dialog.dismiss(); }
  public boolean isShowing() { return dialog.isShowing(); }
  public Button getButton(int which) { return dialog.getButton(which); }
  public void setOnShowListener(DialogInterface.OnShowListener listener) { dialog.setOnShowListener(listener); }
  public void setOnCancelListener(DialogInterface.OnCancelListener listener) { dialog.setOnCancelListener(listener); }
  public void setOnDismissListener(DialogInterface.OnDismissListener listener) { dialog.setOnDismissListener(listener); }
  public void setCancelable(boolean cancelable) { dialog.setCancelable(cancelable); }

  public static final class Builder {
    private final Context context;
    private final AlertDialog.Builder builder;
    private boolean canceledOnTouchOutside = true;

    public Builder(Context context) {
      this.context = context;
      builder = new AlertDialog.Builder(context);
    }

    public Builder setTitle(CharSequence title) { builder.setTitle(title); return this; }
    public Builder setMessage(CharSequence message) { builder.setMessage(message); return this; }

    /** Long forms would be cut off in a plain dialog, so a view that does not scroll is wrapped. */
    public Builder setView(View view) {
      builder.setView(view instanceof ScrollView ? view : Ui.scroll(context, view));
      return this;
    }

    public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      builder.setItems(items, listener);
      return this;
    }

    public Builder setCanceledOnTouchOutside(boolean cancel) { canceledOnTouchOutside = cancel; return this; }

    public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(text, listener);
      return this;
    }

    public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      builder.setNeutralButton(text, listener);
      return this;
    }

    public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(text, listener);
      return this;
    }

    public MallDialog create() {
      AlertDialog created = builder.create();
      created.setCanceledOnTouchOutside(canceledOnTouchOutside);
      return new MallDialog(created);
    }

    public MallDialog show() {
      MallDialog created = create();
      created.show();
      return created;
    }
  }
}
