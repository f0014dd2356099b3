package widget.drag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 布局根容器,负责管理单元和固定行之间的拖动变换
 */
public abstract class AbstractSquareInteral extends ViewGroup {
	
	/**
	 * 设置控件之间的间隔
	 * @param gap 单位:像素
	 */
	public abstract void setGap(int gap);
	
	/**
	 * 设置列数
	 * @param column
	 */
	public abstract void setColumn(int column);
	
	/**
	 * 设置单元格宽高比
	 * @param cellX 单元格宽度设置值
	 * @param cellY 单元格高度设置值
	 */
	public abstract void setCellAspectRatio(int cellX, int cellY);

	/**
	 * 获取单元格数量
	 */
	public abstract int getCellCount();

	/**
	 * 获取单元格的序号
	 * 
	 * @param cell
	 */
	public abstract int getCellIndex(SquareCell cell);

	/**
	 * 获取单元格
	 * @param index
	 * @return 单元格
	 */
	public abstract SquareCell getCellAt(int index);

	/**
	 * 设置获取焦点的控件
	 */
	protected abstract void setFocusView(SquareChildWrapper view);
	
	/**
	 * 获取当前获取焦点的控件
	 */
	protected abstract SquareChildWrapper getFocusView();

	/**
	 * 在单元格序号处添加单元格
	 * 
	 * @param index
	 * @param newCell
	 */
	public abstract void addCell(int index, SquareCell newCell);

	/**
	 * 在队尾添加单元格
	 */
	public abstract void addCell(SquareCell newCell);

	/**
	 * 移除指定的单元格
	 */
	public abstract void removeCell(SquareCell cell);

	/**
	 * 移除指定单元格
	 * 
	 * @param index
	 */
	public abstract void removeCellAt(int index);

	/**
	 * 移除所有单元格
	 */
	public abstract void clearCell();

	/**
	 * 获取某坐标处的子view
	 *
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @return 子View,没有时为null
	 */
	abstract View getPointToChildIndex(int x, int y);

	/**
	 * 获取所有单元格中的实际视图
	 */
	public abstract View[] getAllViewUnit();

	/**
	 * Called by a wrapper on long click, and only when the wrapper's content implements Draggable.
	 */
	public abstract void startDrag(SquareChildWrapper draggedView);
	
	/**
	 * 显示替换的目标
	 */
	public abstract void onDragStart(Draggable draggedView);
	
	/**
	 * 隐藏替换的目标
	 */
	public abstract void onDragStop();

	/**
	 * 拖动的时候检测当前经过的控件
	 * 
	 * @param x
	 *            当前x坐标
	 * @param y
	 *            当前y坐标
	 */
	public abstract void onDrag(int x, int y);

	/**
	 * Wrapper children cast their parent to this type on touch and long click, so every
	 * SquareChildWrapper must be a direct child of a subclass.
	 */
	public AbstractSquareInteral(Context context) {
		super(context);
	}

}
