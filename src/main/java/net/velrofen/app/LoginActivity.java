/*
 * Shows a login form with a manager/subscriber toggle, signs in on a background thread and opens
 * the screen that matches the account's role. The toggle is saved in the same "dnm" preferences
 * file Api uses for the cookie, and it picks the portal sent with the credentials. The role string
 * in the reply decides the next activity through route. When Api already holds a cookie, onCreate
 * checks it with Api.me instead of waiting for input. The busy flag blocks a second request while
 * one is running.
 */
package net.velrofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * A single thread runs the network calls one at a time, off the UI thread.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * managerRole starts as true, which is also the default when no role has been saved yet.
     */
    private boolean managerRole = true, busy;

    private EditText user, pass;
    private TextView error, btn, roleManager, roleSubscriber;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before hasSession below so that a saved cookie is already loaded.
        Api.init(this);
        setContentView(R.layout.activity_login);

        user = findViewById(R.id.fUser);
        pass = findViewById(R.id.fPass);
        error = findViewById(R.id.fError);
        btn = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.loginProgress);
        roleManager = findViewById(R.id.roleManager);
        roleSubscriber = findViewById(R.id.roleSubscriber);
        TextView pwToggle = findViewById(R.id.pwToggle);

        managerRole = getSharedPreferences("dnm", MODE_PRIVATE).getBoolean("managerRole", true);
        applyRole();

        roleManager.setOnClickListener(v -> { managerRole = true; applyRole(); });
        roleSubscriber.setOnClickListener(v -> { managerRole = false; applyRole(); });

        pwToggle.setOnClickListener(v -> {
            // The field counts as hidden only when its input type equals exactly text plus
            // password; each tap swaps between that and the visible-password variant.
            boolean hidden = pass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setInputType(hidden
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwToggle.setText(hidden ? "إخفاء" : "إظهار");
            // Keeps the cursor after the last character when the input type changes.
            pass.setSelection(pass.getText().length());
        });

        btn.setOnClickListener(v -> doLogin());
        // Returns true for every editor action, so the keyboard action is consumed and submits the
        // form.
        pass.setOnEditorActionListener((v, id, ev) -> { doLogin(); return true; });

        // Runs after the listeners and role are set up, so the form is ready if the stored session
        // turns out to be invalid.
        if (Api.hasSession()) restoreSession();
    }

    /**
     * Also saves the choice and hides any stale error whenever the role is changed.
     */
    private void applyRole() {
        getSharedPreferences("dnm", MODE_PRIVATE).edit().putBoolean("managerRole", managerRole).apply();
        roleManager.setBackgroundResource(managerRole ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        roleManager.setTextColor(Ui.color(this, managerRole ? R.color.ink : R.color.muted));
        roleSubscriber.setBackgroundResource(managerRole ? R.drawable.bg_seg_off : R.drawable.bg_seg_on);
        roleSubscriber.setTextColor(Ui.color(this, managerRole ? R.color.muted : R.color.ink));
        error.setVisibility(View.GONE);
    }

    private void setBusy(boolean b) {
        busy = b;
        btn.setEnabled(!b);
        btn.setText(b ? "" : "دخول");
        progress.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    private void showError(String msg) {
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
    }

    private void doLogin() {
        // Stops a second submission from the button or the keyboard action while a request is
        // running.
        if (busy) return;
        String u = user.getText().toString().trim();
        // The username is trimmed but the password is not, so leading and trailing spaces in it
        // are sent.
        String p = pass.getText().toString();
        if (u.isEmpty()) { showError("اكتب اسم المستخدم"); return; }
        if (p.isEmpty()) { showError("اكتب كلمة المرور"); return; }
        error.setVisibility(View.GONE);
        setBusy(true);
        String portal = managerRole ? "staff" : "user";
        bg.execute(() -> {
            try {
                JSONObject res = Api.login(portal, u, p);
                // If the reply has no role, the toggle decides: with the manager toggle this
                // becomes "manager", and route opens ManagerActivity.
                String role = res.optString("role", managerRole ? "manager" : "subscriber");
                runOnUiThread(() -> route(role));
            } catch (Api.ApiException e) {
                // Server messages are shown as given; any other exception gets the generic network
                // message.
                runOnUiThread(() -> { setBusy(false); showError(e.getMessage()); });
            } catch (Exception e) {
                runOnUiThread(() -> { setBusy(false); showError("تعذّر الاتصال بالخادم — تحقق من الشبكة ثم أعد المحاولة"); });
            }
        });
    }

    private void restoreSession() {
        setBusy(true);
        bg.execute(() -> {
            try {
                JSONObject me = Api.me();
                // A missing role gives "", which route treats as unknown, so the session is
                // cleared.
                String role = me.optString("role", "");
                runOnUiThread(() -> route(role));
            } catch (Exception e) {
                // Only a 401 ends the saved session; a network error or timeout keeps it for the next start.
                if (e instanceof Api.ApiException && ((Api.ApiException) e).code == 401) Api.clearSession();
                // Clearing busy leaves the login form usable after a failed restore.
                runOnUiThread(() -> setBusy(false));
            }
        });
    }

    /**
     * "manager" and "owner" both open ManagerActivity; finish removes the login screen from the
     * back stack.
     */
    private void route(String role) {
        if ("manager".equals(role) || "owner".equals(role)) {
            startActivity(new Intent(this, ManagerActivity.class));
            finish();
        } else if ("subscriber".equals(role)) {
            startActivity(new Intent(this, SubscriberActivity.class));
            finish();
        } else {
            // An unknown role clears the cookie, so the next start shows the form instead of
            // retrying the same session.
            Api.clearSession();
            setBusy(false);
            showError("نوع الحساب غير معروف");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and discards queued ones, so the thread does not
        // outlive the activity.
        bg.shutdownNow();
    }
}
