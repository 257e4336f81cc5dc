/*
 * Builds the account area of the app in code. It draws the account page, which shows a welcome
 * panel or the signed-in profile along with access status, profile completion and help, and it
 * opens dialog forms for sign-in, registration, profile editing, password change and sign-out.
 * Each form checks its input locally, then passes an action name and a JSON payload through
 * dispatch to the host's submit callback. dispatch delivers at most one outcome back on the UI
 * thread and reports each success through onAccountChanged. A single requestInFlight flag is
 * shared by the inline access button and every form, so each instance runs only one account
 * request at a time.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountScreens {
    /**
     * Contract between these screens and the code that performs account actions. submit should
     * finish by calling one of its two consumers; dispatch ignores every call after the first. If
     * neither consumer is ever called, requestInFlight stays set and later requests are refused.
     */
    public interface Callbacks {
        void submit(String action, JSONObject payload, Consumer<JSONObject> onResult, Consumer<String> onError);

        /**
         * Called on the UI thread after a successful action, with that action's name. The result
         * is never null, because dispatch substitutes an empty object.
         */
        void onAccountChanged(String action, JSONObject result);

        /**
         * The false default selects the local demo wording throughout. It also makes renderAccess
         * treat a missing accessStatus as approved.
         */
        default boolean isLive() {
            return false;
        }

        default void openServiceLocation() {
        }

        default void openGuide() {
        }
    }

    /**
     * Read once from the build configuration. The value "shopping" switches all wording to
     * shopping text, removes the workspace access card and drops the organization field from
     * registration.
     */
    private final String role = BuildConfig.APP_ROLE;
    private final Activity activity;
    private final Callbacks host;
    /**
     * Set by dispatch before the host is called and cleared on the UI thread when the first result
     * or failure arrives. submitInline and Form.send check it to refuse a second concurrent
     * request.
     */
    private boolean requestInFlight;

    public AccountScreens(Activity activity, Callbacks host) {
        // Fails fast, because every screen and callback below dereferences both values without
        // further checks.
        if (activity == null || host == null) throw new IllegalArgumentException("An activity and account callbacks are required.");
        this.activity = activity;
        this.host = host;
    }

    /**
     * Appends the whole page to body. account may be null. The signed-in layout is used only when
     * account holds a "session" object whose username is non-empty; otherwise the welcome panel is
     * drawn. The help card and mode note are added in both cases.
     */
    public void render(LinearLayout body, JSONObject account) {
        JSONObject session = account == null ? null : account.optJSONObject("session");
        Ui.title(body, "Your account");
        Ui.subtitle(body, shopping() ? "Your IRich shopping, all under one username." : "Your profile for the " + appName() + " app.");
        // The notice card appears only for a non-empty sessionNotice. Its heading switches to the
        // sign-in-again wording when requiresSignIn is true.
        if (account != null && !account.optString("sessionNotice").isEmpty()) {
            LinearLayout notice = Ui.card(body);
            heading(notice, account.optBoolean("requiresSignIn") ? "Sign in again to continue" : "Account update", 18);
            Ui.gap(notice, 8);
            Ui.text(notice, account.optString("sessionNotice"), 14, Ui.MUTED, false);
        }
        if (session != null && !session.optString("username").isEmpty()) {
            renderProfile(body, session);
            // The access card is shown for staff roles only, never for the shopping role.
            if (!shopping()) renderAccess(body, session);
            renderCompletion(body, session);
            LinearLayout settings = Ui.card(body);
            heading(settings, "Account settings", 20);
            Ui.gap(settings, 8);
            Ui.text(settings, "Your username stays the same when you edit your profile.", 14, Ui.MUTED, false);
            Ui.button(settings, "Change password", false, this::showChangePassword);
            Ui.button(settings, "Sign out", false, this::showSignOut);
        } else {
            renderWelcome(body);
        }
        LinearLayout help = Ui.card(body);
        heading(help, "Get started with " + appName(), 20);
        Ui.gap(help, 10);
        Ui.text(help, gettingStarted(), 14, Ui.MUTED, false);
        // The service-location button is offered only when DirectStoreUi.enabled returns false for
        // this account.
        if (!DirectStoreUi.enabled(account)) {
            Ui.button(help, "Choose service location", false, host::openServiceLocation);
        }
        Ui.button(help, "Read the English guide", false, host::openGuide);
        Ui.text(body, modeNote(), 13, Ui.MUTED, false);
    }

    /**
     * Shown when no usable session exists. Both buttons open showAuth: one in sign-in mode, the
     * other in registration mode.
     */
    private void renderWelcome(LinearLayout body) {
        LinearLayout hero = hero(body);
        Ui.badge(hero, appName() + " account");
        heading(hero, shopping() ? "Make IRich shopping yours." : "Your work. Your account.", 25);
        Ui.gap(hero, 10);
        Ui.text(hero, shopping()
                ? "Sign in to place orders, save your details, and keep track of your company purchases."
                : "Use your own username to sign in, keep your contact details current, and access your assigned workspace.", 15, Ui.MUTED, false);
        Ui.gap(hero, 8);
        Ui.button(hero, "Sign in with username", true, () -> showAuth(false, ""));
        Ui.button(hero, "Create an account", false, () -> showAuth(true, ""));
        // The approval notice appears only for staff roles that are connected to the live service.
        if (!shopping() && host.isLive()) {
            Ui.gap(hero, 10);
            Ui.text(hero, "New staff accounts request access. Company approval and an assignment are required before business tools become available.", 13, Ui.MUTED, false);
        }
    }

    /**
     * Receives the session object, not the outer account. The display name falls back to the
     * username for both the avatar initials and the heading.
     */
    private void renderProfile(LinearLayout body, JSONObject account) {
        LinearLayout card = hero(body);
        Ui.badge(card, host.isLive() ? appName() + " account" : "Local demo account");
        LinearLayout header = Ui.row(activity);
        header.setGravity(Gravity.TOP);
        TextView avatar = new TextView(activity);
        String display = profile(account, "displayName");
        avatar.setText(initials(display.isEmpty() ? account.optString("username") : display));
        Ui.type(avatar, 22, Ui.ACCENT, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Ui.bg(activity, Ui.SURFACE, 20));
        // The initials repeat the name shown in the heading beside them, so the avatar is hidden
        // from accessibility services.
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(activity, 64), Ui.dp(activity, 64)));
        LinearLayout names = Ui.column(activity);
        names.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 2), 0, 0);
        heading(names, display.isEmpty() ? account.optString("username") : display, 23);
        Ui.gap(names, 6);
        Ui.text(names, "@" + account.optString("username"), 15, Ui.ACCENT, true).setTextIsSelectable(true);
        // A zero width with weight 1 lets the names column take all the width left beside the
        // fixed 64dp avatar.
        header.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(card, 20);
        // Phone and email always appear, showing "Not added" when blank. Organization and address
        // appear only when they have a value.
        detail(card, "Phone", profile(account, "phone"));
        detail(card, "Email", profile(account, "email"));
        if (!profile(account, "organization").isEmpty()) detail(card, organizationLabel(), profile(account, "organization"));
        if (!profile(account, "address").isEmpty()) detail(card, "Address", profile(account, "address"));
        Ui.button(card, "Edit profile", true, () -> showEdit(account));
    }

    private void renderAccess(LinearLayout body, JSONObject account) {
        // The fallback depends on the mode. A live account with no status gets "not_requested" and
        // is prompted to request access, while a demo account counts as approved. Any status other
        // than pending or approved also shows the request prompt.
        String status = account.optString("accessStatus", host.isLive() ? "not_requested" : "approved");
        LinearLayout card = Ui.card(body);
        Ui.badge(card, "Workspace access");
        if ("pending".equals(status)) {
            heading(card, "Your access request is pending", 20);
            Ui.gap(card, 8);
            Ui.text(card, "You can update your profile while the company reviews your " + appName() + " access and service-area assignment.", 14, Ui.MUTED, false);
        } else if ("approved".equals(status)) {
            heading(card, host.isLive() ? appName() + " access approved" : "Your local workspace is ready", 20);
            Ui.gap(card, 8);
            Ui.text(card, host.isLive()
                    ? "Your available business tools follow the roles and assignments approved for this account."
                    : "Use this app's sample tools on this device. Local account registration does not grant access to the live system.", 14, Ui.MUTED, false);
        } else {
            heading(card, "Request your workspace access", 20);
            Ui.gap(card, 8);
            Ui.text(card, "Your account is signed in. Request company approval to use the " + appName() + " business tools.", 14, Ui.MUTED, false);
            TextView error = errorLabel(card);
            // The button is created with an empty action and given its listener afterwards,
            // because that listener needs the button itself to show busy text and re-enable it.
            Button button = Ui.button(card, "Request " + appName() + " access", true, () -> {});
            button.setOnClickListener(view -> submitInline("requestAccess", Ui.obj(), button, error, "Sending request…"));
        }
    }

    /**
     * Counts the non-blank profile fields: four for the shopping role and five otherwise. For
     * example, a shopping profile with only a name and an email gives 2 of 4. That shows the "A
     * few useful details" heading, fills the bar halfway and adds the Complete profile button.
     */
    private void renderCompletion(LinearLayout body, JSONObject account) {
        String[] fields = shopping()
                ? new String[]{"displayName", "phone", "email", "address"}
                : new String[]{"displayName", "phone", "email", "address", "organization"};
        int complete = 0;
        for (String field : fields) if (!profile(account, field).isEmpty()) complete++;
        LinearLayout card = Ui.card(body);
        heading(card, complete == fields.length ? "Your profile is up to date" : "A few useful details", 20);
        Ui.gap(card, 8);
        Ui.text(card, complete + " of " + fields.length + " profile details added", 14, Ui.MUTED, false);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(fields.length);
        progress.setProgress(complete);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        progress.setContentDescription(complete + " of " + fields.length + " profile details added. Contact details are optional.");
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 8));
        progressParams.topMargin = Ui.dp(activity, 12);
        progressParams.bottomMargin = Ui.dp(activity, 12);
        card.addView(progress, progressParams);
        Ui.text(card, shopping()
                ? "Contact details are optional. Your profile address does not replace the delivery address you review at checkout."
                : "Contact and organization details are optional. They help identify your account; they do not change your role or assignment.", 13, Ui.MUTED, false);
        if (complete < fields.length) Ui.button(card, "Complete profile", false, () -> showEdit(account));
    }

    /**
     * Convenience overload that opens the form with an empty prefill.
     */
    public MallDialog showAuth(boolean register) {
        return showAuth(register, "");
    }

    /**
     * Builds either the registration form or the sign-in form on a new dialog. The neutral button
     * opens a fresh dialog in the other mode, but only while no request is running.
     */
    public MallDialog showAuth(boolean register, String prefill) {
        Form form = new Form();
        Ui.badge(form.body, appName() + " app");
        Ui.text(form.body, register ? "Create a username you can keep. Contact details can be updated later." : "Use your username and password to continue.", 15, Ui.MUTED, false);
        Ui.gap(form.body, 20);
        EditText name = register ? form.field("Full name", "", nameInput(), 80) : null;
        EditText username = form.field("Username", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 24);
        username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        EditText password = form.password("Password");
        EditText confirm = register ? form.password("Confirm password") : null;
        // Must run after every password() call, because the label is chosen from the list size
        // when the checkbox is created. Sign-in has one password field and shows "Show password";
        // registration has two and shows "Show passwords".
        form.passwordVisibility();
        if (register) {
            Ui.text(form.body, "Username: 3–24 letters, numbers or underscores. Password: at least 10 characters.", 13, Ui.MUTED, false);
            Ui.gap(form.body, 18);
        }
        EditText referral = register ? form.field("IRich referral username (required)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 80) : null;
        if (register) Ui.text(form.body, "Use your referrer’s username from the other IRich system. Saved for later commission processing; verification is pending.", 13, Ui.MUTED, false);
        EditText phone = register ? form.field("Phone (optional)", "", InputType.TYPE_CLASS_PHONE, 32) : null;
        EditText email = register ? form.field("Email (optional)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254) : null;
        EditText organization = register && !shopping() ? form.field(organizationLabel() + " (optional)", "", nameInput(), 160) : null;
        if (register && !shopping() && host.isLive()) {
            Ui.text(form.body, "Creating an account requests " + appName() + " access. The company must approve the request and assign your workspace.", 13, Ui.MUTED, false);
            Ui.gap(form.body, 14);
        }
        Ui.text(form.body, modeNote(), 13, Ui.MUTED, false);
        form.build(register ? "Create your account" : "Welcome back", register ? "Create account" : "Sign in",
                register ? "Sign in instead" : "Create account", () -> showAuth(!register, ""));
        // Checks run in form order: name, referral, username, password, confirmation, then phone
        // and email. The first failure marks its field and stops the submit. The referral must be
        // 1–80 letters, digits, dots, underscores or hyphens. The username must be 3–24 letters,
        // digits or underscores.
        form.submit = () -> {
            form.clearError();
            if (register && !required(form, name, "Enter your full name.")) return;
            if (register && !Ui.val(referral).matches("[A-Za-z0-9_.-]{1,80}")) {
                form.invalid(referral, "Enter the IRich referral username using letters, numbers, dots, underscores or hyphens."); return;
            }
            String user = Ui.val(username);
            if (!user.matches("[A-Za-z0-9_]{3,24}")) { form.invalid(username, "Use 3–24 letters, numbers or underscores."); return; }
            String pass = password.getText().toString();
            // Sign-in only requires some password. Registration applies the length rules from
            // passwordProblem and shows its specific message.
            if (register ? !validNewPassword(pass) : pass.isEmpty()) { form.invalid(password, register ? passwordProblem(pass) : "Enter your password."); return; }
            if (register && !pass.equals(confirm.getText().toString())) { form.invalid(confirm, "Passwords do not match. Enter the same password again."); return; }
            // Evaluation short-circuits, so when the phone is invalid the email is not checked and
            // only the phone is marked.
            if (register && (!validPhone(form, phone) || !validEmail(form, email))) return;
            // The username is matched in its typed form but sent in lower case with a fixed
            // locale, so "Ana_01" is sent as "ana_01". The sign-in payload carries only these two
            // keys.
            JSONObject payload = Ui.obj("username", user.toLowerCase(Locale.US), "password", pass);
            // Registration also sends the profile fields with an empty address. Organization is
            // sent empty when its field was not created, as in the shopping role.
            form.send(register ? "register" : "login", register ? Ui.obj("username", user.toLowerCase(Locale.US), "password", pass,
                    "displayName", Ui.val(name), "referralCode", Ui.val(referral), "phone", Ui.val(phone), "email", Ui.val(email), "address", "",
                    "organization", organization == null ? "" : Ui.val(organization)) : payload,
                    register ? "Creating account…" : "Signing in…");
        };
        form.show();
        return form.dialog;
    }

    /**
     * Prefills every editable field through profile(), so blank or non-string values start empty.
     * The username and any referral name are shown as text only and are not part of the payload.
     */
    public MallDialog showEdit(JSONObject account) {
        Form form = new Form();
        Ui.badge(form.body, "Your profile");
        Ui.text(form.body, "@" + account.optString("username"), 18, Ui.ACCENT, true).setTextIsSelectable(true);
        Ui.gap(form.body, 8);
        if (!account.optString("externalReferralUsername").isEmpty()) {
            Ui.text(form.body, "IRich referral: " + account.optString("externalReferralUsername") + " · Verification pending", 14, Ui.MUTED, false);
        }
        Ui.text(form.body, "Your username cannot be changed. The other details below belong to your profile.", 14, Ui.MUTED, false);
        Ui.gap(form.body, 20);
        EditText name = form.field("Full name", profile(account, "displayName"), nameInput(), 80);
        EditText phone = form.field("Phone (optional)", profile(account, "phone"), InputType.TYPE_CLASS_PHONE, 32);
        EditText email = form.field("Email (optional)", profile(account, "email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        EditText address = form.field("Address (optional)", profile(account, "address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 300);
        EditText organization = form.field(organizationLabel() + " (optional)", profile(account, "organization"), nameInput(), 160);
        Ui.text(form.body, shopping()
                ? "Review your delivery address separately when you place an order."
                : "Editing a profile does not change your workspace access or service-area assignment.", 13, Ui.MUTED, false);
        form.build("Edit profile", "Save changes", null, null);
        form.submit = () -> {
            form.clearError();
            // Checks short-circuit in field order, so at most one field is marked per attempt.
            if (!required(form, name, "Enter your full name.") || !validPhone(form, phone) || !validEmail(form, email)) return;
            form.send("updateProfile", Ui.obj("displayName", Ui.val(name), "phone", Ui.val(phone), "email", Ui.val(email), "address", Ui.val(address),
                    "organization", Ui.val(organization)), "Saving changes…");
        };
        form.show();
        return form.dialog;
    }

    /**
     * Checks in order that the current password is non-empty, the new one passes passwordProblem,
     * it differs from the current one by exact comparison, and the confirmation matches.
     */
    public MallDialog showChangePassword() {
        Form form = new Form();
        Ui.text(form.body, "Enter your current password, then choose a new one with at least 10 characters.", 15, Ui.MUTED, false);
        Ui.gap(form.body, 20);
        EditText current = form.password("Current password");
        EditText next = form.password("New password");
        EditText confirm = form.password("Confirm new password");
        form.passwordVisibility();
        form.build("Change password", "Save password", null, null);
        form.submit = () -> {
            form.clearError();
            String old = current.getText().toString(), replacement = next.getText().toString();
            if (old.isEmpty()) { form.invalid(current, "Enter your current password."); return; }
            if (!validNewPassword(replacement)) { form.invalid(next, passwordProblem(replacement)); return; }
            if (replacement.equals(old)) { form.invalid(next, "Choose a password different from your current one."); return; }
            if (!replacement.equals(confirm.getText().toString())) { form.invalid(confirm, "Passwords do not match. Enter the new password again."); return; }
            form.send("changePassword", Ui.obj("currentPassword", old, "newPassword", replacement), "Saving password…");
        };
        form.show();
        return form.dialog;
    }

    /**
     * This form has no text fields, so no keyboard Done handler is attached. Only the positive
     * button sends the logout action.
     */
    private void showSignOut() {
        Form form = new Form();
        Ui.text(form.body, "You can sign back in with your username. Your account and profile will remain available.", 15, Ui.MUTED, false);
        form.build("Sign out of " + appName() + "?", "Sign out", null, null);
        form.submit = () -> form.send("logout", Ui.obj(), "Signing out…");
        form.show();
    }

    /**
     * Runs a request from a button on the page itself rather than from a dialog. It saves the
     * button's label, disables the button during the call and restores it on either outcome. The
     * error is shown only if the button is still attached to a window, since the page may have
     * been redrawn meanwhile.
     */
    private void submitInline(String action, JSONObject payload, Button button, TextView error, String busyText) {
        if (requestInFlight) { showError(error, "Please wait for your previous request to finish."); return; }
        CharSequence idle = button.getText();
        error.setVisibility(View.GONE);
        button.setEnabled(false);
        button.setText(busyText);
        dispatch(action, payload, result -> {
            button.setEnabled(true);
            button.setText(idle);
            host.onAccountChanged(action, result);
        }, message -> {
            button.setEnabled(true);
            button.setText(idle);
            if (button.isAttachedToWindow()) showError(error, message);
        });
    }

    /**
     * The flag is raised before the host is called. Both wrapped consumers race on one
     * AtomicBoolean, so only the first outcome counts; later or duplicate calls return at once.
     * Each outcome moves to the UI thread and clears the flag there even when the activity is
     * finishing. The caller's handler runs only if the activity is still usable.
     */
    private void dispatch(String action, JSONObject payload, Consumer<JSONObject> onSuccess, Consumer<String> onError) {
        requestInFlight = true;
        AtomicBoolean finished = new AtomicBoolean();
        Consumer<JSONObject> success = result -> {
            if (!finished.compareAndSet(false, true)) return;
            activity.runOnUiThread(() -> {
                requestInFlight = false;
                if (usable()) onSuccess.accept(result == null ? new JSONObject() : result);
            });
        };
        Consumer<String> failure = message -> {
            if (!finished.compareAndSet(false, true)) return;
            activity.runOnUiThread(() -> {
                requestInFlight = false;
                // A null or blank message becomes the generic retry text, so the error label never
                // shows empty.
                if (usable()) onError.accept(message == null || message.trim().isEmpty() ? "Unable to save. Please try again." : message);
            });
        };
        try {
            host.submit(action, payload, success, failure);
        } catch (RuntimeException exception) {
            // A synchronous exception from the host is routed into the same failure path. If the
            // host had already reported an outcome, this call is ignored. A null exception message
            // falls back to the generic text.
            failure.accept(exception.getMessage());
        }
    }

    /**
     * Marks the field and returns false when its value is empty.
     */
    private boolean required(Form form, EditText field, String message) {
        if (!Ui.val(field).isEmpty()) return true;
        form.invalid(field, message);
        return false;
    }

    /**
     * A blank value is allowed. Otherwise it must be 7–32 characters drawn from digits, plus
     * signs, parentheses, spaces, dots and hyphens, and it must contain at least seven digits. "+1
     * 555 0100" has eight digits and passes; "(555) 12-3" has the right characters but only six
     * digits, so it fails.
     */
    private boolean validPhone(Form form, EditText field) {
        String phone = Ui.val(field);
        if (phone.isEmpty()) return true;
        if (!phone.matches("[+0-9() .-]{7,32}") || phone.replaceAll("[^0-9]", "").length() < 7) {
            form.invalid(field, "Enter a valid contact phone, or leave it blank."); return false;
        }
        return true;
    }

    /**
     * A blank value is allowed. Any other value must match the platform's email address pattern.
     */
    private boolean validEmail(Form form, EditText field) {
        String email = Ui.val(field);
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            form.invalid(field, "Enter a valid email address, or leave it blank.");
            return false;
        }
        return true;
    }

    /**
     * Starts hidden. The polite live region lets accessibility services announce the message when
     * its text is set later.
     */
    private TextView errorLabel(LinearLayout parent) {
        TextView error = Ui.text(parent, "", 14, Ui.ERROR, false);
        error.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 6));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        return error;
    }

    private void showError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        reveal(error);
    }

    /**
     * Posted so that it runs after layout has given the view a size. It does nothing if the
     * activity is closing or the view has been detached in the meantime.
     */
    private void reveal(View view) {
        view.post(() -> {
            if (usable() && view.isAttachedToWindow()) view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), false);
        });
    }

    /**
     * Card with a diagonal two-colour gradient, rounded corners and a one-pixel-density outline,
     * used for the welcome and profile panels.
     */
    private LinearLayout hero(LinearLayout parent) {
        LinearLayout card = Ui.card(parent);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Ui.SOFT_BLUE, Ui.SOFT_GREEN});
        gradient.setCornerRadius(Ui.dp(activity, 22));
        gradient.setStroke(Ui.dp(activity, 1), Ui.LINE);
        card.setBackground(gradient);
        return card;
    }

    private void detail(LinearLayout parent, String label, String value) {
        Ui.line(parent, label, value.isEmpty() ? "Not added" : value);
    }

    /**
     * Marks the text as an accessibility heading only on API 28 and later, where that method
     * exists.
     */
    private TextView heading(LinearLayout parent, String text, int size) {
        TextView view = Ui.text(parent, text, size, Ui.STRONG, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Looks in the nested "profile" object first, then at the top level, accepting only string
     * values and trimming them. A number, null or missing value at both levels gives "". For
     * example, a numeric profile phone is skipped and the top-level phone string is used instead.
     */
    private String profile(JSONObject account, String key) {
        JSONObject p = account.optJSONObject("profile");
        if (p != null && p.opt(key) instanceof String) return p.optString(key).trim();
        if (account.opt(key) instanceof String) return account.optString(key).trim();
        return "";
    }

    /**
     * Turns the checked JSONException into an unchecked one so that callers need no try block.
     */
    private static void put(JSONObject object, String key, String value) {
        try { object.put(key, value); } catch (JSONException exception) { throw new IllegalArgumentException("Invalid account details.", exception); }
    }

    /**
     * Takes the first code point of the first and last words and upper-cases them with a fixed
     * locale, so "mary ann lee" gives "ML" and "sam" gives "S". A blank name splits to one empty
     * word, which returns the "S" fallback. Using code points keeps a surrogate pair whole.
     */
    private String initials(String name) {
        String[] words = name.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) return "S";
        String first = words[0].substring(0, words[0].offsetByCodePoints(0, 1));
        String last = words.length > 1 ? words[words.length - 1] : "";
        String second = last.isEmpty() ? "" : last.substring(0, last.offsetByCodePoints(0, 1));
        return (first + second).toUpperCase(Locale.US);
    }

    /**
     * Returns "" when the password is acceptable. The length is counted in code points, so an
     * emoji counts as one character. The upper bound is in UTF-8 bytes: 30 three-byte characters
     * make 90 bytes and are rejected, while 72 ASCII characters pass.
     */
    private String passwordProblem(String p) {
        if (p.codePointCount(0, p.length()) < 10) return "Use at least 10 characters.";
        if (p.getBytes(StandardCharsets.UTF_8).length > 72) return "This password is too long. Use fewer characters.";
        return "";
    }

    private boolean validNewPassword(String p) {
        return passwordProblem(p).isEmpty();
    }

    private boolean shopping() { return "shopping".equals(role); }
    /**
     * Guards every UI update that may run after the activity started finishing or was destroyed.
     */
    private boolean usable() { return !activity.isFinishing() && !activity.isDestroyed(); }
    private String appName() { return Ui.pretty(role); }
    private String organizationLabel() { return "Store or organization"; }
    private String modeNote() { return host.isLive() ? "This account connects to the IRich WorldWide service. Keep your password private." : "Local demo: accounts and profiles stay in this installed app. They do not sync to the website or other apps yet."; }
    private String gettingStarted() { return "Choose your service area, update your product listings, and prepare your seller items for sorting."; }
    /**
     * Text input that capitalizes each word, used for name and organization fields.
     */
    private int nameInput() { return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS; }

    /**
     * Holds the state of one dialog form. The required order of calls is: construct it, add
     * fields, passwords and the visibility toggle to body, call build, assign submit, then call
     * show. build must come after the fields, because it adds the error label and uses the last
     * field for the keyboard Done action.
     */
    private final class Form {
        final LinearLayout body = Ui.column(activity);
        /**
         * inputs also holds the visibility checkbox, so setBusy can disable it. fields holds only
         * text fields, for clearing errors and the Done key. passwords holds the entries that are
         * toggled and wiped.
         */
        final List<View> inputs = new ArrayList<>();
        final List<EditText> passwords = new ArrayList<>();
        final List<EditText> fields = new ArrayList<>();
        TextView error;
        MallDialog dialog;
        Runnable submit;
        String actionLabel;
        /**
         * True while a request from this form is running. It blocks submit, the neutral action and
         * error clearing.
         */
        boolean busy;

        Form() { body.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), Ui.dp(activity, 12)); }

        /**
         * Sets the length cap as the field's only input filter and registers the field in both
         * inputs and fields.
         */
        EditText field(String label, String value, int type, int max) {
            EditText field = Ui.field(body, label, value, type);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
            inputs.add(field);
            fields.add(field);
            return field;
        }

        /**
         * Caps passwords at 128 characters. Saving is disabled so the text is not kept in the
         * view's saved state.
         */
        EditText password(String label) {
            EditText field = field(label, "", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
            field.setSaveEnabled(false);
            field.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            passwords.add(field);
            return field;
        }

        void passwordVisibility() {
            CheckBox show = new CheckBox(activity);
            show.setText(passwords.size() == 1 ? "Show password" : "Show passwords");
            Ui.type(show, 14, Ui.ACCENT, true);
            show.setMinHeight(Ui.dp(activity, 48));
            show.setPadding(0, Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
            show.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
            show.setOnCheckedChangeListener((button, checked) -> {
                for (EditText field : passwords) {
                    // Changing the transformation method can move the cursor, so the old position
                    // is restored and clamped to the text length.
                    int selection = field.getSelectionStart();
                    field.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                    if (selection >= 0) field.setSelection(Math.min(selection, field.length()));
                }
            });
            body.addView(show, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            Ui.gap(body, 10);
            inputs.add(show);
        }

        /**
         * Adds the error label, creates the dialog and wires the buttons. The positive button gets
         * its real click handler only once the dialog is shown, so presses go through submit and
         * the busy check.
         */
        void build(String title, String action, String neutral, Runnable neutralAction) {
            error = errorLabel(body);
            MallDialog.Builder builder = new MallDialog.Builder(activity).setTitle(title)
                    .setView(body)
                    .setCanceledOnTouchOutside(false)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton(action, null);
            // The neutral action is ignored while a request is running.
            if (neutral != null) builder.setNeutralButton(neutral, (d, which) -> {
                if (!busy && neutralAction != null) neutralAction.run();
            });
            dialog = builder.create();
            actionLabel = action;
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!busy && submit != null) submit.run();
            }));
            // Only the last text field gets the Done action, which runs the same guarded submit as
            // the positive button.
            if (!fields.isEmpty()) {
                EditText last = fields.get(fields.size() - 1);
                last.setImeOptions(EditorInfo.IME_ACTION_DONE);
                last.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                    if (!busy && submit != null) submit.run();
                    return true;
                });
            }
        }

        void show() { if (usable()) dialog.show(); }
        /**
         * Does nothing while busy, so a request that is already running keeps its state.
         */
        void clearError() {
            if (busy) return;
            error.setText("");
            error.setVisibility(View.GONE);
            for (EditText field : fields) field.setError(null);
        }
        /**
         * Marks the field, moves focus to it and scrolls it into view.
         */
        void invalid(EditText field, String message) {
            field.setError(message);
            field.requestFocus();
            reveal(field);
        }

        /**
         * Disables every input and both the positive and neutral buttons, and swaps the positive
         * label for the busy text. The negative button stays enabled and is relabelled "Close", so
         * the dialog can still be closed during a request.
         */
        void setBusy(boolean value, String busyText) {
            busy = value;
            for (View input : inputs) input.setEnabled(!value);
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setEnabled(!value);
            positive.setText(value ? busyText : actionLabel);
            Button middle = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (middle != null) middle.setEnabled(!value);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(value ? "Close" : "Cancel");
        }

        /**
         * Refuses when this form is busy or its dialog is already closed, and shows an error when
         * any other request from this instance is still running.
         */
        void send(String action, JSONObject payload, String busyText) {
            if (busy || !dialog.isShowing()) return;
            if (requestInFlight) { showError(error, "Please wait for your previous request to finish."); return; }
            clearError();
            setBusy(true, busyText);
            dispatch(action, payload, result -> {
                // On success the form is unlocked, the dialog is closed if it is still open, every
                // password field is wiped, and then the host is notified. The notification happens
                // even if the user already closed the dialog.
                setBusy(false, busyText);
                if (dialog.isShowing()) dialog.dismiss();
                for (EditText password : passwords) password.setText("");
                host.onAccountChanged(action, result);
            }, message -> {
                setBusy(false, busyText);
                // Failures are shown only while the dialog is still open, because a closed form
                // has nowhere visible to show the message.
                if (dialog.isShowing()) showError(error, message);
            });
        }
    }
}
