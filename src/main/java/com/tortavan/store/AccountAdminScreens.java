/*
 * Builds two company-only administration screens into a LinearLayout from a JSON snapshot. The
 * Team screen reviews access requests and edits an account's app roles, service locations and
 * seller, rider or center assignments. The setup screen lists and edits service locations, sorting
 * centers, sellers and riders. render stores the snapshot in the data field, which rows, account
 * and choice all read later, so it must run before any dialog opens. Each dialog's save button
 * validates the form, builds a JSON payload and passes it to OpsForm.submit with an operation name
 * and the refresh callback.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Company-App administration for account access and service-network setup. */
public final class AccountAdminScreens {
    private final Activity activity;
    /**
     * Passed to OpsForm.submit after a save, and run directly when the setup section changes; it
     * is expected to redraw the screen through render.
     */
    private final Runnable refresh;
    /**
     * Replaced on every render; dialogs opened afterwards read whichever snapshot was rendered
     * last.
     */
    private JSONObject data;

    public AccountAdminScreens(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    /**
     * Any nav value other than "Team", including null, falls through to the setup screen.
     */
    public void render(LinearLayout screen, JSONObject data, String nav) {
        this.data = data;
        // These screens are Company-only; this app's role is "seller".
        if (!"company".equals(BuildConfig.APP_ROLE)) {
            Ui.empty(screen, "Company access required", "This screen belongs to the Company App."); return;
        }
        if ("Team".equals(nav)) team(screen); else setup(screen);
    }

    /**
     * Counts pending requests in a separate pass first because the banner showing that count is
     * drawn above the request list.
     */
    private void team(LinearLayout screen) {
        LinearLayout banner = Ui.card(screen);
        Ui.text(banner, "Staff access & approvals", 23, Ui.STRONG, true);
        Ui.gap(banner, 8);
        Ui.text(banner, "Review account requests and assign each team member to the right app and service area. Accounts do not gain staff access merely by registering.", 15, Ui.MUTED, false);
        List<JSONObject> requests = rows("accessRequests");
        List<JSONObject> accounts = rows("accounts");
        int pending = 0;
        for (JSONObject item : requests) if ("pending".equals(item.optString("status"))) pending++;
        Ui.line(banner, "Requests awaiting review", String.valueOf(pending));
        Ui.line(banner, "Registered accounts", String.valueOf(accounts.size()));
        heading(screen, "Awaiting approval");
        for (JSONObject request : requests) {
            if (!"pending".equals(request.optString("status"))) continue;
            // When no account matches, an empty JSONObject comes back, so the card still draws but
            // editAccess refuses to open for it.
            JSONObject account = account(request.optString("username"));
            LinearLayout card = Ui.card(screen);
            Ui.badge(card, "Requested: " + Ui.pretty(request.optString("role")));
            Ui.text(card, display(account, request.optString("username")), 19, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.line(card, "Username", "@" + request.optString("username"));
            profileSummary(card, account);
            // Passing the requested role pre-ticks that role's checkbox alongside the account's
            // existing roles.
            Ui.button(card, "Review account access", true, () -> editAccess(account, request.optString("role")));
        }
        if (pending == 0) Ui.empty(screen, "No access requests waiting", "New staff requests appear here after the person registers in their app.");
        heading(screen, "Account directory");
        for (JSONObject account : accounts) {
            LinearLayout card = Ui.card(screen);
            Ui.text(card, display(account, account.optString("username")), 18, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.line(card, "Username", "@" + account.optString("username"));
            Ui.line(card, "App access", roleNames(account.optJSONArray("roles")));
            // An empty requested role means only the roles already stored on the account start
            // ticked.
            Ui.button(card, "Manage access & assignments", false, () -> editAccess(account, ""));
        }
        if (accounts.isEmpty()) Ui.empty(screen, "No accounts returned", "Refresh your Company session to load the account directory.");
    }

    /**
     * Adds lines in the fixed order organization, phone, email, skipping any field that is missing
     * or empty.
     */
    private void profileSummary(LinearLayout card, JSONObject account) {
        for (String field : new String[]{"organization", "phone", "email"}) {
            if (!account.optString(field).isEmpty()) Ui.line(card, Ui.pretty(field), account.optString(field));
        }
    }

    /**
     * Opens a dialog that replaces an account's whole access scope: role set, location set and one
     * assignment per assignable role.
     */
    private void editAccess(JSONObject account, String requestedRole) {
        // An account lacking a username is the empty placeholder returned by account(), so nothing
        // can be saved for it.
        if (account.optString("username").isEmpty()) {
            Ui.alert(activity, "Account unavailable", "Refresh the account directory before approving access."); return;
        }
        LinearLayout form = OpsForm.body(activity);
        Ui.text(form, "@" + account.optString("username"), 21, Ui.STRONG, true);
        profileSummary(form, account);
        Ui.gap(form, 12);
        Ui.text(form, "Select the complete set of apps this person may use. Changing these assignments replaces the account's previous access.", 15, Ui.MUTED, false);
        // LinkedHashMap keeps the insertion order, so roles are written to the payload in the same
        // order as the checkboxes.
        Map<String, CheckBox> roleBoxes = new LinkedHashMap<>();
        JSONArray currentRoles = account.optJSONArray("roles");
        for (String role : new String[]{"shopping", "seller", "delivery", "sorting", "branch", "company"}) {
            CheckBox box = OpsForm.acknowledgment(form, Ui.pretty(role) + " App");
            // A box starts ticked if the role is already stored or is the one being requested.
            box.setChecked(contains(currentRoles, role) || role.equals(requestedRole));
            roleBoxes.put(role, box);
        }
        Ui.gap(form, 16);
        Ui.text(form, "Allowed service locations", 18, Ui.INK, true);
        Ui.text(form, "Staff work only in the checked locations. Company administrators have company-wide access.", 14, Ui.MUTED, false);
        Map<String, CheckBox> locationBoxes = new LinkedHashMap<>();
        for (JSONObject location : rows("locations")) {
            CheckBox box = OpsForm.acknowledgment(form, location.optString("name") + (location.optBoolean("active") ? "" : " · inactive"));
            // Location ids are matched as text against the account's locationIds array.
            box.setChecked(contains(account.optJSONArray("locationIds"), location.optString("id")));
            locationBoxes.put(location.optString("id"), box);
        }
        // With no locations, every role still saves, but Branch and the assignment roles cannot
        // pass validation below.
        if (locationBoxes.isEmpty()) Ui.text(form, "No service locations exist yet. Create them in Service setup before assigning staff.", 14, Ui.MUTED, false);
        Map<String, Choice> assignmentChoices = new LinkedHashMap<>();
        Map<String, LinearLayout> assignmentSections = new LinkedHashMap<>();
        // Each row holds the role key, the payload and account field holding the assigned id, the
        // data collection to pick from, and the picker label.
        String[][] assignments = {
                {"seller", "sellerId", "sellers", "Assigned seller"},
                {"delivery", "riderId", "riders", "Assigned rider"},
                {"sorting", "centerId", "centers", "Assigned sorting center"}
        };
        for (String[] assignment : assignments) {
            LinearLayout section = Ui.column(activity);
            form.addView(section, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The picker starts on the account's stored id for that role, with a leading "Choose"
            // prompt row that resolves to null.
            Choice choice = choice(section, assignment[3], rows(assignment[2]), account.optString(assignment[1]), true);
            assignmentChoices.put(assignment[0], choice); assignmentSections.put(assignment[0], section);
            section.setVisibility(roleBoxes.get(assignment[0]).isChecked() ? View.VISIBLE : View.GONE);
            // The assignment picker is shown only while its role is ticked, so unticking a role
            // hides it and the save loop ignores it.
            roleBoxes.get(assignment[0]).setOnCheckedChangeListener((buttonView, checked) -> section.setVisibility(checked ? View.VISIBLE : View.GONE));
        }
        CheckBox confirm = OpsForm.acknowledgment(form, "I approve this app access and the listed service assignments.");
        TextView error = OpsForm.error(form);
        // The save button is created without a listener; its handler is attached once the dialog
        // is shown.
        MallDialog dialog = new MallDialog.Builder(activity).setTitle("Account access & assignments").setView(form)
                .setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton("Save access", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // Every rejection is thrown as an exception whose message the catch block writes
                // into the error view instead of submitting.
                if (!confirm.isChecked()) throw new IllegalArgumentException("Confirm the account's access before saving.");
                JSONArray roles = new JSONArray(); JSONArray locations = new JSONArray();
                for (Map.Entry<String, CheckBox> entry : roleBoxes.entrySet()) if (entry.getValue().isChecked()) roles.put(entry.getKey());
                for (Map.Entry<String, CheckBox> entry : locationBoxes.entrySet()) if (entry.getValue().isChecked()) locations.put(entry.getKey());
                // An empty role list is rejected, so removing staff access means keeping at least
                // Shopping ticked.
                if (roles.length() == 0) throw new IllegalArgumentException("Keep at least one app role. Shopping can be retained when removing staff access.");
                if (roleBoxes.get("branch").isChecked() && locations.length() == 0) throw new IllegalArgumentException("Select at least one location for Branch access.");
                // The payload lists the full role and location sets, not changes to them.
                JSONObject payload = Ui.obj("username", account.optString("username"), "roles", roles, "locationIds", locations);
                for (String[] assignment : assignments) {
                    if (!roleBoxes.get(assignment[0]).isChecked()) continue;
                    JSONObject selected = assignmentChoices.get(assignment[0]).selected();
                    // A null selection means the prompt row is still chosen.
                    if (selected == null) throw new IllegalArgumentException("Choose the " + assignment[3].toLowerCase(Locale.US) + ".");
                    // The assigned record must sit in a ticked location; for example, a rider
                    // whose locationId is L2 is rejected when only L1 is ticked.
                    if (!contains(locations, selected.optString("locationId")))
                        throw new IllegalArgumentException("Check the service location for " + selected.optString("name") + " before assigning it.");
                    payload.put(assignment[1], selected.optString("id"));
                }
                // Only reached when every check passed; the operation name is "grantScope".
                OpsForm.submit(activity, dialog, form, "grantScope", payload, error, refresh);
            } catch (Exception rejected) { OpsForm.error(error, rejected.getMessage()); }
        })); dialog.show();
    }

    /**
     * Shows one setup section at a time, chosen from a list and remembered in shared preferences.
     */
    private void setup(LinearLayout screen) {
        LinearLayout header = Ui.card(screen);
        Ui.text(header, "Set up your service network", 23, Ui.STRONG, true);
        Ui.gap(header, 8);
        Ui.text(header, "Create a city or municipality, add its sorting center, then register sellers and riders. Keep a service location inactive until its team, catalog, and fees are ready.", 15, Ui.MUTED, false);
        String[] sections = {"locations", "centers", "sellers", "riders"};
        String[] labels = {"Service locations", "Sorting centers", "Sellers", "Riders"};
        // With no saved value the section defaults to "locations".
        String current = activity.getSharedPreferences("irich_ops", Activity.MODE_PRIVATE).getString("company_setup_section", "locations");
        int selected = 0;
        // An unrecognised saved value matches nothing, leaving index 0 (service locations)
        // selected.
        for (int index = 0; index < sections.length; index++) if (sections[index].equals(current)) selected = index;
        String section = sections[selected]; String title = labels[selected];
        String[] choices = new String[sections.length];
        // Each label carries its current record count, for example "Sellers (3)".
        for (int index = 0; index < sections.length; index++) choices[index] = labels[index] + " (" + rows(sections[index]).size() + ")";
        Ui.button(screen, "Manage: " + choices[selected], false, () -> new MallDialog.Builder(activity)
                .setTitle("Service setup").setItems(choices, (dialog, which) -> {
                    // Picking an entry only saves the section key; refresh.run() redraws the
                    // screen so the new section is shown.
                    activity.getSharedPreferences("irich_ops", Activity.MODE_PRIVATE)
                            .edit().putString("company_setup_section", sections[which]).apply(); refresh.run();
                }).setNegativeButton("Cancel", null).show());
        Ui.button(screen, "Add " + singular(section), true, () -> editEntity(section, null));
        Ui.gap(screen, 16);
        for (JSONObject item : rows(section)) {
            LinearLayout card = Ui.card(screen);
            Ui.badge(card, item.optBoolean("active") ? "Active" : "Inactive");
            Ui.text(card, item.optString("name"), 20, Ui.INK, true);
            Ui.gap(card, 10);
            // Locations show branch, fee and checklist; the other sections show the names of their
            // parent records instead.
            if ("locations".equals(section)) {
                Ui.line(card, "Branch", item.optString("branch"));
                Ui.line(card, "Delivery fee", Ui.money(item.optLong("deliveryFee")));
                showSetupChecks(card, item);
            }
            else {
                Ui.line(card, "Service location", Ui.name(data, "locations", item.optString("locationId")));
                // Sorting centers store no centerId, so that line is drawn only for sellers and
                // riders.
                if (!"centers".equals(section)) Ui.line(card, "Sorting center", Ui.name(data, "centers", item.optString("centerId")));
            }
            Ui.button(card, "Edit " + singular(section), false, () -> editEntity(section, item));
        }
        if (rows(section).isEmpty()) Ui.empty(screen, "No " + title.toLowerCase(Locale.US) + " yet", "Add your real operating details to begin. Nothing is generated automatically.");
    }

    /**
     * Draws each check from ServiceSetupGuide.forLocation with a tick or a circle, and remembers
     * the first incomplete check as the suggested next step.
     */
    private void showSetupChecks(LinearLayout card, JSONObject location) {
        Ui.gap(card, 8);
        Ui.text(card, "Local setup checklist", 17, Ui.STRONG, true);
        Ui.gap(card, 8);
        ServiceSetupGuide.Check next = null;
        for (ServiceSetupGuide.Check check : ServiceSetupGuide.forLocation(data, location.optString("id"))) {
            Ui.text(card, (check.complete ? "✓ " : "○ ") + check.title, 14, check.complete ? Ui.SUCCESS : Ui.INK, true);
            Ui.gap(card, 4);
            Ui.text(card, check.detail, 13, Ui.MUTED, false);
            Ui.gap(card, 10);
            // Only the first incomplete check in list order is kept, because next is assigned only
            // while it is still null.
            if (!check.complete && next == null) next = check;
        }
        Ui.text(card, "Review local fees, coverage, and the team's readiness before opening for orders. These checks describe saved records; they do not activate the location.", 13, Ui.MUTED, false);
        if (next != null) {
            String section = next.section;
            // Only the centers, sellers and riders sections get a button that switches the
            // remembered setup section and redraws; "team" and any other section get guidance text
            // instead.
            if ("centers".equals(section) || "sellers".equals(section) || "riders".equals(section)) {
                Ui.button(card, "Next: set up " + next.title.toLowerCase(Locale.US), false,
                        () -> { activity.getSharedPreferences("irich_ops", Activity.MODE_PRIVATE)
                                .edit().putString("company_setup_section", section).apply(); refresh.run(); });
            }
            else if ("team".equals(section)) Ui.text(card, "Next: return to Overview → Manage team access.", 14, Ui.STRONG, true);
            else Ui.text(card, "Next: ask an approved Seller to publish products with available stock.", 14, Ui.STRONG, true);
        }
    }

    /**
     * One form serves all four sections; location and center select which fields appear, and
     * sellers and riders need both a location and a center.
     */
    private void editEntity(String section, JSONObject existing) {
        boolean location = "locations".equals(section); boolean center = "centers".equals(section);
        // Prerequisites follow the setup order: any non-location record needs a location, and
        // sellers and riders also need a center.
        if (!location && rows("locations").isEmpty()) {
            Ui.alert(activity, "Create a service location first", "Add a real city or municipality before creating its operations team."); return;
        }
        if (!location && !center && rows("centers").isEmpty()) {
            Ui.alert(activity, "Create a sorting center first", "Add a sorting center in the service location before registering sellers or riders."); return;
        }
        // New records use an empty object, so every optString prefill below yields its default.
        JSONObject row = existing != null ? existing : new JSONObject();
        LinearLayout form = OpsForm.body(activity);
        Ui.text(form, existing == null ? "Enter the real name and operating assignments. Existing records are never moved between locations." : "Update this record's name, activity, and assignments.", 15, Ui.MUTED, false);
        Ui.gap(form, 12);
        EditText nameField = field(form, Ui.pretty(singular(section)) + " name", row.optString("name"), 100);
        EditText branchField = location ? field(form, "Branch name", row.optString("branch"), 100) : null;
        Choice parent = null;
        if (!location) {
            List<JSONObject> parentOptions = new ArrayList<>();
            for (JSONObject candidate : rows("locations")) {
                // When editing, the only option offered is the record's current location, so the
                // location cannot be changed.
                if (existing == null || row.optString("locationId").equals(candidate.optString("id"))) parentOptions.add(candidate);
            }
            // The prompt row is added only for new records; existing ones open directly on their
            // location.
            parent = choice(form, "Service location", parentOptions, row.optString("locationId"), existing == null);
        }
        LinearLayout centerSlot = Ui.column(activity);
        form.addView(centerSlot, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The one-element array lets the lambda below replace the center picker while the save
        // handler reads the latest one.
        final Choice parentChoice = parent; final Choice[] dynamicCenter = new Choice[1];
        // Rebuilds the center picker with only the centers whose locationId equals the selected
        // location; with the prompt row selected the list is empty and only the prompt remains.
        Runnable rebuildCenterPicker = () -> {
            centerSlot.removeAllViews();
            if (!location && !center) {
                JSONObject selectedLocation = parentChoice.selected(); List<JSONObject> options = new ArrayList<>();
                for (JSONObject candidate : rows("centers")) if (selectedLocation != null && selectedLocation.optString("id").equals(candidate.optString("locationId"))) options.add(candidate);
                dynamicCenter[0] = choice(centerSlot, "Sorting center", options, row.optString("centerId"), true);
            }
        };
        if (parent != null) parent.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selected, int index, long id) { rebuildCenterPicker.run(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The first build runs immediately so the center picker exists even before any selection
        // callback fires.
        rebuildCenterPicker.run();
        Switch activeSwitch = new Switch(activity); activeSwitch.setText(location ? "Open this location for customer orders" : "Active in the service network");
        Ui.type(activeSwitch, 15, Ui.INK, true); activeSwitch.setMinHeight(Ui.dp(activity, 56));
        // Without a stored value, new locations start closed and other records start active.
        activeSwitch.setChecked(row.optBoolean("active", !location)); form.addView(activeSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Spinner modeSpinner = null; EditText deliveryField = null; EditText fixedFeeField = null; EditText commissionField = null;
        if (location) {
            Ui.text(form, "New-order fee rules", 18, Ui.INK, true); Ui.gap(form, 8);
            // Fees are stored in cents and shown in currency units, so 15000 displays as 150.00.
            deliveryField = Ui.field(form, "Delivery fee (PHP)", amount(row.optLong("deliveryFee")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            modeSpinner = spinner(form, new String[]{"Percentage of product subtotal", "Fixed fee per customer order"}, "fixed".equals(row.optString("feeMode")) ? 1 : 0);
            // commissionBps uses the same formatting, so 2500 shows as 25.00 percent; the save
            // check caps the parsed value at 10000, matching the 0–100 label.
            commissionField = Ui.field(form, "Commission percentage (0–100)", amount(row.optLong("commissionBps")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fixedFeeField = Ui.field(form, "Fixed order commission (PHP)", amount(row.optLong("fixedFee")), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Ui.text(form, "Only the selected commission method applies. Existing orders retain their captured fees.", 14, Ui.MUTED, false);
        }
        final Spinner feeMode = modeSpinner; final EditText deliveryInput = deliveryField; final EditText fixedFeeInput = fixedFeeField; final EditText commissionInput = commissionField;
        TextView error = OpsForm.error(form);
        // Maps the section to its operation: locations, centers and sellers by name, and anything
        // else to configureRider.
        String operation = location ? "configureLocation" : center ? "configureCenter" : "sellers".equals(section) ? "configureSeller" : "configureRider";
        MallDialog dialog = new MallDialog.Builder(activity).setTitle((existing == null ? "Add " : "Edit ") + singular(section)).setView(form)
                .setCanceledOnTouchOutside(false).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                if (Ui.val(nameField).isEmpty()) throw new IllegalArgumentException("Enter the name.");
                JSONObject payload = Ui.obj("name", Ui.val(nameField), "active", activeSwitch.isChecked());
                // An id is sent only when editing.
                if (existing != null) payload.put("id", row.optString("id"));
                if (location) {
                    if (Ui.val(branchField).isEmpty()) throw new IllegalArgumentException("Enter the branch name.");
                    long delivery = Ui.cents(Ui.val(deliveryInput)), flatFee = Ui.cents(Ui.val(fixedFeeInput)), commission = Ui.cents(Ui.val(commissionInput));
                    // 100_000_000 cents is the PHP 1,000,000 ceiling named in the message.
                    if (delivery < 0 || delivery > 100_000_000 || flatFee < 0 || flatFee > 100_000_000) throw new IllegalArgumentException("Fees must be between PHP 0 and PHP 1,000,000.");
                    if (commission < 0 || commission > 10000) throw new IllegalArgumentException("Commission percentage must be between 0 and 100.");
                    // Spinner position 1 means fixed; all three fee values are sent whichever mode
                    // is chosen.
                    payload.put("branch", Ui.val(branchField)).put("deliveryFee", delivery).put("feeMode", feeMode.getSelectedItemPosition() == 1 ? "fixed" : "percentage")
                            .put("commissionBps", commission).put("fixedFee", flatFee);
                }
                else {
                    JSONObject selectedLocation = parentChoice.selected(); if (selectedLocation == null) throw new IllegalArgumentException("Select the service location.");
                    payload.put("locationId", selectedLocation.optString("id"));
                    // Centers carry a locationId but no centerId. Sellers and riders must choose a
                    // center from the center picker rebuilt for the currently selected location.
                    if (!center) { JSONObject selectedCenter = dynamicCenter[0] == null ? null : dynamicCenter[0].selected(); if (selectedCenter == null) throw new IllegalArgumentException("Select a sorting center in this location."); payload.put("centerId", selectedCenter.optString("id")); }
                }
                OpsForm.submit(activity, dialog, form, operation, payload, error, refresh);
            } catch (Exception rejected) { OpsForm.error(error, rejected.getMessage()); }
        })); dialog.show();
    }

    /**
     * Builds a labelled spinner whose positions line up with a parallel row list, so
     * Choice.selected can map a position back to its JSON record.
     */
    private Choice choice(LinearLayout form, String label, List<JSONObject> source, String currentId, boolean prompt) {
        Ui.gap(form, 12); Ui.text(form, label, 14, Ui.INK, true);
        List<JSONObject> rows = new ArrayList<>(); List<String> options = new ArrayList<>(); int selected = 0;
        // The prompt row shifts every record down by one; with records A and B and currentId B,
        // rows become null, A, B and the selection is 2.
        if (prompt) { rows.add(null); options.add("Choose " + label.toLowerCase(Locale.US)); }
        for (JSONObject row : source) {
            // If no record matches currentId, the selection stays at 0, which is the prompt or the
            // first record.
            if (row.optString("id").equals(currentId)) selected = rows.size();
            // The location name is appended after a dot separator only when Ui.name returns a
            // non-empty value.
            rows.add(row); String scope = Ui.name(data, "locations", row.optString("locationId"));
            options.add(row.optString("name") + (scope.isEmpty() ? "" : " · " + scope));
        }
        // Only reached without a prompt and with no source rows; the placeholder maps to null so
        // selected() reports nothing chosen.
        if (options.isEmpty()) { rows.add(null); options.add("No available records"); }
        return new Choice(spinner(form, options.toArray(new String[0]), selected), rows);
    }

    private Spinner spinner(LinearLayout form, String[] values, int selected) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View convert, ViewGroup parent) { return row(super.getView(position, convert, parent)); }
            @Override public View getDropDownView(int position, View convert, ViewGroup parent) { return row(super.getDropDownView(position, convert, parent)); }
            private View row(View view) { if (view instanceof TextView) { TextView text = (TextView) view; Ui.type(text, 15, Ui.INK, false); text.setSingleLine(false); text.setMinHeight(Ui.dp(activity, 56)); text.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12)); } return view; }
        };
        // The selection is set after the adapter is attached, so the position refers to the
        // supplied values.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(selected);
        spinner.setMinimumHeight(Ui.dp(activity, 56)); spinner.setBackground(Ui.inputBackground(activity));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); parameters.topMargin = Ui.dp(activity, 6); parameters.bottomMargin = Ui.dp(activity, 12);
        form.addView(spinner, parameters); return spinner;
    }

    private EditText field(LinearLayout form, String label, String value, int limit) {
        EditText field = Ui.field(form, label, value, InputType.TYPE_CLASS_TEXT);
        // setFilters replaces the whole filter array, leaving only the length limit on this field.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); return field;
    }

    /**
     * A fresh list is built on every call; a missing key gives an empty list, and non-object
     * entries are skipped.
     */
    private List<JSONObject> rows(String key) {
        List<JSONObject> values = new ArrayList<>(); JSONArray array = data.optJSONArray(key);
        if (array != null) for (int index = 0; index < array.length(); index++) { JSONObject item = array.optJSONObject(index); if (item != null) values.add(item); }
        return values;
    }
    /**
     * Returns an empty JSONObject rather than null when no username matches, so callers can call
     * optString on it without null checks.
     */
    private JSONObject account(String username) { for (JSONObject item : rows("accounts")) if (username.equals(item.optString("username"))) return item; return new JSONObject(); }
    /**
     * Compares entries as text, so a null array is never a match.
     */
    private static boolean contains(JSONArray array, String value) { if (array != null) for (int index = 0; index < array.length(); index++) if (value.equals(array.optString(index))) return true; return false; }
    /**
     * A null or empty roles array is shown as "Awaiting approval".
     */
    private static String roleNames(JSONArray array) { List<String> names = new ArrayList<>(); if (array != null) for (int index = 0; index < array.length(); index++) names.add(Ui.pretty(array.optString(index))); if (names.isEmpty()) return "Awaiting approval"; return TextUtils.join(", ", names); }
    /**
     * Falls back to the username passed in when displayName is absent.
     */
    private static String display(JSONObject account, String fallback) { return account.optString("displayName", fallback); }
    /**
     * Any section other than the first three is treated as a rider.
     */
    private static String singular(String section) { if ("locations".equals(section)) return "service location"; if ("centers".equals(section)) return "sorting center"; if ("sellers".equals(section)) return "seller"; return "rider"; }
    /**
     * Divides cents by 100 and formats with two decimals in the US locale, so 12345 becomes
     * "123.45".
     */
    private static String amount(long cents) { return String.format(Locale.US, "%.2f", cents / 100.0); }
    private void heading(LinearLayout screen, String value) { Ui.text(screen, value, 20, Ui.INK, true); Ui.gap(screen, 12); }

    /**
     * Pairs a spinner with its index-aligned row list; selected() returns null for the prompt, for
     * the placeholder row and when no position is selected (index -1).
     */
    private static final class Choice {
        final Spinner spinner; final List<JSONObject> rows;
        Choice(Spinner spinner, List<JSONObject> rows) { this.spinner = spinner; this.rows = rows; }
        JSONObject selected() { int index = spinner.getSelectedItemPosition(); return index >= 0 && index < rows.size() ? rows.get(index) : null; }
    }
}
