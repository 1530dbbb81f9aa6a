/*
 * Checks Ui's date, money, byte and status helpers on fixed inputs, and the messages that
 * Api.ApiException carries for 401, 404 and 403 answers from the server.
 */
package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void formatters() {
        // Instants are shown three hours after UTC, so 22:30Z becomes 01:30 the next day; a plain
        // date is kept as it is.
        assertEquals("2024/01/02", Ui.date("2024-01-01T22:30:00Z"));
        assertEquals("2024/01/01", Ui.date("2024-01-01"));
        assertEquals("—", Ui.date(""));
        assertEquals("2024/01/02 01:30", Ui.dateTime("2024-01-01T22:30:00Z"));
        assertEquals("2024/01/01", Ui.dateTime("2024-01-01"));
        // 1234.5 rounds to 1235 and gets a thousands separator; null shows 0.
        assertEquals("1,235", Ui.money(1234.5));
        assertEquals("0", Ui.money(null));
        // Below 1024 bytes the count is shown whole; 1536 is 1.5 × 1024, shown in KB with one
        // decimal; 1610612736 is 1.5 × 1024³, shown in GB with two decimals.
        assertEquals("1023 B", Ui.bytes(1023));
        assertEquals("1.5 KB", Ui.bytes(1536));
        assertEquals("1.50 GB", Ui.bytes(1610612736L));
    }

    @Test
    public void statusStylesAndLabels() {
        assertEquals(0, Ui.statusStyle("active"));
        assertEquals(1, Ui.statusStyle("expired"));
        assertEquals(1, Ui.statusStyle("disabled"));
        assertEquals(3, Ui.statusStyle(null));
        assertEquals("نشط", Ui.statusLabel("active"));
        assertEquals("موقوف", Ui.statusLabel("disabled"));
        assertEquals("other", Ui.statusLabel("other"));
        assertEquals("—", Ui.statusLabel(null));
    }

    @Test
    public void apiErrors() throws Exception {
        Api.init(org.robolectric.RuntimeEnvironment.getApplication());
        expect(401, "انتهت الجلسة — سجّل الدخول من جديد", () -> Api.me());
        // Not JSON and no error text: the code stands in the message.
        expect(404, "تعذّر الاتصال بالخادم (404)", () -> Api.req("GET", "/missing", null));
        // A subscriber session is refused the staff-only summary.
        Api.login("user", "ali.h", "pass1234");
        expect(403, "هذه الخدمة غير متاحة لحسابك", () -> Api.summary());
    }

    interface Call { Object run() throws Exception; }

    /**
     * Any exception that is not an ApiException propagates and fails the test as an error.
     */
    private static void expect(int code, String message, Call c) throws Exception {
        try {
            c.run();
            fail("no error");
        } catch (Api.ApiException e) {
            assertEquals(code, e.code);
            assertEquals(message, e.getMessage());
        }
    }
}
