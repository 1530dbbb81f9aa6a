/*
 * Shows the signed-in subscriber's own account screen. onCreate wires the logout and refresh
 * buttons and calls load, which fetches two JSON objects from Api on a background thread and
 * passes them back to the UI thread. render then rebuilds the whole content column from the
 * profile object: an identity card with a status pill derived from expiry, a package and debt
 * card, a usage total, and up to four of the last renewals. A 401 from Api sends the user to
 * LoginActivity in a cleared task, and any other failure only shows a toast.
 */
package net.velrofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriberActivity extends AppCompatActivity {

    /**
     * A single-thread executor runs load and logout jobs one at a time in submit order, so a
     * refresh tapped during a load queues behind it instead of overlapping it.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    private LinearLayout content;
    private ProgressBar loading;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Api.init runs before the layout is set and before the first load call at the end of
        // onCreate.
        Api.init(this);
        setContentView(R.layout.activity_subscriber);

        content = findViewById(R.id.subContent);
        loading = findViewById(R.id.subLoading);
        nameView = findViewById(R.id.subName);
        findViewById(R.id.subLogout).setOnClickListener(v -> logout());
        findViewById(R.id.subRefresh).setOnClickListener(v -> load());
        load();
    }

    private void load() {
        // The spinner is shown here on the UI thread, and each of the three outcome branches below
        // hides it again.
        loading.setVisibility(View.VISIBLE);
        bg.execute(() -> {
            try {
                // Both requests run one after the other on the background thread, so if either
                // throws, nothing from this load is rendered.
                JSONObject me = Api.me();
                JSONObject profile = Api.profile();
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    // With org.json, the fallback applies only when a key is absent or null, so
                    // the order is me's name, then profile's firstName, then the fixed label. A
                    // present but empty name shows as empty.
                    String name = me.optString("name", profile.optString("firstName", "مشترك"));
                    nameView.setText(name);
                    render(profile);
                });
            } catch (Api.ApiException e) {
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    // Only a 401 ends the session: NEW_TASK plus CLEAR_TASK discards this task, so
                    // Back cannot return to this screen.
                    if (e.code == 401) {
                        Intent i = new Intent(this, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // This branch catches anything other than Api.ApiException, such as a JSON or
                // network exception, and shows one generic message.
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(this, "تعذّر تحميل بيانات الاشتراك — تحقق من الشبكة", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Picks the renewal with the greatest expiresAt by string comparison, which matches time order
     * only while all values share one ISO-8601 layout. Non-object items are skipped, ties keep the
     * earlier item because the test is strictly greater, and a missing array or one with no
     * objects gives null.
     */
    private JSONObject latestRenewal(JSONObject p) {
        JSONArray arr = p.optJSONArray("renewals");
        if (arr == null) return null;
        JSONObject best = null;
        String bestExp = "";
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            String exp = it.optString("expiresAt", "");
            if (best == null || exp.compareTo(bestExp) > 0) {
                best = it;
                bestExp = exp;
            }
        }
        return best;
    }

    private void render(JSONObject p) {
        // Clearing first makes each refresh replace the previous cards instead of appending below
        // them.
        content.removeAllViews();
        String first = p.optString("firstName", "");
        String username = p.optString("username", "");

        // -- Identity / status hero --
        LinearLayout hero = Ui.column(this);
        hero.setBackgroundResource(R.drawable.bg_card);
        int pad = Ui.dp(this, 18);
        hero.setPadding(pad, pad, pad, pad);

        // The title uses username when firstName is missing or empty.
        hero.addView(Ui.text(this, first.isEmpty() ? username : first, 24,
                Ui.color(this, R.color.text), true));
        hero.addView(Ui.text(this, "@" + username, 12, Ui.color(this, R.color.muted), false));

        JSONObject renewal = latestRenewal(p);
        // With no renewal the status defaults to active and exp stays empty, which the expiry line
        // reports as no subscription.
        String status = renewal != null ? renewal.optString("status", "active") : "active";
        String exp = renewal == null ? "" : renewal.optString("expiresAt", "");
        boolean expired;
        // The subscription counts as expired only when exp parses as an ISO instant earlier than
        // now. An empty value or a parse failure leaves it false, so the server's status is kept.
        try { expired = !exp.isEmpty() && Instant.parse(exp).isBefore(Instant.now()); }
        catch (Exception e) { expired = false; }
        // The local check overrides the server status. For example, a renewal marked active whose
        // expiresAt is already past shows the expired label in the warning style.
        if (expired) status = "expired";

        TextView pill = Ui.pill(this, Ui.statusLabel(status), Ui.statusStyle(status));
        // WRAP_CONTENT keeps the pill sized to its text instead of stretching across the vertical
        // card.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = Ui.dp(this, 10);
        hero.addView(pill, plp);

        TextView expLine = Ui.text(this,
                exp.isEmpty() ? "لا يوجد اشتراك مسجل"
                        : "ينتهي الاشتراك في " + Ui.date(exp),
                12.5f, Ui.color(this, expired ? R.color.danger : R.color.muted), false);
        expLine.setPadding(0, Ui.dp(this, 8), 0, 0);
        hero.addView(expLine);
        content.addView(hero);
        content.addView(Ui.space(this, 12));

        // -- Package + debt detail --
        LinearLayout details = Ui.column(this);
        details.setBackgroundResource(R.drawable.bg_well);
        details.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
        addKV(details, "الباقة", p.optString("packageName", "—"));
        addKV(details, "سعر الباقة",
                Ui.money(p.optDouble("packagePrice", 0)) + " IQD");
        addKV(details, "عدد التجديدات", String.valueOf(p.optInt("subscriptionCount", 0)));
        double debt = p.optDouble("debtTotal", 0);
        // Only a positive debt gets the amount and the danger colour; zero or a negative value
        // shows the none text in the normal colour.
        addKV(details, "الديون", debt > 0 ? Ui.money(debt) + " IQD" : "لا توجد", debt > 0);
        content.addView(details);
        content.addView(Ui.space(this, 12));

        // -- Usage --
        LinearLayout usage = Ui.column(this);
        usage.setBackgroundResource(R.drawable.bg_card);
        usage.setPadding(pad, pad, pad, pad);
        usage.addView(Ui.text(this, "الاستهلاك", 14, Ui.color(this, R.color.text), true));
        long down = p.optLong("downloadBytes", 0);
        long up = p.optLong("uploadBytes", 0);
        // The large figure is down + up through Ui.bytes. For example, 1073741824 + 536870912 =
        // 1610612736 bytes shows as 1.50 GB.
        TextView total = Ui.text(this, Ui.bytes(down + up), 30,
                Ui.color(this, R.color.cyan), true);
        total.setPadding(0, Ui.dp(this, 4), 0, 0);
        usage.addView(total);
        usage.addView(Ui.text(this,
                "تنزيل " + Ui.bytes(down) + " · رفع " + Ui.bytes(up),
                11.5f, Ui.color(this, R.color.muted), false));
        content.addView(usage);
        content.addView(Ui.space(this, 12));

        // -- Renewal history --
        JSONArray arr = p.optJSONArray("renewals");
        if (arr != null && arr.length() > 0) {
            TextView h = Ui.text(this, "سجل الاشتراكات", 14,
                    Ui.color(this, R.color.text), true);
            h.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 6));
            content.addView(h);

            LinearLayout hist = Ui.column(this);
            hist.setBackgroundResource(R.drawable.bg_card);
            hist.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
            // The window covers at most the last four array slots, walked backwards so the final
            // element comes first. For length 6, from is 2 and the indexes are 5, 4, 3, 2. Null
            // slots are skipped rather than replaced, so fewer rows may appear.
            int from = Math.max(0, arr.length() - 4);
            int shown = 0;
            for (int i = arr.length() - 1; i >= from; i--) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                // The divider is tied to shown, not to i, so a skipped null slot never produces a
                // divider above the first visible row.
                if (shown > 0) {
                    View d = new View(this);
                    d.setBackgroundColor(0x14FFFFFF);
                    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1));
                    dlp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
                    hist.addView(d, dlp);
                }
                LinearLayout row = Ui.row(this);
                row.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
                LinearLayout col = Ui.column(this);
                // Zero width with weight 1 gives the text column all remaining width, which pushes
                // the status pill to the row's end.
                col.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                col.addView(Ui.text(this, it.optString("packageName", "—"), 12.5f,
                        Ui.color(this, R.color.text), true));
                col.addView(Ui.text(this,
                        Ui.date(it.optString("startedAt", "")) + " ← "
                                + Ui.date(it.optString("expiresAt", "")),
                        10.5f, Ui.color(this, R.color.muted2), false));
                row.addView(col);
                row.addView(Ui.pill(this, Ui.statusLabel(it.optString("status", "")),
                        Ui.statusStyle(it.optString("status", ""))));
                hist.addView(row);
                shown++;
            }
            content.addView(hist);
        }

        TextView note = Ui.text(this,
                "لتجديد الاشتراك أو تعديله تواصل مع مدير حسابك.\n"
                + "خدمة VPN داخل التطبيق متاحة لحسابات المدراء.",
                11f, Ui.color(this, R.color.muted2), false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(Ui.dp(this, 3), 1f);
        note.setPadding(0, Ui.dp(this, 16), 0, 0);
        content.addView(note);
    }

    private void addKV(LinearLayout parent, String k, String v) {
        // This overload always renders the value in the normal text colour.
        addKV(parent, k, v, false);
    }

    private void addKV(LinearLayout parent, String k, String v, boolean danger) {
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        TextView key = Ui.text(this, k, 11.5f, Ui.color(this, R.color.muted), false);
        // The key takes the flexible width through its weight, leaving the bold value at its
        // natural size after it; danger only swaps the value's colour.
        key.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(key);
        row.addView(Ui.text(this, v, 12.5f,
                danger ? Ui.color(this, R.color.danger) : Ui.color(this, R.color.text), true));
        parent.addView(row);
    }

    private void logout() {
        // Api.logout runs on the same executor, so it waits for any pending load. The login screen
        // opens only after it returns.
        bg.execute(() -> {
            Api.logout();
            runOnUiThread(() -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued jobs and interrupts a running one before the activity is torn
        // down.
        bg.shutdownNow();
        super.onDestroy();
    }
}
