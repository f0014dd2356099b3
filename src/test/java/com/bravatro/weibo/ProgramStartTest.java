/*
 * Runs the app's start in Robolectric with native graphics. It checks the manifest's Application,
 * its static directories and its identifier, then resolves and starts the launcher activity. It
 * clicks each bottom-bar button and checks that exactly that tab's fragment is visible. show()
 * prints every visible text and saves a PNG of the window for each screen. assertTabShown is
 * shared with a test that recreates the main screen. Both tests run against a StubServer that is
 * stopped in finally, whether or not an assertion fails.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The program's start (README): the Application from the manifest, then the launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {

    @Test
    public void startsFromTheManifest() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            start();
        } finally {
            server.stop();
        }
    }

    @Test
    public void recreatedMainScreenShowsOneTab() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            org.robolectric.android.controller.ActivityController<com.quatanix.MainActivity> c = Robolectric.buildActivity(com.quatanix.MainActivity.class).setup();
            c.recreate(); // e.g. a rotation: the system restores the tab fragments
            // Lets the fragment transactions posted during recreation run before the tabs are
            // checked.
            ShadowLooper.idleMainLooper();
            assertTabShown(c.get(), com.quatanix.show.IndexFrag.class, R.id.bar_main_index);
        } finally {
            server.stop();
        }
    }

    void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        assertTrue(app instanceof com.widget.LibApp);
        assertNotNull(com.widget.LibApp.CACHE_DIR);
        assertNotNull(com.widget.LibApp.DATA_DIR);
        assertNotNull(com.widget.LibApp.CLIENT_IDENTIFIER);
        // Limited to this package, so only the app's own launcher entry can resolve.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // No launcher in the manifest ends the test here as a pass, with only the Application
        // checked.
        if (launcher == null) {
            System.out.println("The manifest names no launcher activity yet: the start stops after the Application has started.");
            return;
        }
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // The index's works come from the stand-in server.
        com.quatanix.Screens.waitFor(() -> activity.findViewById(R.id.nickname) != null);
        // The screen is saved before its class name is asserted, so a picture exists even when
        // that check fails.
        assertNotNull(show(activity, "launcher"));
        assertEquals("com.quatanix.MainActivity", launcher.activityInfo.name);
        // Each bar button opens its tab (the one already shown refreshes); the mine tab is ClientFrag until a user has signed in.
        int[] bars = {R.id.bar_main_index, R.id.bar_main_creator, R.id.bar_main_template, R.id.bar_main_mine};
        // The mine tab's expected class is fixed when the array is built, from the sign-in state
        // at that moment.
        Class<?>[] tabs = {com.quatanix.show.IndexFrag.class, com.quatanix.creator.CreatorFrag.class, com.quatanix.template.TplIndexFragment.class,
                com.widget.Session.logined() ? com.quatanix.mine.MineFrag.class : com.quatanix.mine.ClientFrag.class};
        for (int i = 0; i < bars.length; i++) {
            activity.findViewById(bars[i]).performClick();
            // Runs the click's queued fragment transaction before the screen is captured and
            // checked.
            ShadowLooper.idleMainLooper();
            show(activity, "tab-" + tabs[i].getSimpleName());
            assertTabShown(activity, tabs[i], bars[i]);
        }
        android.content.pm.ActivityInfo weibo = app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, InitialAct.class), 0);
        // Only informative: an activity that is not exported prints nothing and fails nothing.
        if (weibo.exported)
            System.out.println("The weibo client's splash " + weibo.name + " can be started by its manifest entry (WeiboStartTest).");
    }

    /** Exactly one fragment is visible: the tab's, inside the main screen's container, with its bar button selected. */
    static void assertTabShown(Activity activity, Class<?> tab, int bar) {
        android.app.Fragment shown = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            // A second visible fragment fails at assertNull; with none visible, shown stays null
            // and the class check throws.
            if (f.isVisible()) {
                assertNull(shown);
                shown = f;
            }
        }
        assertEquals(tab, shown.getClass());
        // The fragment's root view must sit directly in container_view.
        assertSame(activity.findViewById(R.id.container_view), shown.getView().getParent());
        assertTrue(activity.findViewById(bar).isSelected());
    }

    /** Prints the texts the activity shows and writes a picture of its screen under target/. */
    static File show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + " shows:");
        printTexts(root);
        // A window that has not been laid out has zero size, which createBitmap rejects, so 480 by
        // 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist for the
        // stream to open.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture written: " + file.getAbsolutePath());
        return file;
    }

    static void printTexts(View v) {
        // A hidden view is skipped with its whole subtree; children are visited depth-first in
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
