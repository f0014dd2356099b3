/*
 * Builds one equal-width TextView tab per item inside the given LinearLayout and tracks the
 * selected index. Tab i must stay child i of the layout, because selection changes look tabs up by
 * child position and clicks read the index back from each tab's tag. Outside callers move the
 * selection silently through setTabIndex; clicks and doClicked also call the outer listener.
 */
package widget;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.R;

/**
 * 标签组：在给定的LinearLayout中平分生成标签，点击时切换选中并回调外部监听（view的tag为下标）
 */
public class TabGroupPanel implements View.OnClickListener {
	static final int[] TAB_IDS = { R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3 };

	protected LinearLayout mLayout;
	String[] mItems;
	View.OnClickListener mListener;
	int[] mIds;
	protected int mIndex;
	int mNoSelectIndex = -1;

	/**
	 * @param ids 标签的id，为null时依次用tab0..tab3
	 */
	public TabGroupPanel(LinearLayout layout, String[] items, View.OnClickListener listener, int[] ids) {
		mLayout = layout;
		mItems = items;
		mListener = listener;
		mIds = ids;
	}

	public void setInitialSelectIndex(int index) {
		mIndex = index;
	}

	/** 该下标的标签点击时只回调，不改变选中 */
	public void setNoSelectIndex(int index) {
		mNoSelectIndex = index;
	}

	public TabGroupPanel initView() {
		ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { mLayout.getResources().getColor(R.color.C3), mLayout.getResources().getColor(R.color.C1) });
		for (int i = 0; i < mItems.length; i++) {
			TextView tab = new TextView(mLayout.getContext());
			// Without explicit ids, at most four items fit TAB_IDS.
			tab.setId(mIds != null ? mIds[i] : TAB_IDS[i]);
			tab.setTag(i);
			tab.setText(mItems[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(colors);
			tab.setOnClickListener(this);
			tab.setSelected(i == mIndex);
			// Width 0 with weight 1 splits the layout width evenly among the tabs.
			mLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		return this;
	}

	public int getTabIndex() {
		return mIndex;
	}

	/** 外部切换选中的标签，不回调 */
	public void setTabIndex(int index) {
		// The no-select tab can never become selected, though its clicks still reach the listener.
		if (index == mIndex || index == mNoSelectIndex)
			return;
		mLayout.getChildAt(mIndex).setSelected(false);
		mLayout.getChildAt(index).setSelected(true);
		mIndex = index;
	}

	/** 等同点击该下标的标签 */
	public void doClicked(int index) {
		onClick(mLayout.getChildAt(index));
	}

	@Override
	public void onClick(View v) {
		setTabIndex((Integer) v.getTag());
		// Called on every click, even when the tab was already selected or is the no-select tab.
		if (mListener != null)
			mListener.onClick(v);
	}
}
