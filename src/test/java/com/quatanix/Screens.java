package com.quatanix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the screen tests (the weibo client's through WeiboTestBase): open from the manifest, lay out and draw, wait, find a dialog, pick a menu item. */
public class Screens {
    public static <T extends Activity> T open(Class<T> c, Intent extras) {
        Intent it = (extras == null ? new Intent() : extras).setClassName("com.bravatro.weibo", c.getName());
        T act = Robolectric.buildActivity(c, it).setup().get();
        draw(act);
        return act;
    }

    public static void draw(Activity act) {
        ShadowLooper.idleMainLooper();
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** Drags an ImageCroper's top-left corner 40 px inward with a finger of pointer id 1 (how the croper sees a second finger when the first rests outside it); true when the box followed. */
    public static boolean dragCorner(View croper) throws Exception {
        java.lang.reflect.Field f = croper.getClass().getDeclaredField("mCropRect");
        f.setAccessible(true);
        android.graphics.Rect box = (android.graphics.Rect) f.get(croper), before = new android.graphics.Rect(box);
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 45 }, { MotionEvent.ACTION_UP, 45 } }) {
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.id = 1;
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = before.left + e[1];
            c.y = before.top + e[1];
            croper.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 1, new MotionEvent.PointerProperties[] { p }, new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        return box.left > before.left && box.top > before.top;
    }

    /** The row at an adapter position, scrolled into view. */
    public static View row(Activity act, RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        // drawn again while an answer that came in during the draw leaves the list's update pending
        waitFor(() -> { draw(act); return list.findViewHolderForAdapterPosition(pos) != null; });
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Runs the main looper until the condition holds (the programs' tasks run on background threads). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the progress dialogs that background work closes from its own thread (AlertDlgProgress) have closed, so none closes into the next test. */
    public static void progressClosed() {
        waitFor(() -> dialogWith(d -> d.findViewById(R.id.progress_des) != null) == null);
    }

    /** Picks a row of the list dialog shown last. */
    public static void clickMenu(int pos) {
        ListView list = find(dialogWith(d -> find(d.getWindow().getDecorView(), ListView.class) != null).getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last that matches and still shows (background work may pop up its own over it). */
    public static Dialog dialogWith(Predicate<Dialog> p) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && p.test(shown.get(i))) return shown.get(i);
        return null;
    }

    public static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }
}
