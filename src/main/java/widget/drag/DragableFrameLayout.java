/*
 * A FrameLayout cell whose drag shadow is a bitmap snapshot of its own current drawing.
 */
package widget.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * 可拖动的FrameLayout格子，拖动阴影为自身的截图
 */
public class DragableFrameLayout extends FrameLayout implements Draggable {

	public DragableFrameLayout(Context context) {
		super(context);
	}

	@Override
	public Bitmap getDragShadow() {
		// Needs a laid-out view: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
