package widget.drag;

import android.graphics.Bitmap;

/**
 * 可拖放的单元格,需要给出自己的阴影图
 */
public interface Draggable {
	/**
	 * @return 阴影图片
	 */
	public Bitmap getDragShadow();

}
