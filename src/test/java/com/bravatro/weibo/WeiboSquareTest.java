/*
 * Tests the square screens through their views: tiles found by the SquareItem tag on each
 * ImageSwitcher, and the editor opened by long-pressing a tile, its rows and boxes moved by
 * synthetic touches. It also covers the drag grid's cell swap and its relayout animation, and the
 * column list and picker, which reports choices to a Handler held in CacheService. drag builds one
 * MotionEvent at the current uptime and dispatches it directly, so each call is a single event
 * with no history. Positions taken from layout are read only after the main looper has idled.
 */
package com.bravatro.weibo;

import static com.bravatro.weibo.WeiboLibraryTest.clickRow;
import static com.bravatro.weibo.WeiboLibraryTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageSwitcher;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.square.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The square's own screens: its tiles, its editor with rows reordered by drag, the drag grid, the column list and the picker. */
public class WeiboSquareTest extends WeiboTestBase {

    /**
     * Returns the first child tagged with a SquareItem of that title, or null while the tiles are
     * not there yet, which lets waitFor poll it.
     */
    static ImageSwitcher tile(Activity a, String title) {
        ViewGroup tiles = a.findViewById(R.id.layout_square);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (tiles.getChildAt(i).getTag() instanceof SquareItem && title.equals(((SquareItem) tiles.getChildAt(i).getTag()).title))
                return (ImageSwitcher) tiles.getChildAt(i);
        return null;
    }

    static void drag(View v, int action, int x, int y) {
        // Down time and event time are the same instant, with metaState 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void showsTheSquareTilesAndOpensThem() {
        login("xiaoming@videoapp.example");
        SquareAct a = start(SquareAct.class);
        waitFor(() -> tile(a, "萌宠集合") != null);
        tile(a, "搞笑").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PublicVideosAct.class.getName(), next.getComponent().getClassName());
        // A category tile passes VideoType 0 and its title; a library tile passes LibraryName and
        // a positive LibraryID instead.
        assertEquals(0, next.getIntExtra("VideoType", -1));
        assertEquals("搞笑", next.getStringExtra("Title"));
        tile(a, "萌宠集合").performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("萌宠集合", next.getStringExtra("LibraryName"));
        assertTrue(next.getLongExtra("LibraryID", 0) > 0);
    }

    @Test
    public void reordersRowsByDragInTheEditor() {
        login("xiaoming@videoapp.example");
        SquareAct a = start(SquareAct.class);
        waitFor(() -> tile(a, "搞笑") != null);
        tile(a, "搞笑").performLongClick();
        // Idling lets the long press open the editor and lay it out before its views are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SquareScrollView editor = a.findViewById(R.id.squareEditScrollView);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // The editor's first child is the Square, whose rows are indexed from 0.
        Square square = (Square) editor.getChildAt(0);
        int rows = square.getRowCount();
        SquareRow first = square.getRowAt(0), second = square.getRowAt(1);
        // Long-pressing a box of row 0 picks that row up for dragging.
        first.getSquareBoxesAt(0).performLongClick();
        // The y lies one pixel past the middle of the gap below row 1; with bottom 200 and gap 10
        // it is 206, which is enough for the two rows to trade places.
        drag(square, MotionEvent.ACTION_MOVE, 10, second.getBottom() + square.getGap() / 2 + 1);
        drag(square, MotionEvent.ACTION_UP, 10, second.getBottom());
        assertSame(second, square.getRowAt(0));
        // The row objects themselves move, so the same views are found at swapped indexes.
        assertSame(first, square.getRowAt(1));
        ((ViewGroup) first.getSquareBoxesAt(1)).getChildAt(1).performClick();
        // Clicking child 1 of box 1, just above, replaces that box with a BlankSquareBox.
        assertTrue(first.getSquareBoxesAt(1) instanceof BlankSquareBox);
        ((ViewGroup) first.getSquareBoxesAt(2)).getChildAt(2).performClick();
        // Child 2 of box 2 opens the picker instead.
        assertEquals(SquareSelectAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The add button opens a dialog of row types; the click below it picks from its first
        // group.
        a.findViewById(R.id.bar_square_line_add).performClick();
        ViewGroup types = (ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((ViewGroup) ((ViewGroup) types.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(rows + 1, square.getRowCount());
        // The added row is appended at index rows and starts blank.
        assertTrue(square.getRowAt(rows).isRowBlank());
    }

    @Test
    public void dragSwapsCellsOfTheSquareGrid() {
        // A plain Activity hosts the grid, so no app screen is involved.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        com.bravatro.weibo.square.drag.SquareView grid = new com.bravatro.weibo.square.drag.SquareView(a);
        // Two columns of square cells make a 2x2 grid of 4 cells: index 0 top left, 3 bottom
        // right.
        grid.setColumn(2);
        grid.setCellAspectRatio(1, 1);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            cells.add(new SquareFrg.DragableAbsLayout(a));
            // Each cell is wrapped in a box view, so the parent is what gets long-pressed and
            // measured.
            grid.addCell(i, cells.get(i));
        }
        a.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((View) cells.get(0).getParent()).performLongClick();
        View over = (View) cells.get(3).getParent();
        // Moves to the center of cell 3's box.
        drag(grid, MotionEvent.ACTION_MOVE, (over.getLeft() + over.getRight()) / 2, (over.getTop() + over.getBottom()) / 2);
        drag(grid, MotionEvent.ACTION_UP, 0, 0);
        // Although the up event is at 0,0, cells 0 and 3 end swapped, so the target comes from the
        // last move; cell 1 stays where it was.
        assertSame(cells.get(3), grid.getCellAt(0));
        assertSame(cells.get(0), grid.getCellAt(3));
        assertSame(cells.get(1), grid.getCellAt(1));

        // With one column the box moves to a larger cell; it starts where and as large as it was.
        View box = (View) cells.get(1).getParent();
        // The box's bounds before the relayout.
        Rect from = new Rect(box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
        grid.setColumn(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With one column the box gets a larger cell, so its width changes.
        assertNotEquals(from.width(), box.getWidth());
        List<Animation> played = shadowOf(box).getAnimations();
        Animation anim = played.get(played.size() - 1);
        // The animation needs initialize with the box's and the grid's sizes before
        // getTransformation can be used.
        anim.initialize(box.getWidth(), box.getHeight(), grid.getWidth(), grid.getHeight());
        Transformation t = new Transformation();
        // Asking at its start time gives the state the animation begins from.
        anim.getTransformation(anim.getStartTime(), t);
        float[] corners = { 0, 0, box.getWidth(), box.getHeight() };
        t.getMatrix().mapPoints(corners);
        int dx = from.left - box.getLeft(), dy = from.top - box.getTop();
        // The start matrix must map the box's new corners onto its old bounds, relative to its new
        // position; a box that was 200 wide at (200,0) and now sits at (0,400) yields 200, -400,
        // 400, -200, within half a pixel.
        assertArrayEquals(new float[] { dx, dy, dx + from.width(), dy + from.height() }, corners, 0.5f);
    }

    @Test
    public void listsTheColumnsAndPicksSome() {
        login("xiaoming@videoapp.example");
        ColumnsListAct a = start(ColumnsListAct.class);
        // The first column in the list is the "搞笑" category.
        assertEquals("搞笑", ((SquareItem) rows(a, 4).getItem(0)).title);
        clickRow(a, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PublicVideosAct.class.getName(), next.getComponent().getClassName());
        assertEquals("搞笑", next.getStringExtra("Title"));

        List<Object> picked = new ArrayList<>();
        // The picker reports through a Handler held in the cache under "Handler"; message 1002
        // carries a Set of the picked items.
        CacheService.set("Handler", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) { if (m.what == 1002) picked.addAll((Set<?>) m.obj); }
        });
        SquareSelectAct b = start(SquareSelectAct.class);
        rows(b, 4);
        // Row 1 of the first tab is picked; after switching to tab1, row 0 there is picked too,
        // and both are kept across the switch.
        clickRow(b, 1);
        click(b, R.id.tab1);
        assertEquals("萌宠集合", ((Library) rows(b, 1).getItem(0)).lname);
        clickRow(b, 0);
        click(b, R.id.submit);
        assertTrue(b.isFinishing());
        // Submit sends exactly the two picks: the "游戏" column and the "萌宠集合" library.
        assertEquals(2, picked.size());
        assertTrue(picked.stream().anyMatch(o -> o instanceof SquareItem && "游戏".equals(((SquareItem) o).title)));
        assertTrue(picked.stream().anyMatch(o -> o instanceof Library && "萌宠集合".equals(((Library) o).lname)));
    }
}
