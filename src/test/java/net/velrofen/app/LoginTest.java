/*
 * Tests of the login screen: the local field checks, a refused password, a successful sign-in for
 * each role, the password visibility toggle and the remembered role. They also check session
 * restore at start: a saved session opens the manager screen directly, an unreachable server
 * leaves the session in place, and a cookie the server refuses is dropped while the login form
 * stays open.
 */
package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void managerSignsIn() throws Exception {
        // The username check runs before the password check, so with both fields empty only the
        // username message shows; these messages are read with no waitFor, so they are set during
        // the click itself.
        LoginActivity a = signIn(true, "", "");
        assertEquals("اكتب اسم المستخدم", text(a, R.id.fError));
        a = signIn(true, "manager", "");
        assertEquals("اكتب كلمة المرور", text(a, R.id.fError));
        // A new effectively final variable is needed because the lambda below cannot capture a,
        // which is reassigned.
        LoginActivity wrong = signIn(true, "manager", "nope");
        waitFor(() -> wrong.findViewById(R.id.fError).getVisibility() == View.VISIBLE);
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", text(wrong, R.id.fError));
        assertFalse(Api.hasSession());
        next(signIn(true, "manager", "manager123"), ManagerActivity.class);
        assertTrue(Api.hasSession());
    }

    @Test
    public void subscriberSignsInAndRoleIsRemembered() throws Exception {
        LoginActivity a = launch();
        EditText pass = a.findViewById(R.id.fPass);
        a.findViewById(R.id.pwToggle).performClick();
        // One click switches the field to visible-password text, and a second click turns the
        // label back.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType());
        assertEquals("إخفاء", text(a, R.id.pwToggle));
        a.findViewById(R.id.pwToggle).performClick();
        assertEquals("إظهار", text(a, R.id.pwToggle));

        next(signIn(false, "ali.h", "pass1234"), SubscriberActivity.class);
        // The default is true, so the assertion passes only if false was actually stored for the
        // subscriber role.
        assertFalse(a.getSharedPreferences("dnm", Context.MODE_PRIVATE).getBoolean("managerRole", true));
    }

    @Test
    public void savedSessionResumesAndRefusedOneIsCleared() throws Exception {
        next(signIn(true, "owner", "owner123"), ManagerActivity.class);
        // With Api's statics cleared, launch alone reaches ManagerActivity, so the session came
        // from the saved preferences.
        newProcess();
        next(launch(), ManagerActivity.class);

        // A start that can't reach the server keeps the saved session for the next start.
        newProcess();
        ProxySelector old = ProxySelector.getDefault();
        // Every connection goes through this socket, which accepts and closes at once, so requests
        // fail without reaching the server; when the try closes the socket, accept throws and the
        // loop thread ends.
        try (ServerSocket dead = new ServerSocket(0)) {
            new Thread(() -> { try { while (true) dead.accept().close(); } catch (IOException e) { } }).start();
            // This affects only connections that consult the default ProxySelector; the finally
            // block restores the old one so later tests reach the server again.
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI u) {
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", dead.getLocalPort())));
                }
                @Override public void connectFailed(URI u, SocketAddress sa, IOException e) { }
            });
            LoginActivity offline = launch();
            // The login button becomes enabled once the start-up check has finished.
            waitFor(() -> offline.findViewById(R.id.btnLogin).isEnabled());
            assertTrue(Api.hasSession());
        } finally {
            ProxySelector.setDefault(old);
        }

        newProcess();
        // commit writes synchronously, so the refused cookie is stored before the next launch
        // reads it.
        launch().getSharedPreferences("dnm", Context.MODE_PRIVATE).edit().putString("cookie", "mas_session=gone").commit();
        newProcess();
        LoginActivity a = launch();
        waitFor(() -> a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(Api.hasSession());
        // After the cookie is refused, the login activity stays open instead of moving on.
        assertFalse(a.isFinishing());
    }
}
