/*
 * Contract shared by popup and dialog busy indicators: show, message, cancel.
 */
package com.widget;

public interface ToastDisplay {
    public abstract void show();

    public abstract void show(String hint, int duration);

    public abstract void cancel();
}
