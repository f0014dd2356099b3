/*
 * Shows the user's badges as a grid of text labels, each with an icon above it. loadControls
 * builds four fixed badges from local names and drawable resources and hands them to the adapter,
 * whose getView turns each badge into a TextView; the back button closes the screen.
 */
package com.bravatro.weibo.mall;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MedalActivity extends Activity implements View.OnClickListener {

	GridAdapter mAdapter;
	VMallService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.medal_activity, BaseFrameUser.BAR_VISIBLE_BACK, "我的勋章");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		GridView gridView = (GridView) findViewById(R.id.grid);
		mAdapter = new GridAdapter();
		service = new VMallService();
		List<Badge> mList = new ArrayList<Badge>();
		String[] name = { "超级宝贝", "倾国倾城", "玉树临风", "我是记者" };
		int[] icon = { R.drawable.sync_163, R.drawable.sync_sina, R.drawable.sync_kaixin, R.drawable.sync_qq };
		// The loop bound matches the length of both name and icon, and each icon's resource id is
		// kept as a decimal string in smallIcon.
		for (int i = 0; i < 4; i++) {
			Badge item = new Badge();
			item.name = name[i];
			item.smallIcon = String.valueOf(icon[i]);
			mList.add(item);
		}

		mAdapter.setListItems(mList);
		gridView.setAdapter(mAdapter);
	}

	private class GridAdapter extends ListBaseAdapter<Badge> {

		public GridAdapter() {
			// 黑白滤镜
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0f);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item = null;
			// A recycled view is cast to TextView, since this adapter only ever creates TextViews.
			if (convertView == null) {
				item = new TextView(MedalActivity.this);
				convertView = item;
			} else {
				item = (TextView) convertView;
			}
			Badge badge = getItem(position);
			item.setText(badge.name);
			// smallIcon is parsed back to the resource id, so it must hold an integer string; the
			// drawable is placed above the label.
			item.setCompoundDrawablesWithIntrinsicBounds(
					null,
					MedalActivity.this.getResources().getDrawable(Integer.parseInt(badge.smallIcon)),
					null, null);
			return convertView;
		}

	}

}
