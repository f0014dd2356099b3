/*
 * Cell type that takes all its drag and move-animation behaviour from SquareChildWrapper.
 */
package com.bravatro.weibo.square.drag;

import android.content.Context;

class SquareCell extends SquareChildWrapper {

    // 构造方法
    public SquareCell(Context context) {
        super(context);
    }
}
