/*
 * Marks a wrapper as a fixed full-width row rather than a cell.
 */
package com.bravatro.weibo.square.drag;

import android.content.Context;

class SquareRow extends SquareChildWrapper {

    public SquareRow(Context context) {
        super(context);
    }

}
