/*
 * Callback interface with a single no-argument completion notification.
 */
package com.widget.video;

public interface OnCompleteListener {
    void onComplete();
}
