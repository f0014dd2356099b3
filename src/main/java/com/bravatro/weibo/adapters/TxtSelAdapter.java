/*
 * Adapter for a list of plain strings, such as topic and @ candidates, where each row is a padded
 * TextView built in code. Every row has the same id, txt_sel_common, and the same click listener,
 * so the listener tells rows apart by the text of the view it receives.
 */
package com.bravatro.weibo.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;

/**
 * 文字选择列表（话题、@对象）：每行一个文字，点击交给监听，view的id为txt_sel_common
 */
public class TxtSelAdapter extends ListBaseAdapter<String> {
	Context mContext;
	View.OnClickListener mClickListener;

	public TxtSelAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The listener is attached only when a row is built, so it must be set before the list first
	 * asks for views; rows already built keep the old listener.
	 */
	public void setClickListener(View.OnClickListener l) {
		mClickListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is already a fully set-up TextView, so only its text changes.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			tv.setId(R.id.txt_sel_common);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(MyEnvironment.PxDip10, MyEnvironment.PxDip10, MyEnvironment.PxDip10, MyEnvironment.PxDip10);
			tv.setBackgroundResource(R.drawable.list_item_selector);
			tv.setOnClickListener(mClickListener);
		}
		tv.setText(getItem(position));
		return tv;
	}
}
