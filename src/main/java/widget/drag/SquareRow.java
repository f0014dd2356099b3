/*
 * Adds no behavior; the grid measures these children at full inner width.
 */
package widget.drag;

import android.content.Context;

class SquareRow extends SquareChildWrapper {
    public SquareRow(Context context) {
        super(context);
    }
}
