/*
 * Drives the pull-to-refresh wrapper around the drafts list with made-up touch drags. open()
 * deletes the saved drafts, saves n new ones, opens DraftsActivity and waits until all n show. It
 * then swaps the refresh listener for one that records the view that fired and forwards it to the
 * activity's own click handler, so reloading still happens. Drag lengths are built from the touch
 * slop and the header height, so they scale with the device configuration.
 */
package com.widget.pullrefresh;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.quatanix.Screens;
import com.quatanix.creator.DraftsActivity;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.widget.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
    /**
     * Set by open and shared by drag, settle and the tests.
     */
    DraftsActivity act;
    RecyclerView list;
    PullToRefreshRecyclerView ptr;
    final List<View> fired = new ArrayList<>();
    int slop, head;

    /**
     * Adding n to the created id keeps each draft's id distinct; saveDraft must succeed.
     */
    static Draft save(int n) {
        Fodder f = new Fodder();
        f.id = n;
        f.video_url = "http://service.app.example:8080/down/servlet/clip/" + n + ".mp4";
        Draft d = Draft.createDraft(new Fodder[]{f});
        d.id += n;
        d.title = "稿" + n;
        assertTrue(Draft.saveDraft(d));
        return d;
    }

    void open(int drafts) throws Exception {
        List<Draft> old = Draft.loadDrafts(0);
        // loadDrafts may return null, so the delete loop is guarded.
        if (old != null) for (Draft d : old) Draft.delDraft(d);
        for (int i = 1; i <= drafts; i++) save(i);
        act = Screens.open(DraftsActivity.class, null);
        list = act.findViewById(com.quatanix.R.id.recycle_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == drafts);
        Screens.draw(act);
        // The RecyclerView sits two levels inside the PullToRefreshRecyclerView.
        ptr = (PullToRefreshRecyclerView) list.getParent().getParent();
        ptr.setOnRefreshListener(v -> { fired.add(v); act.onClick(v); });
        slop = ViewConfiguration.get(act).getScaledTouchSlop();
        // The header only has a height once drawn, which is why draw runs first; a zero height
        // would make every drag too short.
        head = ptr.findViewById(R.id.refresh_pull_head).getHeight();
        assertTrue(head > 0);
    }

    /**
     * One down, ten evenly spaced moves 10 ms apart, and an up at 120 ms, all at x = 200; for
     * example, a drag from 250 to 350 moves in steps of 10.
     */
    void drag(float from, float to) {
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, from, 0));
        for (int i = 1; i <= 10; i++)
            act.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200, from + (to - from) * i / 10, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, to, 0));
    }

    /**
     * Runs one second of main-looper time so the scroll-back animation ends, then redraws.
     */
    void settle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Screens.draw(act);
    }

    @Test
    public void pullDownPastHeaderRefreshesWithHeaderAndCompletionResets() throws Exception {
        open(8);
        // The ninth draft only shows after a refresh; a pull of slop plus one header height is too
        // short, so nothing fires and the list springs back still holding 8.
        save(9);
        drag(250, 250 + slop + head);
        settle();
        assertTrue(fired.isEmpty());
        assertEquals(0, ptr.getScrollY());
        assertEquals(8, list.getAdapter().getItemCount());

        // Pulling slop plus three header heights plus 20 fires once with the header view, and the
        // reload then shows 9.
        drag(250, 250 + slop + 3 * head + 20);
        assertEquals(1, fired.size());
        assertEquals(R.id.refresh_pull_head, fired.get(0).getId());
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 9);
        assertEquals(9, list.getAdapter().getItemCount());
        settle();
        assertEquals(0, ptr.getScrollY());
        // Once the header has reset, a second long pull fires again.
        drag(250, 250 + slop + 3 * head + 20);
        assertEquals(2, fired.size());
    }

    @Test
    public void pullUpAtEndLoadsMoreWithFooterOnlyWhileMoreData() throws Exception {
        open(8);
        Draft.delDraft(Draft.loadDrafts(1).get(0));
        // Pulling up from the end fires once with the footer view, after which the list holds 7.
        drag(600, 600 - slop - 3 * head - 20);
        assertEquals(1, fired.size());
        assertEquals(R.id.refresh_pull_foot, fired.get(0).getId());
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 7);
        settle();
        assertEquals(0, ptr.getScrollY());
        // A second pull up does not fire, and the wrapper still scrolls back to 0.
        drag(600, 600 - slop - 3 * head - 20);
        settle();
        assertEquals(1, fired.size());
        assertEquals(0, ptr.getScrollY());
    }
}
