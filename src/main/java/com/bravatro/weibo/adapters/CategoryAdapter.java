/*
 * Adapter for a list of categories: each row shows the category name, and its icon is drawn by the
 * shared LoaderService. Row views are reused, with their child views cached in a holder kept in
 * the view tag.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.widget.ListBaseAdapter;

/**
 * 分类列表：每行一个分类图标和名称
 */
public class CategoryAdapter extends ListBaseAdapter<Category> {
	LayoutInflater mInflater;
	LoaderService mLoaderService = LoaderService.getService();

	public CategoryAdapter(Activity activity, ListView listView) {
		mInflater = LayoutInflater.from(activity);
		// The adapter attaches itself to the given list here, so the caller does not call setView.
		setView(listView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		// A new row inflates the layout and stores its holder in the tag. A recycled row reads the
		// holder back and skips the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.columns_list_style_item, null);
			h = new ViewHolder();
			h.title = (TextView) convertView.findViewById(R.id.title);
			h.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(h);
		} else
			h = (ViewHolder) convertView.getTag();
		Category item = getItem(position);
		h.title.setText(item.name);
		// Called for reused rows too, so a recycled icon is redrawn for the category now at this
		// position.
		mLoaderService.drawView(h.icon, item);
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
