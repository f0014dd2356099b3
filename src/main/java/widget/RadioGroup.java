/*
 * Keeps at most one view of an array selected by acting as every view's click listener. Clicking a
 * different view moves the selection and reports the change. Clicking the selected view reports a
 * repeat click instead.
 */
package widget;

import android.view.View;

/**
 * 单选组：一组view中只有一个处于选中状态；点击未选中的项切换选中并回调，点击已选中的项回调再次点击
 */
public class RadioGroup implements View.OnClickListener {
	public interface RadioSelectChangeListener {
		void onSelectChange(int select);
	}

	public interface RadioDBClickListener {
		void onDBClick(int select);
	}

	protected View[] mViews;
	protected int mSelect = -1;
	RadioSelectChangeListener mSelectChangeListener;
	RadioDBClickListener mDBClickListener;

	/**
	 * Only subclasses create groups. The initial selection fires no listener, because none can be
	 * set yet.
	 */
	protected RadioGroup(View[] views, int select) {
		mViews = views;
		for (View v : views)
			v.setOnClickListener(this);
		setSelect(select);
	}

	public void setSelectChangeListener(RadioSelectChangeListener l) {
		mSelectChangeListener = l;
	}

	public void setDBClickListener(RadioDBClickListener l) {
		mDBClickListener = l;
	}

	public int getSelected() {
		return mSelect;
	}

	/** 设置选中项，不回调 */
	public void setSelect(int select) {
		// An index outside 0..length-1, such as -1, clears every view.
		for (int i = 0; i < mViews.length; i++)
			mViews[i].setSelected(i == select);
		mSelect = select;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < mViews.length; i++) {
			// Matches by identity; clicks from views that are not in the array are ignored.
			if (mViews[i] != v)
				continue;
			if (i == mSelect) {
				if (mDBClickListener != null)
					mDBClickListener.onDBClick(i);
			} else {
				setSelect(i);
				if (mSelectChangeListener != null)
					mSelectChangeListener.onSelectChange(i);
			}
			return;
		}
	}
}
