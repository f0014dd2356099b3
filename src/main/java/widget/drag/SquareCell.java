/*
 * Marks the cell wrappers that the grid lays out, swaps and animates.
 */
package widget.drag;

import android.content.Context;

/**
 * 支持动画的子控件包装器
 */
public class SquareCell extends SquareChildWrapper {

	public SquareCell(Context context) {
		super(context);

	}

}
