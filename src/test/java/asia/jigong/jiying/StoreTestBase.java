/*
 * Shared set-up for the Robolectric tests: clears the app's process-wide state between tests (a
 * Robolectric run keeps static fields), starts MainActivity the way Android does, and waits for
 * the catalog server stand-in's answers on the main looper.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.UpdateCenter;

/** A tall screen, so that every list row is laid out and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public abstract class StoreTestBase {

    @Before
    public void resetStatics() throws Exception {
        setStatic(AppRepo.class, "instance", null);
        setStatic(StateStore.class, "instance", null);
        setStatic(UpdateCenter.class, "pendingApk", null);
        setStatic(MainActivity.class, "lastTab", MainActivity.TAB_HOME);
        setStatic(MainActivity.class, "selfPromptedThisLaunch", false);
        setStatic(MainActivity.class, "autoCheckedThisLaunch", false);
        // AppCompat keeps the night mode and every activity of earlier tests in statics.
        setStatic(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until cond holds (background threads answer through it). */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity, waits for the catalog and returns the activity then on screen. */
    static MainActivity startLoaded() {
        return startLoadedController().get();
    }

    static ActivityController<MainActivity> startLoadedController() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppRepo.get(c.get()).isRemoteLoaded());
        return c;
    }

    static View screen(android.app.Activity a) { return a.getWindow().getDecorView(); }

    static ActivityController<AppDetailActivity> detail(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra(AppDetailActivity.EXTRA_ID, id);
        return Robolectric.buildActivity(AppDetailActivity.class, i).setup();
    }

    /** Asserts that the last activity a started is the detail of this app. */
    static void assertOpenedDetail(android.app.Activity a, String id) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra(AppDetailActivity.EXTRA_ID));
    }

    /** The texts of the shown TextViews under v, RecyclerView rows included. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Taps the shown view with this text that takes clicks, else its nearest ancestor that does. */
    static void click(View root, String text) {
        List<View> hits = new ArrayList<>();
        all(root, text, hits);
        View target = null;
        for (View v : hits) if (target == null && v.hasOnClickListeners()) target = v;
        for (View v : hits) {
            while (target == null && v.getParent() instanceof View) {
                v = (View) v.getParent();
                if (v.hasOnClickListeners()) target = v;
            }
        }
        if (target == null) throw new AssertionError("no tap on: " + text + " in " + texts(root));
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a package on the device at this version, as if installed earlier. */
    static void installAs(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** How many installs the app has handed to Android's installer and are still open. */
    static int handedOver() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                .getAllSessions().size();
    }

    /**
     * Plays Android's installer for the handed-over sessions: installs the downloaded APKs as they
     * are and sends the package broadcast.
     */
    static void systemInstallsHandedOver() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        for (PackageInstaller.SessionInfo s : pm.getPackageInstaller().getAllSessions()) {
            pm.getPackageInstaller().abandonSession(s.getSessionId());
        }
        for (File apk : new File(ctx.getFilesDir(), "apks").listFiles()) {
            PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
            shadowOf(pm).installPackage(info);
            apk.delete();
            ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of this type under v, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        if (!v.isShown()) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = first(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first shown view under v showing exactly this text, or null. */
    static View find(View v, String text) {
        List<View> hits = new ArrayList<>();
        all(v, text, hits);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private static void all(View v, String text, List<View> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), text, out);
        }
    }
}
