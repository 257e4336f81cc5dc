/*
 * Builds the company admin screen for sponsor commissions in one service location. It shows a plan
 * summary, balance and coverage cards, and a filterable payout ledger, all drawn from the JSON
 * snapshot given to render. render must run first, because it sets the data, plan and location
 * fields that every later method reads. Saving the plan or recording a payout goes through
 * OpsForm.submit, and on success the refresh callback runs so the host can rebuild the screen with
 * new data. The ledger filter is stored per location in shared preferences and read again on each
 * render.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferralAdminScreens {
 /**
  * data, plan, locationId and locationName are replaced on every render call, and plan is never
  * null once render has passed the role check.
  */
 private final Activity activity; private final MallRepository repository; private final Runnable refresh; private final Consumer<String> openOrder; private final SharedPreferences preferences; private JSONObject data, plan; private String locationId, locationName;
 /**
  * The preferences hold the ledger filter chosen for each location.
  */
 public ReferralAdminScreens(Activity activity, MallRepository repository, Runnable refresh, Consumer<String> openOrder) { this.activity = activity; this.repository = repository; this.refresh = refresh; this.openOrder = openOrder; preferences = activity.getSharedPreferences("irich_ops", Activity.MODE_PRIVATE); }

 /**
  * locationId must not be null, because localEntries and showBalances call locationId.equals on
  * it.
  */
 public void render(LinearLayout root, JSONObject data, String locationId) {
  // This build is scoped to sellers, so the plan screens are never shown here.
  if (!"company".equals(BuildConfig.APP_ROLE)) { Ui.empty(root, "Company access required", "Sponsor plan and payout management belong to the separate Company App."); return; }
  // If the location has no name key, the text "this service area" is used in the headings instead.
  this.data = data; this.locationId = locationId; locationName = Ui.find(data.optJSONArray("locations"), locationId).optString("name", "this service area");
  // A missing plan becomes an empty object, so enabled reads as false and the amounts array as
  // null, and every total shows zero.
  plan = this.data.optJSONObject("referralPlan"); if (plan == null) plan = new JSONObject();
  // The entries are filtered once and shared, so the balance sums and the ledger counts come from
  // the same list.
  showPlan(root); List<JSONObject> entries = localEntries();
  showBalances(root, entries); showLedger(root, entries);
 }

 private void showPlan(LinearLayout root) {
  LinearLayout card = Ui.card(root); Ui.badge(card, plan.optBoolean("enabled") ? "Enabled for new orders" : "Plan disabled");
  Ui.text(card, "Sponsor commissions", 23, Ui.STRONG, true); Ui.gap(card, 8);
  Ui.text(card, "One company plan for all service locations. Pay fixed peso amounts to eligible uplines at levels 1\u201310 from downline purchases.", 15, Ui.MUTED, false); Ui.gap(card, 16);
  // Amounts are stored in cents, as amount() and the save path show. planTotal adds at most the
  // first ten levels: for example 5000, 2000 and 1000 give 8000 cents.
  Ui.line(card, "Calculation basis", "Fixed amount per completed order"); Ui.line(card, "Maximum across 10 levels", Ui.money(planTotal()) + " per completed order");
  Ui.text(card, "The actual cost depends on available uplines. These commissions are company expenses and do not reduce seller payouts.", 14, Ui.MUTED, false);
  if (!plan.optBoolean("enabled")) { Ui.gap(card, 10); Ui.text(card, "New orders do not earn sponsor commissions while this plan is disabled. Earlier eligible entries remain payable.", 14, Ui.MUTED, false); }
  Ui.button(card, "Configure sponsor plan", true, this::editPlan); Ui.button(card, "View all 10 level amounts", false, this::viewRates);
 }

 private void showBalances(LinearLayout root, List<JSONObject> entries) {
  // Only the statuses "paid" and "eligible" are summed, and an entry with any other status adds to
  // neither total.
  long eligible = 0, paid = 0; for (JSONObject entry : entries) if ("paid".equals(entry.optString("status"))) paid += entry.optLong("amount"); else if ("eligible".equals(entry.optString("status"))) eligible += entry.optLong("amount");
  LinearLayout card = Ui.card(root); Ui.text(card, locationName + " sponsor balances", 19, Ui.INK, true); Ui.gap(card, 14);
  Ui.line(card, "Eligible for payout", Ui.money(eligible)); Ui.line(card, "Recorded as paid", Ui.money(paid)); long allocated = eligible + paid; Ui.line(card, "Total commissions earned", Ui.money(allocated));
  Ui.text(card, "Entries appear only after the purchase is delivered and its COD reaches company reconciliation. Referrals alone do not create earnings.", 14, Ui.MUTED, false);
  // This counts only orders in this location whose status is "delivered" and whose codStatus is
  // "company". If the orders array is missing, the sum stays 0.
  long reconciledCommission = 0; JSONArray orders = data.optJSONArray("orders");
  if (orders != null) for (int i=0;i<orders.length();i++) { JSONObject order=orders.optJSONObject(i); if (order != null && locationId.equals(order.optString("locationId")) && "delivered".equals(order.optString("status")) && "company".equals(order.optString("codStatus"))) reconciledCommission += order.optLong("commission"); }
  // afterAllocation can go below zero. For example, 10000 reconciled minus 3000 eligible and 9000
  // paid gives -2000, which selects the error colour and the cost warning below.
  long afterAllocation = reconciledCommission - eligible - paid; LinearLayout coverage = Ui.card(root); Ui.text(coverage, "Company commission coverage", 19, Ui.INK, true); Ui.gap(coverage, 14);
  Ui.line(coverage, "Reconciled sales commissions", Ui.money(reconciledCommission)); Ui.line(coverage, "Less sponsor commissions", Ui.money(allocated)); Ui.line(coverage, "After sponsor commissions", Ui.money(afterAllocation));
  Ui.text(coverage, afterAllocation < 0 ? "Sponsor commissions exceed reconciled sales commissions in this area. The difference is a company cost; it is not deducted from sellers." : "This is not profit. Delivery income, rider pay, packaging, and other operating costs are excluded.", 14, afterAllocation < 0 ? Ui.ERROR : Ui.MUTED, false);
 }

 private void showLedger(LinearLayout root, List<JSONObject> entries) {
  Ui.text(root, "Sponsor payout ledger", 21, Ui.INK, true); Ui.gap(root, 8);
  Ui.text(root, "Only purchases made in " + locationName + " appear here. Seller settlements remain in Payouts.", 15, Ui.MUTED, false);
  // The key is per location. A stored value other than "all" or "paid", or no stored value, falls
  // back to "eligible".
  String storedFilterKey="sponsor_ledger_filter_" + locationId; String storedFilter=preferences.getString(storedFilterKey, "eligible"); String ledgerFilter="all".equals(storedFilter) || "paid".equals(storedFilter) ? storedFilter : "eligible";
  int eligibleCount=0, paidCount=0; for (JSONObject entry:entries) { if ("eligible".equals(entry.optString("status"))) eligibleCount++; if ("paid".equals(entry.optString("status"))) paidCount++; }
  // labels and values are parallel arrays: the index that the dialog reports picks the value to
  // store, and selected maps the current filter back to its label.
  String[] labels={"Eligible for payout ("+eligibleCount+")","Recorded as paid ("+paidCount+")","All entries ("+entries.size()+")"}; String[] values={"eligible","paid","all"}; int selected="paid".equals(ledgerFilter)?1:"all".equals(ledgerFilter)?2:0;
  // Picking a filter only saves it and calls refresh. The ledger is redrawn by the host, not by
  // this dialog.
  Ui.button(root, "Show: " + labels[selected], false, () -> new MallDialog.Builder(activity).setTitle("Filter sponsor payouts").setItems(labels, (dialog,which) -> { preferences.edit().putString(storedFilterKey, values[which]).apply(); refresh.run(); }).setNegativeButton("Cancel", null).show());
  Ui.gap(root, 16); int displayed=0;
  // The loop walks the list backwards, so cards appear in reverse ledger order. displayed counts
  // the cards shown so the empty state can be chosen afterwards.
  for (int i=entries.size()-1;i>=0;i--) { JSONObject e=entries.get(i); if (!"all".equals(ledgerFilter) && !ledgerFilter.equals(e.optString("status"))) continue; displayed++;
   // The badge reads "Payout recorded" only for paid entries, and every other status gets the
   // eligible badge. The record button appears only when the status is exactly "eligible".
   LinearLayout card=Ui.card(root); boolean payable="eligible".equals(e.optString("status")); boolean paid="paid".equals(e.optString("status"));
   Ui.badge(card, paid ? "Payout recorded" : "Eligible for payout"); Ui.text(card, "@"+e.optString("beneficiaryUsername"), 21, Ui.INK, true); Ui.gap(card, 12);
   Ui.line(card, "Sponsor level", "Level "+e.optInt("level")); Ui.line(card, "Commission", Ui.money(e.optLong("amount"))); Ui.line(card, "Downline buyer", "@"+e.optString("sourceUsername")); Ui.line(card, "Order", e.optString("orderId"));
   // For "unit" entries the saved rate and quantity are shown, with units defaulting to 1. The
   // amount line above still comes from the entry's own amount and is not recomputed here.
   if ("unit".equals(e.optString("basis"))) { Ui.line(card, "Historical calculation", "Per product unit \u00b7 saved plan"); Ui.line(card, "Saved rate \u00d7 quantity", Ui.money(e.optLong("rate"))+" \u00d7 "+e.optLong("units",1)); }
   else Ui.line(card, "Saved fixed amount", Ui.money(e.optLong("rate"))+" once per order");
   // The reference line appears only for paid entries that have a non-empty payoutReference.
   if (paid && !e.optString("payoutReference").isEmpty()) Ui.line(card, "Payout reference", e.optString("payoutReference"));
   // e is a new local on each pass, so each button's lambda keeps its own entry and order id.
   if (payable) Ui.button(card, "Record sponsor payout", true, () -> confirmPayout(e)); Ui.button(card, "View source order", false, () -> openOrder.accept(e.optString("orderId"))); }
  // The heading depends on the filter: only the "eligible" view says no payouts are due.
  if (displayed==0) Ui.empty(root, "eligible".equals(ledgerFilter)?"No sponsor payouts due":"No matching sponsor entries", "Choose another status to review recorded entries. A new commission needs an enabled plan, an eligible upline, a delivered purchase, and reconciled company COD.");
  Ui.text(root, "Recording a completed external sponsor payout updates the shared ledger. It does not send a bank or wallet payment.", 14, Ui.MUTED, false);
 }

 /**
  * The one-element arrays let the update lambda, defined before the views exist, reach them later.
  * update returns early until the total view and all ten fields exist. It rejects any level
  * outside 0 to 100,000,000 cents and adds with Math.addExact, so a bad entry or an overflow shows
  * the error text instead of a wrong total.
  */
 private void editPlan() {
  LinearLayout form = Ui.column(activity); form.setPadding(dp(24), dp(8), dp(24), dp(12)); Ui.text(form, "Applies to new orders in every service location. Existing orders retain the plan captured at checkout.", 15, Ui.MUTED, false); Ui.gap(form, 14);
  Switch enabled = new Switch(activity); enabled.setText("Enable sponsor commissions"); enabled.setTextOn("On"); enabled.setTextOff("Off"); Ui.type(enabled, 15, Ui.INK, true); enabled.setChecked(plan.optBoolean("enabled")); enabled.setMinHeight(dp(56)); enabled.setSwitchPadding(dp(14)); form.addView(enabled, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
  Ui.gap(form, 8); Ui.text(form, "Fixed amount per completed order", 16, Ui.STRONG, true); Ui.gap(form, 8); Ui.text(form, "Each available upline receives its level's fixed amount once per completed customer order, regardless of the number of products, units, or sellers. Delivery and company COD reconciliation are required.", 14, Ui.MUTED, false);
  // Any edit clears the acknowledgment and refreshes the total preview.
  EditText[] fields=new EditText[10]; TextView[] total=new TextView[1]; CheckBox[] acknowledgeHolder=new CheckBox[1]; Runnable update=()-> { if (acknowledgeHolder[0] != null) acknowledgeHolder[0].setChecked(false); try { if (total[0] == null) return; long sum=0; for (EditText field:fields) { if (field == null) return; long cents=Ui.cents(Ui.val(field)); if (cents < 0 || cents > 100_000_000) throw new IllegalArgumentException(); sum = Math.addExact(sum, cents); } total[0].setText("Maximum across 10 levels: "+Ui.money(sum)+" per completed order. Only available uplines receive commissions."); total[0].setTextColor(Ui.STRONG); } catch (Exception invalid) { total[0].setText("Enter valid peso amounts from 0 to 1,000,000 to preview the total."); total[0].setTextColor(Ui.ERROR); } };
  Ui.gap(form, 18); Ui.text(form, "Fixed peso amount at each level", 18, Ui.INK, true); Ui.gap(form, 8);
  Ui.text(form, "Level 1 is the buyer's direct sponsor. Enter 0 for a level that earns no commission. These amounts are not percentages.", 14, Ui.MUTED, false); Ui.gap(form, 16); JSONArray saved=plan.optJSONArray("amounts");
  // One watcher is shared by all ten fields and reruns update on every text change.
  TextWatcher watcher=new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ update.run(); } public void afterTextChanged(Editable s){} };
  // Saved cents are shown as pesos with two decimals, for example 12345 becomes "123.45". A
  // missing level or a missing amounts array shows "0.00".
  for (int i=0;i<10;i++) { fields[i]=Ui.field(form, "Level "+(i+1)+" commission (PHP)", amount(saved == null ? 0 : saved.optLong(i)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); fields[i].addTextChangedListener(watcher); }
  // total is created after the fields, so from here on update's null checks pass and the preview
  // fills in.
  total[0]=Ui.text(form, "", 15, Ui.STRONG, true); total[0].setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); Ui.gap(form,12); Ui.text(form, "Sponsor expenses can exceed company sales commissions. Review all 10 amounts before enabling the plan. Seller proceeds are unchanged.", 14, Ui.MUTED, false);
  // Turning the switch also clears the acknowledgment, so any change to the form needs a fresh
  // confirmation before saving.
  CheckBox acknowledge=OpsForm.acknowledgment(form, "I reviewed all 10 level amounts and their total for new orders."); acknowledgeHolder[0]=acknowledge; enabled.setOnCheckedChangeListener((button, on) -> acknowledge.setChecked(false));
  // The first update.run() fills the preview for the prefilled values. Save gets no listener here;
  // its click handler is attached once the dialog is shown.
  TextView error=error(form); update.run(); MallDialog modal=new MallDialog.Builder(activity).setTitle("Configure sponsor plan").setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton("Save plan", null).create();
  // The acknowledgment is checked before any field. A parse error is rethrown with its level
  // number, and each level must be 0 to 100,000,000 cents, which is PHP 0 to 1,000,000. Any
  // failure is shown in the error view.
  modal.setOnShowListener(dialog -> modal.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { try { if (!acknowledge.isChecked()) throw new IllegalArgumentException("Review all 10 amounts and confirm the new-order plan before saving."); JSONArray amounts=new JSONArray(); for(int i=0;i<fields.length;i++){ long cents; try { cents = Ui.cents(Ui.val(fields[i])); } catch (IllegalArgumentException invalid) { throw new IllegalArgumentException("Level "+(i+1)+": "+message(invalid)); } if(cents < 0 || cents > 100_000_000) throw new IllegalArgumentException("Level "+(i+1)+" must be from PHP 0 to PHP 1,000,000."); amounts.put(cents); } 
   // The basis sent is always "order". On success a toast is shown and refresh runs.
   OpsForm.submit(activity, modal, form, "saveReferralPlan", Ui.obj("enabled", enabled.isChecked(), "basis", "order", "amounts", amounts), error, () -> { Toast.makeText(activity, "Sponsor plan saved for new orders.", Toast.LENGTH_SHORT).show(); refresh.run(); }); 
  } catch (Exception invalid) { showError(error, message(invalid)); } })); modal.show();
 }

 /**
  * Each of the ten levels is listed, and a missing amount shows as zero. planTotal also stops at
  * ten, so the listed levels and the maximum agree.
  */
 private void viewRates() { LinearLayout body=Ui.column(activity); body.setPadding(dp(24),dp(8),dp(24),dp(12)); Ui.text(body,"Fixed amount per completed order \u00b7 current company plan",15,Ui.MUTED,false); Ui.gap(body,16); JSONArray amounts=plan.optJSONArray("amounts"); for(int i=0;i<10;i++) Ui.line(body,"Level "+(i+1),Ui.money(amounts == null ? 0 : amounts.optLong(i))); Ui.line(body,"Maximum 10-level cost",Ui.money(planTotal())+" per completed order"); Ui.text(body,"Existing orders use their saved checkout plan. A missing upline does not receive a commission.",14,Ui.MUTED,false); new MallDialog.Builder(activity).setTitle("Fixed peso level amounts").setView(body).setPositiveButton("Close",null).show(); }

 private void confirmPayout(JSONObject entry) {
  // The summary repeats the recipient, level, order, buyer and amount so the operator can compare
  // them with the external payment before confirming.
  LinearLayout body=OpsForm.body(activity); Ui.line(body,"Recipient","@"+entry.optString("beneficiaryUsername")); Ui.line(body,"Sponsor level","Level "+entry.optInt("level")); Ui.line(body,"Order",entry.optString("orderId")); Ui.line(body,"Downline buyer","@"+entry.optString("sourceUsername")); Ui.line(body,"Amount",Ui.money(entry.optLong("amount"))); Ui.gap(body,12);
  Ui.text(body,"Record this only after the sponsor receives the external payment. It updates the sponsor ledger without sending a bank or wallet transfer. Seller payouts remain separate.",15,Ui.MUTED,false); Ui.gap(body,12); Ui.text(body,"Before recording: verify this recipient, level, source order, and the exact amount. Check the ledger first if a previous save was interrupted.",14,Ui.MUTED,false);
  // The payout reference is limited to 120 characters by a LengthFilter.
  EditText reference=Ui.field(body,"External payout reference","",InputType.TYPE_CLASS_TEXT); reference.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); CheckBox acknowledge=OpsForm.acknowledgment(body,"The listed sponsor received the full payment shown above."); OpsForm.reviewAgainOnEdit(acknowledge,reference); TextView error=error(body);
  MallDialog modal=new MallDialog.Builder(activity).setTitle("Record sponsor payout?").setView(body).setCanceledOnTouchOutside(false).setNegativeButton("Cancel",null).setPositiveButton("Record payout",null).create();
  // Both a non-empty reference and the checkbox are required before anything is sent. The request
  // carries the entry id, acknowledged set to true, and the reference text.
  modal.setOnShowListener(dialog -> modal.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> { if (Ui.val(reference).isEmpty() || !acknowledge.isChecked()) { showError(error,"Enter the payment reference and confirm the sponsor received payment."); return; } OpsForm.submit(activity, modal, body, "payReferralCommission", Ui.obj("entryId", entry.optString("id"), "acknowledged", true, "payoutReference", Ui.val(reference)), error, () -> { Toast.makeText(activity, "Sponsor payout recorded.", Toast.LENGTH_SHORT).show(); refresh.run(); }); }));
  modal.show();
 }

 /**
  * A gap and an empty error text are appended to the end of the body. It is a polite live region,
  * so screen readers announce new messages.
  */
 private TextView error(LinearLayout body) { Ui.gap(body,12); TextView error=Ui.text(body,"",14,Ui.ERROR,false); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); return error; }
 /**
  * The scroll request is posted so it runs after layout, when the view's width and height have
  * been measured.
  */
 private void showError(TextView error,String message) { error.setText(message); error.post(() -> error.requestRectangleOnScreen(new Rect(0,0,error.getWidth(),error.getHeight()),false)); }
 /**
  * Keeps only the ledger objects whose locationId matches, in their original order, and skips
  * array items that are not objects.
  */
 private List<JSONObject> localEntries(){ List<JSONObject> ledger=new ArrayList<>(); JSONArray entries=data.optJSONArray("referralLedger"); if(entries != null) for(int i=0;i<entries.length();i++){ JSONObject entry=entries.optJSONObject(i); if(entry != null && locationId.equals(entry.optString("locationId"))) ledger.add(entry); } return ledger;}
 /**
  * At most ten amounts are added, without an overflow check. With no amounts array the total is 0.
  */
 private long planTotal(){ long total=0; JSONArray values=plan.optJSONArray("amounts"); if(values!=null) for(int i=0;i<Math.min(10,values.length());i++) total+=values.optLong(i); return total; }
 /**
  * Divides cents by 100 and formats with Locale.US, so the decimal separator is always a dot
  * whatever the device locale. For example 5 becomes "0.05".
  */
 private String amount(long cents) { return String.format(Locale.US, "%.2f", cents / 100.0); }
 /**
  * Exceptions without a message fall back to a general retry prompt, so the error view never shows
  * null.
  */
 private String message(Exception error) { return error.getMessage() == null ? "Check the details and try again." : error.getMessage(); }
 private int dp(int value) { return Ui.dp(activity, value); }
}
