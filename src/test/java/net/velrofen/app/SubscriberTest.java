/*
 * Tests of the subscriber screen after signing in as ali.h and waiting for loading to finish: the
 * account text, a refresh that renders the same text, a refused session sending the user back to
 * login, and signing out. The private latestRenewal and render are called by reflection to check
 * which renewal sets the shown status.
 */
package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

public class SubscriberTest extends AppTest {

    private SubscriberActivity open() throws Exception {
        SubscriberActivity s = next(signIn(false, "ali.h", "pass1234"), SubscriberActivity.class);
        waitFor(() -> s.findViewById(R.id.subLoading).getVisibility() == View.GONE);
        return s;
    }

    @Test
    public void accountShowsAndRefreshes() throws Exception {
        SubscriberActivity s = open();
        LinearLayout content = s.findViewById(R.id.subContent);
        assertEquals("علي حسن", text(s, R.id.subName));
        String all = allText(content);
        assertTrue(all.startsWith("علي\n@ali.h\nنشط\nينتهي الاشتراك في "));
        // Debts with no amount show the no-debts text; usage is shown as a total followed by
        // download and upload.
        assertTrue(all.contains("الباقة\nباقة 25 ميجا\nسعر الباقة\n25,000 IQD\nعدد التجديدات\n2\nالديون\nلا توجد\n"));
        assertTrue(all.contains("الاستهلاك\n750.0 MB\nتنزيل 700.0 MB · رفع 50.0 MB\n"));
        assertTrue(all.contains("سجل الاشتراكات\nباقة 25 ميجا\n"));
        s.findViewById(R.id.subRefresh).performClick();
        waitFor(() -> s.findViewById(R.id.subLoading).getVisibility() == View.GONE);
        // A refresh of the same account renders identical text.
        assertEquals(all, allText(content));
    }

    @Test
    public void refusedSessionReturnsToLogin() throws Exception {
        SubscriberActivity s = open();
        // The cookie is replaced directly in Api's static field with one the server does not know,
        // so the next request is refused.
        field(Api.class, "cookie").set(null, "mas_session=gone");
        s.findViewById(R.id.subRefresh).performClick();
        next(s, LoginActivity.class);
    }

    @Test
    public void subscriberSignsOut() throws Exception {
        SubscriberActivity s = open();
        s.findViewById(R.id.subLogout).performClick();
        next(s, LoginActivity.class);
        assertFalse(Api.hasSession());
    }

    @Test
    public void latestRenewalDecidesTheStatus() throws Exception {
        SubscriberActivity s = open();
        String past = Instant.now().minusSeconds(86400).toString(), later = Instant.now().plusSeconds(86400).toString();
        JSONObject p = new JSONObject().put("renewals", new org.json.JSONArray()
                .put(new JSONObject().put("expiresAt", later).put("status", "disabled"))
                .put("not an object")
                .put(new JSONObject().put("expiresAt", past).put("status", "active")));
        // The renewal with the later expiry wins even though it comes first and is disabled, and
        // the non-object entry is skipped without an error.
        assertEquals(later, ((JSONObject) call(s, "latestRenewal", p)).getString("expiresAt"));
        // An account with no renewals gives null.
        assertNull(call(s, "latestRenewal", new JSONObject()));
        call(s, "render", p);
        // The status comes from the latest renewal, so the disabled label shows rather than
        // active.
        assertTrue(allText(s.findViewById(R.id.subContent)).contains("موقوف\nينتهي الاشتراك في "));
        // An active renewal whose expiry has passed shows as expired.
        call(s, "render", new JSONObject().put("renewals", new org.json.JSONArray()
                .put(new JSONObject().put("expiresAt", past).put("status", "active"))));
        assertTrue(allText(s.findViewById(R.id.subContent)).contains("منتهٍ\nينتهي الاشتراك في "));
    }
}
