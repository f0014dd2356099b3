/*
 * Shows two check-style settings for task indicators, each loaded from Prefers under its key with
 * a default of 1. Taps on rows that are not of the click style go to the shared ItemCickListener
 * along with the row's ParamObject.
 */
package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;

import java.util.ArrayList;
import java.util.List;

public class TaskIndiSetAct extends ListActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view, BaseFrameUser.BAR_VISIBLE_BACK, "任务提示设置");
		findViewById(R.id.back).setOnClickListener(this);
		fillList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// This list has no header, so position is already the adapter index.
		ParamObject po = mAdapter.getItem(position);
		if(po.style!=ParamObject.STYLE_CLICK)
			mItemCickListener.onClick(po, v, this);
	}

	private void fillList() {
		mAdapter = new SetAdapter(this);
		List<ParamObject> newList = new ArrayList<ParamObject>(10);
		// Each value is read from Prefers under the item's key and defaults to 1 when nothing is
		// stored.
		ParamObject po = new ParamObject("更多位置数值提示", ParamObject.STYLE_CHECK, null, "102TM");
		po.value = prefers.getValue(po.key, 1);
		newList.add(po);
		
		po = new ParamObject("任务中心数值提示", ParamObject.STYLE_CHECK, null, "103TC");
		po.value = prefers.getValue(po.key, 1);
		newList.add(po);
		
		mAdapter.setListItems(newList);
		setListAdapter(mAdapter);
	}
	
	final int FLAG_CACHE_CLEAR = 1;
	/**
	 * Field initializers run before onCreate, so prefers and mItemCickListener exist by the time
	 * fillList and taps use them.
	 */
	Prefers prefers = Prefers.getPrefers();
	SetAdapter mAdapter;
	ItemCickListener mItemCickListener = new ItemCickListener();
}
