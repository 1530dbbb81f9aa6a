package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void managerSignsIn() throws Exception {
        LoginActivity a = signIn(true, "", "");
        assertEquals("اكتب اسم المستخدم", text(a, R.id.fError));
        a = signIn(true, "manager", "");
        assertEquals("اكتب كلمة المرور", text(a, R.id.fError));
        LoginActivity wrong = signIn(true, "manager", "nope");
        waitFor(() -> wrong.findViewById(R.id.fError).getVisibility() == View.VISIBLE);
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", text(wrong, R.id.fError));
        assertTrue(Api.hasSession() == false);
        next(signIn(true, "manager", "manager123"), ManagerActivity.class);
        assertTrue(Api.hasSession());
    }
}
