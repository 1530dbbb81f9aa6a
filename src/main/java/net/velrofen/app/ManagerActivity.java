/*
 * Drives a three-tab manager screen: subscriber statistics, a paged and searchable subscriber
 * list, and a WireGuard tunnel control. Each Api call, and the tunnel's up, down and stats calls,
 * runs on a two-thread background pool. The result comes back through runOnUiThread before any
 * view is updated. The list state (page, limit, pages, query) is shared by the pager buttons, the
 * page-size spinner and a debounced search, and all of them lead into loadUsers. The VPN tab loads
 * its config first. The toggle then either asks for system VPN permission, finishing in
 * onActivityResult, or connects directly. A self-repeating poll, alive only between onResume and
 * onPause, refreshes the tunnel status.
 */
package net.velrofen.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wireguard.android.backend.Tunnel;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** لوحة المدير: نظرة عامة (إحصائيات) + قائمة المشتركين + شاشة VPN المباشر. */
public class ManagerActivity extends AppCompatActivity {

    // ── نظرة عامة ──
    private LinearLayout homeContent;
    // ── قائمة المشتركين ──
    private LinearLayout usersList;
    private TextView usersCount, pagerInfo, btnPrev, btnNext;
    private EditText search;
    private Spinner sizeSpinner;
    private ProgressBar loading;
    // ── تبويبات ──
    private TextView tabHome, tabUsers, tabVpn;
    private ScrollView pageHome, pageVpn;
    private LinearLayout pageUsers;
    // ── VPN ──
    private TextView vpnPill, vpnTunnelName, vpnTunnelSub, vpnToggle, vpnStatus, vpnHint;
    private TextView vpnAddress, vpnEndpoint, vpnTraffic, vpnHandshake;
    private ProgressBar vpnBusy;

    /**
     * Two worker threads, so one slow request can run alongside one other; the pool is stopped in
     * onDestroy.
     */
    private final ExecutorService bg = Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler that carries the search debounce and the VPN poll; onDestroy clears
     * every callback on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;

    // حالة قائمة المشتركين
    private int page = 1, limit = 50, pages = 1, total = 0;
    /**
     * Trimmed search text of the list; only searchTask changes it, so typing has no effect on the
     * list until the debounce fires.
     */
    private String query = "";
    /**
     * Guards loadUsers against overlapping requests; set before the background call and cleared on
     * the main thread in both the success and failure paths.
     */
    private boolean loadingList;
    /** Set when loadUsers is called while a request is in flight, so one reload follows it. */
    private boolean reloadList;
    /**
     * Reads the search box, returns to page 1 and reloads; because the old page number may not
     * exist in the filtered result, the page is reset.
     */
    private final Runnable searchTask = () -> { query = search.getText().toString().trim(); page = 1; loadUsers(); };

    // حالة VPN
    private VpnController vpn;
    /**
     * Last tunnel config from the server; null means none is assigned or it has not loaded yet,
     * and in that case the toggle stays disabled.
     */
    private JSONObject vpnCfg;
    private String vpnError;          // سبب عدم توفر تهيئة VPN (لعرضه لا كمشكلة شبكة)
    private boolean vpnWorking;       // عملية up/down قيد التنفيذ
    /**
     * Keeps a second stats request from being queued while one is still running; the periodic poll
     * and the post-connect and post-disconnect calls all share this flag.
     */
    private boolean vpnPollPending;
    /**
     * True between onResume and onPause; the poll runnable stops reposting itself once it is
     * false.
     */
    private boolean resumed;
    /**
     * Request code that onActivityResult uses to recognise the VPN permission result.
     */
    private static final int REQ_VPN = 1001;

    /**
     * Api.init runs before any Api call below, and all views are bound before the listeners and
     * showTab, which use them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.init(this);
        prefs = getSharedPreferences("dnm", MODE_PRIVATE);
        setContentView(R.layout.activity_manager);

        homeContent = findViewById(R.id.homeContent);
        usersList = findViewById(R.id.usersList);
        usersCount = findViewById(R.id.usersCount);
        pagerInfo = findViewById(R.id.pagerInfo);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        search = findViewById(R.id.uSearch);
        sizeSpinner = findViewById(R.id.uSize);
        loading = findViewById(R.id.mgrLoading);
        tabHome = findViewById(R.id.tabHome);
        tabUsers = findViewById(R.id.tabUsers);
        tabVpn = findViewById(R.id.tabVpn);
        pageHome = findViewById(R.id.pageHome);
        pageUsers = findViewById(R.id.pageUsers);
        pageVpn = findViewById(R.id.pageVpn);

        vpnPill = findViewById(R.id.vpnStatePill);
        vpnTunnelName = findViewById(R.id.vpnTunnelName);
        vpnTunnelSub = findViewById(R.id.vpnTunnelSub);
        vpnToggle = findViewById(R.id.vpnToggle);
        vpnStatus = findViewById(R.id.vpnStatus);
        vpnHint = findViewById(R.id.vpnHint);
        vpnAddress = findViewById(R.id.vpnAddress);
        vpnEndpoint = findViewById(R.id.vpnEndpoint);
        vpnTraffic = findViewById(R.id.vpnTraffic);
        vpnHandshake = findViewById(R.id.vpnHandshake);
        vpnBusy = findViewById(R.id.vpnBusy);

        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        tabHome.setOnClickListener(v -> showTab(0));
        tabUsers.setOnClickListener(v -> showTab(1));
        tabVpn.setOnClickListener(v -> showTab(2));
        vpnToggle.setOnClickListener(v -> onVpnToggle());

        // حجم الصفحة (يُحفظ)
        limit = prefs.getInt("pageSize", 50);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                R.layout.spinner_item, getResources().getStringArray(R.array.page_sizes));
        ad.setDropDownViewResource(R.layout.spinner_item);
        sizeSpinner.setAdapter(ad);
        // Maps the stored size to a spinner position: 10 → 0, 100 → 2, anything else → 1 (the
        // 50-row entry).
        sizeSpinner.setSelection(limit == 10 ? 0 : limit == 100 ? 2 : 1, false);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Inverse of the mapping above: position 0 → 10, position 2 → 100, otherwise 50.
                int nv = pos == 0 ? 10 : pos == 2 ? 100 : 50;
                // Picking the size already in use does nothing, so repeated reports of the current
                // position neither reload nor rewrite the preference.
                if (nv == limit) return;
                limit = nv; prefs.edit().putInt("pageSize", nv).apply();
                // Back to page 1 because the old page may not exist at the new size, e.g. with 250
                // subscribers page 5 of 50-row pages has no match among 3 pages of 100.
                page = 1; loadUsers();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Both pager buttons ignore taps while a list request is in flight, so page cannot run
        // ahead of what is on screen.
        btnPrev.setOnClickListener(v -> { if (page > 1 && !loadingList) { page--; loadUsers(); } });
        btnNext.setOnClickListener(v -> { if (page < pages && !loadingList) { page++; loadUsers(); } });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Cancelling before re-posting means quickly typed "abc" produces one request, 350
                // ms after the last letter.
                ui.removeCallbacks(searchTask);
                ui.postDelayed(searchTask, 350); // مؤقت بحث 350ms
            }
        });

        vpn = new VpnController(this);

        // showTab(0) already requests the summary, and loadSummary is called again right after;
        // the users list and VPN config are fetched now as well, so those tabs have data before
        // they are opened.
        showTab(0);
        loadMe();
        loadSummary();
        loadUsers();
        loadVpnConfig(true);
    }

    // ── التبويبات ──
    private void showTab(int idx) {
        // Exactly one page is visible for index 0, 1 or 2, and each switch re-fetches that tab's
        // data, so opening a tab also refreshes it.
        pageHome.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
        pageUsers.setVisibility(idx == 1 ? View.VISIBLE : View.GONE);
        pageVpn.setVisibility(idx == 2 ? View.VISIBLE : View.GONE);
        tabHome.setBackgroundResource(idx == 0 ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        tabUsers.setBackgroundResource(idx == 1 ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        tabVpn.setBackgroundResource(idx == 2 ? R.drawable.bg_seg_on : R.drawable.bg_seg_off);
        tabHome.setTextColor(Ui.color(this, idx == 0 ? R.color.ink : R.color.muted));
        tabUsers.setTextColor(Ui.color(this, idx == 1 ? R.color.ink : R.color.muted));
        tabVpn.setTextColor(Ui.color(this, idx == 2 ? R.color.ink : R.color.muted));
        if (idx == 0) loadSummary();
        if (idx == 1) loadUsers();
        if (idx == 2) loadVpnConfig(true);
    }

    /**
     * Shows the account name from Api.me, preferring "name", then "username", then a default
     * label; the loading spinner is hidden on success and on failure.
     */
    private void loadMe() {
        bg.execute(() -> {
            try {
                JSONObject me = Api.me();
                String name = me.optString("name", me.optString("username", "مدير"));
                runOnUiThread(() -> {
                    ((TextView) findViewById(R.id.mgrName)).setText(name);
                    loading.setVisibility(View.GONE);
                });
            } catch (Exception e) { runOnUiThread(() -> loading.setVisibility(View.GONE)); }
        });
    }

    /**
     * Opens the login screen and finishes this activity after Api.logout returns, unless the
     * activity is already finishing.
     */
    private void logout() {
        bg.execute(() -> {
            Api.logout();
            if (!isFinishing()) runOnUiThread(() -> {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            });
        });
    }

    // ──────────────────────────── نظرة عامة ────────────────────────────
    private void loadSummary() {
        // On failure the error text is added only when the home tab is empty, so a failed refresh
        // leaves the last rendered summary on screen.
        bg.execute(() -> {
            try {
                JSONObject s = Api.summary();
                runOnUiThread(() -> renderSummary(s));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (homeContent.getChildCount() == 0)
                        homeContent.addView(Ui.text(this,
                            "تعذّر تحميل الداشبورد: " + e.getMessage(), 13, Ui.color(this, R.color.danger), false));
                });
            }
        });
    }

    /** بطاقة إحصائية صغيرة (رقم + شرح). */
    private LinearLayout statCard(String label, String value, String caption) {
        // Card stack: small muted label, large bold value, then a smaller caption.
        LinearLayout c = Ui.column(this);
        c.setBackgroundResource(R.drawable.bg_card);
        int p = Ui.dp(this, 14);
        c.setPadding(p, p, p, p);
        c.addView(Ui.text(this, label, 11.5f, Ui.color(this, R.color.muted), false));
        TextView v = Ui.text(this, value, 26, Ui.color(this, R.color.text), true);
        v.setPadding(0, Ui.dp(this, 2), 0, 0);
        c.addView(v);
        c.addView(Ui.text(this, caption, 10.5f, Ui.color(this, R.color.muted2), false));
        return c;
    }

    /**
     * Rebuilds the home tab from nothing on every call; a missing "totals", "lists" or "byPackage"
     * falls back to zeros or an empty-state message.
     */
    private void renderSummary(JSONObject s) {
        homeContent.removeAllViews();
        JSONObject t = s.optJSONObject("totals");
        if (t == null) t = new JSONObject();

        // عنوان
        homeContent.addView(Ui.text(this, "نظرة عامة", 22, Ui.color(this, R.color.text), true));
        homeContent.addView(Ui.text(this, "ملخص المشتركين والاتصالات المباشرة", 12, Ui.color(this, R.color.muted), false));
        homeContent.addView(Ui.space(this, 14));

        // ── شبكة 2×2 بطاقات ──
        GridLayout g = new GridLayout(this);
        g.setColumnCount(2); g.setUseDefaultMargins(false);
        g.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Cards go into a 2×2 array first so the loop can place each one by its row and column.
        View[][] cards = new View[2][2];
        cards[0][0] = statCard("إجمالي المشتركين", String.valueOf(t.optInt("total", 0)), "كل الحسابات المسجلة");
        cards[0][1] = statCard("المتصلون الآن", String.valueOf(t.optInt("online", 0)), "جلسات نشطة أو دخول حديث");
        cards[1][0] = statCard("سينتهون خلال 3 أيام", String.valueOf(t.optInt("expiring", 0)), "اشتراكات تقترب من الانتهاء");
        cards[1][1] = statCard("غير المتصلين", String.valueOf(t.optInt("offline", 0)), "حسابات نشطة دون اتصال");
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 2; c++) {
                // Width 0 with column weight 1 splits each row evenly, so both cards get the same
                // width whatever their text length.
                GridLayout.LayoutParams cp = new GridLayout.LayoutParams(GridLayout.spec(r), GridLayout.spec(c, 1f));
                cp.width = 0; cp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
                g.addView(cards[r][c], cp);
            }
        homeContent.addView(g);
        homeContent.addView(Ui.space(this, 14));

        // ── قائمة الاشتراكات القريبة من الانتهاء ──
        addSectionTitle("اشتراكات تقترب من الانتهاء");
        JSONObject lists = s.optJSONObject("lists");
        JSONArray soon = lists == null ? null : lists.optJSONArray("expiringSoon");
        LinearLayout box = Ui.column(this);
        box.setBackgroundResource(R.drawable.bg_card);
        int p = Ui.dp(this, 6);
        box.setPadding(p, p, p, p);
        if (soon == null || soon.length() == 0) {
            TextView none = Ui.text(this, "لا توجد اشتراكات قريبة الانتهاء", 12.5f, Ui.color(this, R.color.muted), false);
            none.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            box.addView(none);
        } else {
            // At most six expiring subscriptions are shown, e.g. 9 entries give 6 rows with 5
            // dividers; a null entry is skipped together with its divider.
            int max = Math.min(soon.length(), 6);
            for (int i = 0; i < max; i++) {
                JSONObject u = soon.optJSONObject(i);
                if (u == null) continue;
                box.addView(expiringRow(u));
                if (i < max - 1) addDivider(box);
            }
        }
        homeContent.addView(box);
        homeContent.addView(Ui.space(this, 14));

        // ── التوزيع حسب الباقة ──
        addSectionTitle("التوزيع حسب الباقة");
        LinearLayout bx = Ui.column(this);
        bx.setBackgroundResource(R.drawable.bg_card);
        p = Ui.dp(this, 14);
        bx.setPadding(p, p, p, p);
        JSONArray byPkg = s.optJSONArray("byPackage");
        if (byPkg == null || byPkg.length() == 0) {
            bx.addView(Ui.text(this, "لا توجد باقات مرتبطة بمشتركين بعد", 12.5f, Ui.color(this, R.color.muted), false));
        } else {
            // Starts at 1 so every bar has a positive reference even when each package's count is
            // 0.
            int maxCount = 1;
            for (int i = 0; i < byPkg.length(); i++) {
                JSONObject pk = byPkg.optJSONObject(i);
                if (pk != null) maxCount = Math.max(maxCount, pk.optInt("count", 0));
            }
            for (int i = 0; i < byPkg.length(); i++) {
                JSONObject pk = byPkg.optJSONObject(i);
                if (pk == null) continue;
                bx.addView(packageBar(pk.optString("name", "—"), pk.optInt("count", 0), maxCount));
            }
        }
        homeContent.addView(bx);

        // Footer with the server's "updatedAt" value, formatted by Ui.dateTime.
        TextView meta = Ui.text(this, "آخر تحديث " + Ui.dateTime(s.optString("updatedAt", "")),
            10.5f, Ui.color(this, R.color.muted2), false);
        meta.setGravity(Gravity.CENTER);
        meta.setPadding(0, Ui.dp(this, 14), 0, 0);
        homeContent.addView(meta);
    }

    private void addSectionTitle(String s) {
        TextView t = Ui.text(this, s, 15, Ui.color(this, R.color.text), true);
        t.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 6));
        homeContent.addView(t);
    }

    /** صف اشتراك قريب الانتهاء داخل بطاقة. */
    private View expiringRow(JSONObject u) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        LinearLayout info = Ui.column(this);
        info.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        String name = u.optString("name", "");
        // Name falls back from "name" to first plus last name to username to a dash; e.g.
        // firstName "A" with no lastName becomes "A" because trim drops the space.
        if (name.isEmpty()) name = (u.optString("firstName", "") + " " + u.optString("lastName", "")).trim();
        if (name.isEmpty()) name = u.optString("username", "—");
        info.addView(Ui.text(this, name, 13.5f, Ui.color(this, R.color.text), true));
        String pkg = u.optString("packageName", "");
        String user = u.optString("username", "");
        // The "@username" part is left out when username is empty.
        info.addView(Ui.text(this, pkg + (user.isEmpty() ? "" : " · @" + user), 10.5f,
            Ui.color(this, R.color.muted), false));
        row.addView(info);
        long days = daysLeft(u.optString("expiresAt", ""));
        // A negative day count reads as expired, 0 as ending today, otherwise days remaining; one
        // day or fewer gets pill style 2, more gets style 1.
        String when = days < 0 ? "منتهي" : days == 0 ? "ينتهي اليوم" : "متبقي " + days + " يوم";
        row.addView(Ui.pill(this, when, days <= 1 ? 2 : 1));
        return row;
    }

    /** شريط توزيع لباقة: "الاسم" + عدد + شريط نسبي. */
    private View packageBar(String name, int count, int max) {
        LinearLayout box = Ui.column(this);
        box.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
        LinearLayout top = Ui.row(this);
        TextView n = Ui.text(this, name, 12, Ui.color(this, R.color.text), true);
        n.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        n.setSingleLine(true);
        top.addView(n);
        TextView cnt = Ui.text(this, count + " مشترك", 11, Ui.color(this, R.color.muted), false);
        cnt.setPadding(Ui.dp(this, 10), 0, 0, 0);
        top.addView(cnt);
        box.addView(top);
        LinearLayout track = Ui.row(this);
        // Right-to-left layout makes the filled part grow from the right edge of the track.
        track.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        track.setBackground(Ui.round(Ui.color(this, R.color.well), 6, this));
        track.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 8));
        tlp.topMargin = Ui.dp(this, 6);
        track.setLayoutParams(tlp);
        View fill = new View(this);
        fill.setBackground(Ui.round(Ui.color(this, R.color.cyan), 6, this));
        // Fill and rest split the track by weight count : (max − count); e.g. count 3 of max 12
        // gives weights 3 and 9, a quarter filled. The fill weight is at least 1 and the rest at
        // least 0.01, so a count of 0 still shows a sliver and the largest package fills nearly
        // the whole track.
        track.addView(fill, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, Math.max(count, 1)));
        View rest = new View(this);
        track.addView(rest, new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, Math.max(max - count, 0.01f)));
        box.addView(track);
        return box;
    }

    /**
     * One-dp line with 10 dp side margins, placed between rows of a card.
     */
    private void addDivider(LinearLayout parent) {
        View d = new View(this);
        d.setBackgroundColor(Color.parseColor("#14FFFFFF"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 1));
        lp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        parent.addView(d, lp);
    }

    /**
     * Minutes until expiry divided by 1440 and rounded up, so part of a day counts as a whole day:
     * 30 hours left → 1800/1440 = 1.25 → 2; 90 minutes past → −0.0625 → 0 (ending today); 25 hours
     * past → −1.04 → −1. An empty or unparseable timestamp returns 0.
     */
    private long daysLeft(String expiresAt) {
        try {
            Instant e = Instant.parse(expiresAt);
            return (long) Math.ceil(Duration.between(Instant.now(), e).toMinutes() / 1440.0);
        } catch (Exception e) { return 0; }
    }

    // ──────────────────────────── المشتركون ────────────────────────────
    private void loadUsers() {
        // A call made while a request is in flight is queued once, and the stale answer is then
        // dropped; page and query are captured on the main thread so later taps or typing cannot
        // change this request.
        if (loadingList) { reloadList = true; return; }
        loadingList = true;
        final int reqPage = page;
        final String reqQuery = query;
        bg.execute(() -> {
            try {
                JSONObject data = Api.users(limit, reqPage, reqQuery, "");
                runOnUiThread(() -> {
                    // Clearing the flag in both branches is what unlocks the pager and later
                    // loads; a path that skipped it would block every future list request.
                    loadingList = false;
                    if (reloadList) { reloadList = false; loadUsers(); return; }
                    renderUsers(data);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingList = false;
                    if (reloadList) { reloadList = false; loadUsers(); return; }
                    usersList.removeAllViews();
                    usersList.addView(Ui.text(this,
                        "تعذّر تحميل المشتركين: " + e.getMessage(), 13, Ui.color(this, R.color.danger), false));
                });
            }
        });
    }

    private void renderUsers(JSONObject data) {
        JSONArray items = data.optJSONArray("items");
        total = data.optInt("total", 0);
        // pages is at least 1 and page is clamped into 1..pages, so a server page outside that
        // range is shown as the nearest valid page.
        pages = Math.max(1, data.optInt("pages", 1));
        page = Math.min(Math.max(1, data.optInt("page", 1)), pages);
        // Range label example: page 3, limit 50, total 120 gives start 101 and end min(150, 120) =
        // 120, i.e. "101–120 of 120".
        int start = (page - 1) * limit + 1;
        int end = Math.min(page * limit, total);
        usersCount.setText(total == 0 ? "لا توجد نتائج"
            : "عرض " + start + "–" + end + " من " + total + " مشترك");
        pagerInfo.setText("صفحة " + page + " / " + pages);
        btnPrev.setEnabled(page > 1);
        // Disabled pager buttons are also dimmed to 40% opacity.
        btnPrev.setAlpha(page > 1 ? 1f : 0.4f);
        btnNext.setEnabled(page < pages);
        btnNext.setAlpha(page >= pages ? 0.4f : 1f);

        usersList.removeAllViews();
        if (items == null || items.length() == 0) {
            // Empty-state text differs between no subscribers at all and a search with no matches.
            TextView empty = Ui.text(this, query.isEmpty() ? "لا يوجد مشتركون بعد"
                : "لا توجد نتائج مطابقة", 13, Ui.color(this, R.color.muted), false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 30), 0, Ui.dp(this, 30));
            usersList.addView(empty);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject u = items.optJSONObject(i);
            if (u != null) usersList.addView(userRow(u));
        }
    }

    private View userRow(JSONObject u) {
        LinearLayout row = Ui.row(this);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 8);
        row.setLayoutParams(lp);

        LinearLayout right = Ui.column(this);
        right.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        String first = u.optString("firstName", "");
        String last = u.optString("lastName", "");
        String name = (first + " " + last).trim();
        if (name.isEmpty()) name = u.optString("username", "—");
        right.addView(Ui.text(this, name, 14, Ui.color(this, R.color.text), true));
        String pkg = u.optString("packageName", "—");
        String user = u.optString("username", "");
        right.addView(Ui.text(this, pkg + " · @" + user, 11, Ui.color(this, R.color.muted), false));
        String exp = u.optString("expiresAt", "");
        String debt = "";
        // Debt is shown only when positive; a missing debtTotal counts as 0.
        double d = u.optDouble("debtTotal", 0);
        if (d > 0) debt = " · دين " + Ui.money(d);
        right.addView(Ui.text(this, "ينتهي " + Ui.date(exp) + debt, 10.5f, Ui.color(this, R.color.muted2), false));
        row.addView(right);

        LinearLayout end = Ui.column(this);
        end.setGravity(Gravity.END);
        end.addView(Ui.pill(this, Ui.statusLabel(u.optString("status", "")), Ui.statusStyle(u.optString("status", ""))));
        // The online line appears only when "online" is true; a missing flag counts as offline.
        if (u.optBoolean("online", false)) {
            TextView on = Ui.text(this, "● متصل الآن", 10, Ui.color(this, R.color.success), true);
            on.setPadding(0, Ui.dp(this, 5), 0, 0);
            end.addView(on);
        }
        row.addView(end);

        // The listener keeps this row's JSON object, so the dialog shows the same data that was
        // rendered.
        row.setOnClickListener(v -> showUserDialog(u));
        return row;
    }

    /**
     * Title falls back from first plus last name to username to a generic label; the debt line
     * with its IQD suffix is added only when positive, and the online line only when flagged.
     */
    private void showUserDialog(JSONObject u) {
        String first = u.optString("firstName", "");
        String last = u.optString("lastName", "");
        String name = (first + " " + last).trim();
        StringBuilder sb = new StringBuilder();
        sb.append("اسم المستخدم: ").append(u.optString("username", "—")).append("\n");
        sb.append("الباقة: ").append(u.optString("packageName", "—")).append("\n");
        sb.append("تاريخ الانتهاء: ").append(Ui.date(u.optString("expiresAt", ""))).append("\n");
        sb.append("الحالة: ").append(Ui.statusLabel(u.optString("status", "")));
        double d = u.optDouble("debtTotal", 0);
        if (d > 0) sb.append("\nالدين: ").append(Ui.money(d)).append(" IQD");
        if (u.optBoolean("online", false)) sb.append("\nمتصل الآن");
        new AlertDialog.Builder(this)
            .setTitle(name.isEmpty() ? u.optString("username", "مشترك") : name)
            .setMessage(sb.toString())
            .setPositiveButton("إغلاق", null)
            .show();
    }

    // ──────────────────────────── VPN ────────────────────────────
    private void loadVpnConfig(boolean showBusy) {
        // Two failure kinds are handled apart: an Api.ApiException clears vpnCfg and keeps the
        // message for display, while any other exception keeps the previous config and only shows
        // a network hint.
        if (showBusy) setVpnBusy(true);
        bg.execute(() -> {
            try {
                JSONObject cfg = Api.vpnConfig();
                runOnUiThread(() -> {
                    vpnCfg = cfg; vpnError = null;
                    setVpnBusy(false); renderVpnConfig();
                });
            } catch (Api.ApiException e) {
                runOnUiThread(() -> {
                    vpnCfg = null; vpnError = e.getMessage();
                    setVpnBusy(false); renderVpnConfig();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setVpnBusy(false);
                    vpnHint.setText("تعذّر تحميل إعدادات النفق — تحقق من الشبكة");
                });
            }
        });
    }

    private void renderVpnConfig() {
        // With no config the toggle is dimmed and disabled, and the sub line shows either a
        // loading text or the stored error.
        if (vpnCfg == null) {
            vpnTunnelName.setText("لا يوجد نفق معيّن");
            vpnTunnelSub.setText(vpnError == null ? "جارٍ التحميل…" : vpnError);
            vpnToggle.setAlpha(0.5f); vpnToggle.setEnabled(false);
            vpnStatus.setText("بانتظار تعيين نفق من المالك");
            vpnAddress.setText("—"); vpnEndpoint.setText("—");
            return;
        }
        // With a config the toggle is enabled only when no up or down operation is running.
        vpnToggle.setEnabled(!vpnWorking); vpnToggle.setAlpha(1f);
        vpnTunnelName.setText(vpnCfg.optString("tunnelName", "DNM VPN"));
        vpnTunnelSub.setText("شبكة " + vpnCfg.optString("addressCidr", "—") + " · "
            + vpnCfg.optString("endpoint", "") + ":" + vpnCfg.optInt("listenPort", 0));
        vpnAddress.setText(vpnCfg.optString("addressCidr", "—"));
        vpnEndpoint.setText(vpnCfg.optString("endpoint", "") + ":" + vpnCfg.optInt("listenPort", 0));
        if (vpnError != null) vpnHint.setText(vpnError);
    }

    /**
     * With no config a tap reloads it and shows a toast instead of connecting. If the tunnel is
     * up, the tap disconnects. Otherwise a non-null Intent from vpn.prepare() means system VPN
     * permission is still needed, and connecting continues in onActivityResult; null means connect
     * at once.
     */
    private void onVpnToggle() {
        if (vpnWorking) return;
        if (vpnCfg == null) {
            loadVpnConfig(true);
            Toast.makeText(this, vpnError != null ? vpnError : "لا يوجد نفق معيّن لحسابك", Toast.LENGTH_LONG).show();
            return;
        }
        Tunnel.State st = vpn.state();
        if (st == Tunnel.State.UP) { disconnectVpn(); return; }
        Intent prep = vpn.prepare();
        if (prep != null) startActivityForResult(prep, REQ_VPN);
        else connectVpn();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only the VPN permission request is handled: RESULT_OK goes on to connect, any other
        // result shows a denial toast.
        if (req == REQ_VPN) {
            if (res == RESULT_OK) connectVpn();
            else Toast.makeText(this, "تم رفض إذن VPN", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches a fresh config right before bringing the tunnel up, so the tunnel gets the server's
     * current "config" text rather than the cached one. On success that config replaces the cache
     * and a status poll runs at once; a failure in either the fetch or vpn.up ends in the same
     * failure message.
     */
    private void connectVpn() {
        setVpnBusy(true);
        vpnStatus.setText("جارٍ الاتصال…");
        bg.execute(() -> {
            try {
                JSONObject cfg = Api.vpnConfig();
                vpn.up(cfg.optString("config", ""));
                runOnUiThread(() -> {
                    vpnCfg = cfg; vpnError = null;
                    setVpnBusy(false); renderVpnConfig();
                    pollVpnState();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setVpnBusy(false);
                    vpnStatus.setText("فشل الاتصال");
                    vpnHint.setText(e.getMessage() == null ? "تعذّر تشغيل النفق" : e.getMessage());
                    Toast.makeText(this, "فشل الاتصال: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void disconnectVpn() {
        setVpnBusy(true);
        vpnStatus.setText("جارٍ قطع الاتصال…");
        bg.execute(() -> {
            // Errors from vpn.down are swallowed so the busy state is always cleared and the poll
            // re-reads the actual tunnel state.
            try { vpn.down(); } catch (Exception e) { /* أكمل */ }
            runOnUiThread(() -> { setVpnBusy(false); pollVpnState(); });
        });
    }

    /**
     * The spinner and toggle swap places; INVISIBLE instead of GONE keeps their space reserved so
     * the layout does not shift. The toggle is enabled only when idle and a config exists.
     */
    private void setVpnBusy(boolean b) {
        vpnWorking = b;
        vpnBusy.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        vpnToggle.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        vpnToggle.setEnabled(!b && vpnCfg != null);
    }

    private void pollVpnState() {
        if (vpnPollPending) return;
        vpnPollPending = true;
        bg.execute(() -> {
            // Stats are read on the pool; the flag set above stops a second read from being queued
            // meanwhile.
            VpnController.Stats st = vpn.stats();
            runOnUiThread(() -> {
                // The pending flag is reset before the finishing check, so it cannot stay set
                // after a dropped result.
                vpnPollPending = false;
                if (isFinishing()) return;
                boolean up = st.state == Tunnel.State.UP;
                vpnToggle.setBackgroundResource(up ? R.drawable.bg_connect_on : R.drawable.bg_connect_off);
                vpnToggle.setText(up ? "إيقاف" : "اتصال");
                vpnToggle.setTextColor(Ui.color(this, up ? R.color.ink : R.color.cyan));
                vpnPill.setText(up ? "متصل" : "غير متصل");
                vpnPill.setBackgroundResource(up ? R.drawable.bg_pill_ok : R.drawable.bg_pill_info);
                vpnPill.setTextColor(Ui.color(this, up ? R.color.success : R.color.cyan));
                // Status text is left alone during an up or down operation, so the "connecting…"
                // or "disconnecting…" message is not overwritten.
                if (!vpnWorking && vpnCfg != null) {
                    vpnStatus.setText(up ? "أنت متصل بشبكة DNM" : "اضغط زر الاتصال للدخول إلى الشبكة");
                    if (vpnError != null) vpnHint.setText(vpnError);
                }
                if (up) {
                    vpnTraffic.setText("↓ " + Ui.bytes(st.rx) + "   ↑ " + Ui.bytes(st.tx));
                    // st.handshake is read as epoch milliseconds; a value of 0 leaves the previous
                    // handshake text unchanged.
                    if (st.handshake > 0)
                        vpnHandshake.setText(Ui.dateTime(Instant.ofEpochMilli(st.handshake).toString()));
                } else {
                    vpnTraffic.setText("0 KB"); vpnHandshake.setText("—");
                }
            });
        });
    }

    /**
     * Reschedules itself every 2500 ms while resumed; pollVpnState's pending flag keeps slow stats
     * calls from piling up.
     */
    private final Runnable vpnPoll = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            pollVpnState();
            ui.postDelayed(this, 2500);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting leaves a single poll chain after repeated resumes, and the first
        // poll runs immediately.
        ui.removeCallbacks(vpnPoll);
        ui.post(vpnPoll);
    }

    @Override protected void onPause() {
        // Clearing resumed and removing the callback together stop the poll chain while the screen
        // is in the background.
        resumed = false;
        ui.removeCallbacks(vpnPoll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops every pending handler callback, including a pending search and the poll, then
        // shutdownNow interrupts running pool tasks and discards queued ones.
        ui.removeCallbacksAndMessages(null);
        bg.shutdownNow();
        super.onDestroy();
    }
}
