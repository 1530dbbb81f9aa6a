/*
 * Tests of the manager screens after signing in as the manager account: the home summary,
 * searching and paging users and opening a user's details, connecting and disconnecting the VPN
 * after consent, and signing out. The private helpers daysLeft and renderUsers are also called
 * directly, by reflection, to check date rounding and paging limits.
 */
package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

public class ManagerTest extends AppTest {

    private ManagerActivity open() throws Exception {
        return next(signIn(true, "manager", "manager123"), ManagerActivity.class);
    }

    @Test
    public void homeShowsTheSummary() throws Exception {
        ManagerActivity m = open();
        LinearLayout home = m.findViewById(R.id.homeContent);
        // Both the last-update line and the manager name must be shown before the text is read.
        waitFor(() -> allText(home).contains("آخر تحديث") && text(m, R.id.mgrName).length() > 0);
        String s = allText(home);
        assertEquals("أحمد المدير", text(m, R.id.mgrName));
        // Each label and its value are separate TextViews, so allText joins them with a newline.
        assertTrue(s.contains("إجمالي المشتركين\n12\n"));
        assertTrue(s.contains("المتصلون الآن\n4\n"));
        assertTrue(s.contains("سينتهون خلال 3 أيام\n4\n"));
        assertTrue(s.contains("غير المتصلين\n5\n"));
        assertTrue(s.contains("سارة كريم\nباقة 50 ميجا · @sara.k\nمتبقي 1 يوم\n"));
        assertTrue(s.contains("باقة 25 ميجا\n4 مشترك\n"));
    }

    @Test
    public void usersAreSearchedPagedAndOpened() throws Exception {
        ManagerActivity m = open();
        m.findViewById(R.id.tabUsers).performClick();
        waitFor(() -> text(m, R.id.usersCount).equals("عرض 1–12 من 12 مشترك"));
        ((Spinner) m.findViewById(R.id.uSize)).setSelection(0);
        waitFor(() -> text(m, R.id.pagerInfo).equals("صفحة 1 / 2"));
        assertEquals(10, m.getSharedPreferences("dnm", Activity.MODE_PRIVATE).getInt("pageSize", 0));
        m.findViewById(R.id.btnNext).performClick();
        waitFor(() -> text(m, R.id.pagerInfo).equals("صفحة 2 / 2"));
        assertEquals("عرض 11–12 من 12 مشترك", text(m, R.id.usersCount));
        // Next is disabled on the last page.
        assertFalse(m.findViewById(R.id.btnNext).isEnabled());

        // The search fires while the page-1 request is still in flight, and is loaded after it.
        m.findViewById(R.id.btnPrev).performClick();
        ((EditText) m.findViewById(R.id.uSearch)).setText("علي");
        ((Runnable) field(ManagerActivity.class, "searchTask").get(m)).run();
        LinearLayout list = m.findViewById(R.id.usersList);
        // Only one subscriber matches, so the count shows 1–1 of 1; the wait passes only if the
        // search result, not the earlier page-1 result, is on screen.
        waitFor(() -> text(m, R.id.usersCount).equals("عرض 1–1 من 1 مشترك"));
        // Clicking a row opens an AlertDialog whose message starts with the username and package.
        list.getChildAt(0).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .startsWith("اسم المستخدم: ali.h\nالباقة: باقة 25 ميجا"));
    }

    @Test
    public void vpnConnectsAfterConsentAndDisconnects() throws Exception {
        // A non-null prepare result makes VpnService.prepare ask for consent, so the toggle has to
        // start the consent activity.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        ManagerActivity m = open();
        m.findViewById(R.id.tabVpn).performClick();
        waitFor(() -> text(m, R.id.vpnTunnelName).equals("DNM الرئيسي"));
        assertEquals("127.0.0.1:51820", text(m, R.id.vpnEndpoint));
        m.findViewById(R.id.vpnToggle).performClick();
        Intent consent = shadowOf(m).peekNextStartedActivityForResult().intent;
        // Once consent is given, prepare returns null, so the result below is treated as a grant.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(m).receiveResult(consent, Activity.RESULT_OK, null);
        // The clock moves so the 2.5 s status tick runs, as in the app, if a pending poll dropped this one.
        waitFor(() -> tick() && text(m, R.id.vpnStatePill).equals("متصل"));
        assertEquals("أنت متصل بشبكة DNM", text(m, R.id.vpnStatus));
        assertEquals("إيقاف", text(m, R.id.vpnToggle));
        // The controller itself is read to check that the tunnel state matches the label.
        VpnController vpn = (VpnController) field(ManagerActivity.class, "vpn").get(m);
        assertEquals(com.wireguard.android.backend.Tunnel.State.UP, vpn.state());
        m.findViewById(R.id.vpnToggle).performClick();
        // The clock is advanced again so the status tick can show the disconnect.
        waitFor(() -> tick() && text(m, R.id.vpnStatePill).equals("غير متصل"));
        assertEquals(com.wireguard.android.backend.Tunnel.State.DOWN, vpn.state());
    }

    private static boolean tick() {
        // Advancing the looper clock 100 ms runs delayed tasks that come due; returning true lets
        // this lead a && condition and run on every waitFor pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    @Test
    public void managerSignsOut() throws Exception {
        ManagerActivity m = open();
        m.findViewById(R.id.btnLogout).performClick();
        next(m, LoginActivity.class);
        assertFalse(Api.hasSession());
    }

    @Test
    public void daysLeftAndPagingBounds() throws Exception {
        ManagerActivity m = open();
        Instant now = Instant.now();
        // The expected values match rounding the remaining time up to whole days: 30 h is 1.25
        // days → 2, −90 min is about −0.06 → 0, −25 h is about −1.04 → −1; an unparseable date
        // gives 0.
        assertEquals(2L, call(m, "daysLeft", now.plus(Duration.ofHours(30)).toString()));
        assertEquals(0L, call(m, "daysLeft", now.minus(Duration.ofMinutes(90)).toString()));
        assertEquals(-1L, call(m, "daysLeft", now.minus(Duration.ofHours(25)).toString()));
        assertEquals(0L, call(m, "daysLeft", "not a date"));
        // Waits for the first users list to render, so it cannot replace what the calls below
        // render.
        waitFor(() -> text(m, R.id.usersCount).startsWith("عرض"));
        // Page 9 is clamped to the last of the 3 pages, and the range ends at the total of 120.
        call(m, "renderUsers", new JSONObject("{\"total\":120,\"page\":9,\"pages\":3}"));
        assertEquals("صفحة 3 / 3", text(m, R.id.pagerInfo));
        assertEquals("عرض 101–120 من 120 مشترك", text(m, R.id.usersCount));
        // Zero pages are shown as 1 / 1, a total of zero shows the no-results text, and Prev stays
        // disabled.
        call(m, "renderUsers", new JSONObject("{\"total\":0,\"page\":0,\"pages\":0}"));
        assertEquals("صفحة 1 / 1", text(m, R.id.pagerInfo));
        assertEquals("لا توجد نتائج", text(m, R.id.usersCount));
        assertFalse(m.findViewById(R.id.btnPrev).isEnabled());
    }
}
