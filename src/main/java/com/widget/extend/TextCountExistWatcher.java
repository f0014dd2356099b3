package com.widget.extend;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Tells when an edit box goes from empty to having text, and back; the box starts empty.
 */
public abstract class TextCountExistWatcher implements TextWatcher {
    private boolean exist;

    public abstract void onExistChanged(boolean exist);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean now = s.length() > 0;
        if (now != exist) {
            exist = now;
            onExistChanged(now);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
