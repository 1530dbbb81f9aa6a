/*
 * Base class for the app's Robolectric tests, with helpers that drive activities the way a user
 * would. A static block starts the local server from dnmstub.StubServer once and points the app at
 * it through the dnm.base property, before any test runs. Before each test, Api's static prefs and
 * cookie are reset so Api has to load its session again. The helpers find fields and methods by
 * reflection, pump the main looper until background answers arrive, launch the login screen,
 * follow started activities and read the text the screens show.
 */
package net.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric against the stand-in server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        try {
            // A dnm.base that is already set, for instance with -D on the command line, is kept,
            // and no local server is started.
            if (System.getProperty("dnm.base") == null) {
                // Port 0 lets the JDK pick any free port, and getAddress().getPort() reads back
                // the port that was actually bound.
                int port = dnmstub.StubServer.start(0, Paths.get("stubs/server/data.json")).getAddress().getPort();
                System.setProperty("dnm.base", "http://127.0.0.1:" + port);
            }
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped and
            // the class fails to initialize.
            throw new IllegalStateException(e);
        }
    }

    /** A new app process: Api's static session is read again from this test's preferences. */
    @Before
    public void newProcess() throws Exception {
        // The target is null because both fields are static; if either name is missing, field()
        // throws NoSuchFieldException and the test errors.
        for (String f : new String[] {"prefs", "cookie"}) field(Api.class, f).set(null, null);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches the first declared method with this name and parameter count, without checking
        // argument types, and only on the target's own class; boxed results come back as objects,
        // such as a long returned as Long.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the background calls have answered and cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Each pass runs the tasks due on the main looper, checks cond, then sleeps 20 ms so
        // background threads can post their results; after 15 s fail throws an AssertionError.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The launcher's activity, started as Android starts it. */
    static LoginActivity launch() {
        // The intent comes from the manifest's launcher entry; setup() then takes the activity
        // through create, start and resume.
        Intent i = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.velrofen.app");
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /** Waits for `from` to start an activity of type c, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> c) throws InterruptedException {
        // peek does not consume the intent; getNextStartedActivity does, so a later call on the
        // same activity sees the intent that follows.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Signs in through the login form. */
    static LoginActivity signIn(boolean manager, String user, String pass) {
        LoginActivity a = launch();
        // The role is chosen before typing, and the click result is not awaited; callers use
        // waitFor or next for that.
        a.findViewById(manager ? R.id.roleManager : R.id.roleSubscriber).performClick();
        ((TextView) a.findViewById(R.id.fUser)).setText(user);
        ((TextView) a.findViewById(R.id.fPass)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** All the text that a view and its children show. */
    static String allText(View v) {
        // Buttons and EditTexts are TextViews too, so their text counts. Every text ends with a
        // newline, which lets tests match runs such as "label\nvalue\n". Views of any other kind
        // add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
