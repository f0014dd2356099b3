/*
 * Progress display contract: show, cancel, or replace with a text toast.
 */
package com.bravatro.weibo.widget;

public interface ToastDisplay {
    void show();

    void show(String title,int type);

    void cancel();
}
