/*
 * Holds the app's palette, JSON lookups, peso formatting and parsing, and small view builders.
 * Most builders create a view with the parent's context, style it through type, bg or styleButton,
 * and size it in dp. They then add it to the parent and return it so callers can adjust it; card,
 * metric and empty nest further text inside a card. column, row, actionRow, scroll and
 * productImage instead return a view the caller must add.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared colours, formatting and view helpers. View helpers add the view to the parent they get. */
public final class Ui {
  public static final int INK = 0xFF241C29;
  public static final int MUTED = 0xFF5F5766;
  public static final int ACCENT = 0xFF86175F;
  public static final int SUCCESS = 0xFF287B19;
  public static final int ERROR = 0xFFA8251A;
  public static final int STRONG = 0xFF3B103F;
  public static final int LINE = 0xFFE2DAE6;
  public static final int SURFACE = 0xFFFFFFFF;
  public static final int SOFT_BLUE = 0xFFEEF2FA;
  public static final int SOFT_GREEN = 0xFFEDF6EA;

  private Ui() {}

  /** A JSONObject from alternating keys and values. */
  public static JSONObject obj(Object... keyValues) {
    JSONObject object = new JSONObject();
    try {
      // Pairs are read two at a time, and a trailing key without a value is ignored. A non-String
      // key fails the cast and comes out as IllegalArgumentException. Example: obj("id", "a",
      // "qty", 2) gives {"id":"a","qty":2}.
      for (int i = 0; i + 1 < keyValues.length; i += 2) object.put((String) keyValues[i], keyValues[i + 1]);
    } catch (Exception invalid) {
      throw new IllegalArgumentException("Invalid details.", invalid);
    }
    return object;
  }

  /** The item of array whose "id" is id, or an empty object. */
  public static JSONObject find(JSONArray array, String id) {
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.optJSONObject(i);
        if (item != null && id.equals(item.optString("id"))) return item;
      }
    }
    // Returns a fresh empty object instead of null, so callers such as name can chain optString
    // and get an empty string for an unknown id. id must not be null when the array has items.
    return new JSONObject();
  }

  public static String name(JSONObject data, String collection, String id) {
    return find(data.optJSONArray(collection), id).optString("name");
  }

  /** "seller" gives "Seller" and "not_requested" gives "Not requested". */
  public static String pretty(String value) {
    // Underscores and hyphens become spaces, and only the first character is uppercased; the rest
    // keeps its case.
    if (value == null || value.isEmpty()) return "";
    String words = value.replace('_', ' ').replace('-', ' ');
    return words.substring(0, 1).toUpperCase(Locale.US) + words.substring(1);
  }

  public static String statusLabel(String status) {
    // status must not be null, because switching on a null string throws. Unknown values fall back
    // to pretty, so "on_hold" gives "On hold".
    switch (status) {
      case "placed": return "Placed · sellers preparing";
      case "ready": return "Ready for sorting";
      case "received": return "Received at sorting";
      case "packed": return "Packed for dispatch";
      case "dispatched": return "Out for delivery";
      case "delivered": return "Delivered";
      case "cancelled": return "Cancelled";
      default: return pretty(status);
    }
  }

  public static TextView statusBadge(LinearLayout parent, String status) {
    TextView badge = badge(parent, statusLabel(status));
    // Cancelled shows in the error colour, delivered in the success colour, and every other status
    // in the accent colour.
    int color = "cancelled".equals(status) ? ERROR : "delivered".equals(status) ? SUCCESS : ACCENT;
    badge.setTextColor(color);
    return badge;
  }

  /** Centavos as pesos: 123450 gives "₱1,234.50". */
  public static String money(long centavos) {
    // The sign is split off so the division and remainder work on a positive amount. -5 gives
    // "-₱0.05"; formatting -5 directly would give 0 pesos and a remainder of -5.
    long amount = Math.abs(centavos);
    return (centavos < 0 ? "-" : "") + String.format(Locale.US, "₱%,d.%02d", amount / 100, amount % 100);
  }

  /** Peso text as centavos: "12.50" gives 1250. Anything else is refused. */
  public static long cents(String pesos) {
    String value = pesos == null ? "" : pesos.trim();
    // Accepts up to 12 whole digits and at most two decimals, after trimming. Null counts as empty
    // and is refused, as are signs, commas and a bare dot. Twelve digits times 100 stays well
    // inside a long.
    if (!value.matches("[0-9]{1,12}(\\.[0-9]{1,2})?")) {
      throw new IllegalArgumentException("Enter a peso amount such as 12.50.");
    }
    int dot = value.indexOf('.');
    if (dot < 0) return Long.parseLong(value) * 100;
    // Appending a zero pads a single decimal to two: "12.5" gives fraction "50", so 1200 + 50 =
    // 1250, while "12.05" keeps "05".
    String fraction = (value.substring(dot + 1) + "0").substring(0, 2);
    return Long.parseLong(value.substring(0, dot)) * 100 + Long.parseLong(fraction);
  }

  public static String val(EditText field) {
    return field.getText().toString().trim();
  }

  public static int dp(Context context, int value) {
    // Rounds dp times the screen density; at density 2.75, 8 dp gives 22 pixels.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  public static TextView text(LinearLayout parent, String text, int sp, int color, boolean bold) {
    TextView view = new TextView(parent.getContext());
    view.setText(text);
    type(view, sp, color, bold);
    parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return view;
  }

  public static View gap(LinearLayout parent, int dp) {
    View space = new View(parent.getContext());
    // The spacer is one pixel wide so it only adds height.
    parent.addView(space, new LinearLayout.LayoutParams(1, dp(parent.getContext(), dp)));
    return space;
  }

  /** A label with its input below it. */
  public static EditText field(LinearLayout parent, String label, String value, int inputType) {
    Context context = parent.getContext();
    TextView caption = text(parent, label, 14, INK, true);
    EditText field = new EditText(context);
    // A generated id lets setLabelFor tie the caption to the input, so accessibility services
    // announce the label with the field.
    field.setId(View.generateViewId());
    caption.setLabelFor(field.getId());
    field.setInputType(inputType);
    field.setText(value);
    type(field, 16, INK, false);
    field.setBackground(inputBackground(context));
    field.setMinHeight(dp(context, 52));
    field.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(context, 6);
    params.bottomMargin = dp(context, 16);
    parent.addView(field, params);
    return field;
  }

  public static Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
    Button button = new Button(parent.getContext());
    button.setText(label);
    styleButton(button, primary);
    // The listener ignores the clicked view and runs the action at each click; a null action fails
    // only when the button is clicked.
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(parent.getContext(), 10);
    parent.addView(button, params);
    return button;
  }

  /** A filter chip: filled when selected, outlined otherwise. */
  public static Button choice(LinearLayout parent, String label, boolean selected, Runnable action) {
    Context context = parent.getContext();
    Button chip = new Button(context);
    chip.setText(label);
    chip.setAllCaps(false);
    // Selected chips use SURFACE text on an ACCENT fill and stroke. Unselected ones use STRONG
    // text on SURFACE with a LINE stroke.
    type(chip, 14, selected ? SURFACE : STRONG, true);
    GradientDrawable background = bg(context, selected ? ACCENT : SURFACE, 20);
    background.setStroke(dp(context, 1), selected ? ACCENT : LINE);
    chip.setBackground(background);
    chip.setMinHeight(dp(context, 44));
    chip.setPadding(dp(context, 16), 0, dp(context, 16), 0);
    chip.setSelected(selected);
    chip.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    params.rightMargin = dp(context, 8);
    parent.addView(chip, params);
    return chip;
  }

  public static LinearLayout card(LinearLayout parent) {
    Context context = parent.getContext();
    // Cards are vertical columns with a rounded LINE stroke and a 14 dp bottom margin that spaces
    // consecutive cards.
    LinearLayout card = column(context);
    GradientDrawable background = bg(context, SURFACE, 18);
    background.setStroke(dp(context, 1), LINE);
    card.setBackground(background);
    card.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.bottomMargin = dp(context, 14);
    parent.addView(card, params);
    return card;
  }

  public static TextView badge(LinearLayout parent, String text) {
    Context context = parent.getContext();
    TextView badge = new TextView(context);
    badge.setText(text);
    type(badge, 12, ACCENT, true);
    badge.setBackground(bg(context, SOFT_BLUE, 12));
    badge.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    params.bottomMargin = dp(context, 10);
    parent.addView(badge, params);
    return badge;
  }

  /** A label on the left and its value on the right. */
  public static LinearLayout line(LinearLayout parent, String label, String value) {
    Context context = parent.getContext();
    LinearLayout row = row(context);
    row.setPadding(0, dp(context, 5), 0, dp(context, 5));
    TextView name = new TextView(context);
    name.setText(label);
    type(name, 14, MUTED, false);
    // Both texts get zero width and weight 1, so label and value split the row in half, with the
    // value aligned to the end.
    row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView shown = new TextView(context);
    shown.setText(value);
    type(shown, 15, INK, true);
    shown.setGravity(Gravity.END);
    row.addView(shown, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return row;
  }

  public static LinearLayout empty(LinearLayout parent, String title, String message) {
    LinearLayout card = card(parent);
    text(card, title, 18, STRONG, true);
    gap(card, 6);
    text(card, message, 15, MUTED, false);
    return card;
  }

  public static TextView title(LinearLayout parent, String text) {
    TextView title = text(parent, text, 26, STRONG, true);
    // Marked as an accessibility heading so screen readers can jump between titles.
    title.setAccessibilityHeading(true);
    return title;
  }

  public static TextView subtitle(LinearLayout parent, String text) {
    TextView subtitle = text(parent, text, 15, MUTED, false);
    // The 16 dp gap after the subtitle always closes the header block with space.
    gap(parent, 16);
    return subtitle;
  }

  public static View divider(LinearLayout parent) {
    View line = new View(parent.getContext());
    line.setBackgroundColor(LINE);
    // Math.max keeps the line at least one pixel tall where rounding the dp value gives zero.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(parent.getContext(), 1)));
    params.topMargin = dp(parent.getContext(), 8);
    params.bottomMargin = dp(parent.getContext(), 8);
    parent.addView(line, params);
    return line;
  }

  public static LinearLayout metric(LinearLayout parent, String label, String value) {
    LinearLayout card = card(parent);
    text(card, label, 14, MUTED, false);
    gap(card, 4);
    text(card, value, 24, STRONG, true);
    return card;
  }

  public static LinearLayout metricPair(LinearLayout parent, String firstLabel, String firstValue,
      String secondLabel, String secondValue) {
    LinearLayout row = row(parent.getContext());
    // Each pair becomes a column of weight 1, so the two metrics take equal halves of the row.
    for (String[] metric : new String[][] {{firstLabel, firstValue}, {secondLabel, secondValue}}) {
      LinearLayout cell = column(parent.getContext());
      text(cell, metric[0], 13, MUTED, false);
      gap(cell, 4);
      text(cell, metric[1], 24, STRONG, true);
      row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return row;
  }

  public static LinearLayout column(Context context) {
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  public static LinearLayout row(Context context) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  /** A row whose children share its width equally, whatever layout parameters they are added with. */
  public static LinearLayout actionRow(Context context) {
    LinearLayout row = new LinearLayout(context) {
      // Every ViewGroup addView overload ends in this three-argument form, so the caller's
      // parameters are always replaced. Each child gets width 0, weight 1 and an 8 dp right
      // margin, the last child included.
      @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        equal.rightMargin = dp(context, 8);
        super.addView(child, index, equal);
      }
    };
    row.setOrientation(LinearLayout.HORIZONTAL);
    return row;
  }

  public static ScrollView scroll(Context context, View content) {
    ScrollView scroll = new ScrollView(context);
    // fillViewport stretches short content to the scroll view's full height.
    scroll.setFillViewport(true);
    scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return scroll;
  }

  /** A photo frame whose height follows its width by ratio, kept between minDp and maxDp. */
  public static ImageView productImage(Context context, int minDp, int maxDp, float ratio) {
    ImageView image = new ImageView(context) {
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The height spec is ignored. At density 3 with minDp 120, maxDp 200 and ratio 1.5, width
        // 1080 gives 720, which is clamped to 600 pixels. Width 450 gives 300, which is raised to
        // 360.
        int height = Math.max(dp(context, minDp), Math.min(dp(context, maxDp), Math.round(width / ratio)));
        setMeasuredDimension(width, height);
      }
    };
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setBackground(bg(context, SOFT_BLUE, 14));
    // Clipping to the outline keeps the cropped photo inside the rounded background.
    image.setClipToOutline(true);
    return image;
  }

  public static void type(TextView view, int sp, int color, boolean bold) {
    view.setTextSize(sp);
    view.setTextColor(color);
    // Text size is in sp, the setTextSize default unit, and bold switches only the default
    // typeface's style.
    view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
  }

  /** Primary buttons are filled and secondary ones outlined; disabled ones turn grey. */
  public static void styleButton(Button button, boolean primary) {
    Context context = button.getContext();
    // ColorStateList uses the first entry whose states match. The disabled entry comes first and
    // the empty set matches everything else, so this order must stay.
    int[][] states = {{-android.R.attr.state_enabled}, {}};
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(context, 14));
    background.setColor(new ColorStateList(states, new int[] {LINE, primary ? ACCENT : SURFACE}));
    if (!primary) background.setStroke(dp(context, 1), ACCENT);
    button.setBackground(background);
    button.setAllCaps(false);
    type(button, 15, primary ? SURFACE : ACCENT, true);
    // This is set after type so the state list replaces the plain colour that type applied.
    button.setTextColor(new ColorStateList(states, new int[] {MUTED, primary ? SURFACE : ACCENT}));
    button.setMinHeight(dp(context, 48));
    // Removing the state list animator drops the default press elevation animation.
    button.setStateListAnimator(null);
  }

  public static GradientDrawable bg(Context context, int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radiusDp));
    return drawable;
  }

  public static GradientDrawable inputBackground(Context context) {
    GradientDrawable drawable = bg(context, SURFACE, 12);
    drawable.setStroke(dp(context, 1), MUTED);
    return drawable;
  }

  public static MallDialog alert(Activity activity, String title, String message) {
    // Shows the dialog at once with a single OK button that has no listener, and returns what show
    // gives.
    return new MallDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
  }
}
