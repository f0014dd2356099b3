/*
 * Callback interface reporting a changed position as an int time.
 */
package com.widget.video;

public interface OnPosChangeListener{
    void onPosChange(int time);
}
