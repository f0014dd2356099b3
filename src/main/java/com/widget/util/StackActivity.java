package com.widget.util;

import android.app.Activity;

import java.util.LinkedList;

/**
 * Keeps at most max instances of one screen open: adding one more finishes the oldest.
 * pop (from onDestroy) forgets the newest instance that is finishing or destroyed.
 */
public class StackActivity {
    private final int max;
    private final LinkedList<Activity> stack = new LinkedList<>();

    public StackActivity(int max) {
        this.max = max;
    }

    public void add(Activity activity) {
        stack.addLast(activity);
        if (stack.size() > max) stack.removeFirst().finish();
    }

    public void pop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i);
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                return;
            }
        }
    }
}
