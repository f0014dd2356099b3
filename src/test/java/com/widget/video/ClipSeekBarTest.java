/*
 * Drives a real ClipSeekBar through its public calls and dispatched touches. One test sets bounds
 * before the duration and checks that they apply once the duration is known. One drags both
 * handles on a 1000 px strip and checks the bounds and the listener calls. One sets the video path
 * twice before any layout. A shared list records each listener callback as L<start>, R<end> or
 * stop.
 */
package com.widget.video;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The clip range strip of the segment and background-music screens: ms <-> px and the handle drags. */
@RunWith(RobolectricTestRunner.class)
public class ClipSeekBarTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    final List<String> heard = new ArrayList<>();

    ClipSeekBar bar() {
        ClipSeekBar b = new ClipSeekBar(RuntimeEnvironment.getApplication(), null);
        b.layout(0, 0, 1000, 100); // handles 12 px wide at density 1
        b.reset();
        b.setScopeChangeListener(new ClipSeekBar.OnScopeChangeListener() {
            public void onChangeRegion(int start, int end, boolean left) { heard.add(left ? "L" + start : "R" + end); }
            public void onStop() { heard.add("stop"); }
        });
        return b;
    }

    static void touch(ClipSeekBar b, int action, float x) {
        // Down time and event time are both 0, and y 50 sits mid-height in the 100 px strip.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 50, 0);
        b.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void boundsSetBeforeTheDurationApplyOnceItIsKnownEvenForAnHourOfMusic() {
        ClipSeekBar b = bar();
        b.setLeftBound(900000);
        b.setRightBound(2700000);
        b.setDuration(3600000);
        assertEquals(900000, b.getLeftBound());
        assertEquals(2700000, b.getRightBound());
        // 3600000 ms is shown as 60:00, so minutes are not carried into hours.
        assertEquals("60:00", b.timeTxtRight);
        // A right bound of 0 falls back to the whole duration.
        b.setRightBound(0);
        assertEquals(3600000, b.getRightBound());
    }

    @Test
    public void draggingMovesTheNearerHandleWithinTheStripAndReportsPast200ms() {
        ClipSeekBar b = bar();
        b.setDuration(60000);
        b.setLeftBound(15000);  // left handle 250..262 px
        b.setRightBound(45000); // right handle 738..750 px
        // 400 is 138 px from the left handle's right edge and 338 px from the right handle's left
        // edge.
        touch(b, MotionEvent.ACTION_DOWN, 400); // nearer the left handle
        touch(b, MotionEvent.ACTION_MOVE, 500);
        touch(b, MotionEvent.ACTION_MOVE, 502); // 120 ms more: the label follows, the listener waits
        assertEquals("00:29", b.timeTxtLeft);
        touch(b, MotionEvent.ACTION_UP, 502);
        // The figures match 60 ms per px, with the left bound at the finger minus the 12 px
        // handle: (502 - 12) × 60 = 29400, and the earlier report (500 - 12) × 60 = 29280.
        assertEquals(29400, b.getLeftBound());
        touch(b, MotionEvent.ACTION_DOWN, 900); // right of the right handle
        touch(b, MotionEvent.ACTION_MOVE, 100); // stops at the left handle
        // The right handle stops with its left edge on the left handle's right edge at 502 px, so
        // its right edge is at 514 px, and 514 × 60 = 30840.
        assertEquals(30840, b.getRightBound());
        touch(b, MotionEvent.ACTION_MOVE, 5000); // stops at the strip's end
        touch(b, MotionEvent.ACTION_UP, 5000);
        assertEquals(60000, b.getRightBound());
        // The 502 px move is reported only on release, just before stop. Both right-handle moves
        // are reported as they happen, so that release adds only stop.
        assertEquals(List.of("L29280", "L29400", "stop", "R30840", "R60000", "stop"), heard);
    }

    @Test
    public void anotherSegmentChosenBeforeTheStripIsDrawnIsKept() throws Exception {
        // The paths name real files on disk.
        File first = File.createTempFile("seg", ".mp4"), second = File.createTempFile("seg", ".mp4");
        ClipSeekBar b = new ClipSeekBar(RuntimeEnvironment.getApplication(), null);
        b.setVideoPath(first.getPath());
        b.setVideoPath(second.getPath());
        assertEquals(second.getPath(), b.videoPath);
    }
}
