/*
 * Renders library rows for a list. getView inflates library_item only for new rows, keeps the
 * row's child views in a ViewHolder stored as the view's tag, and fills in the title, description,
 * creator, video count and a "submission closed" notice from the Library at that position. When a
 * click listener is supplied, the attention button is wired to it. If attention is also enabled
 * and another user owns the library, the button replaces the count, shows the follow state and
 * carries the row position as its tag.
 */
package com.bravatro.weibo.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class LibraryAdapter extends ListBaseAdapter<Library> {

	/**
	 * Created when the adapter is constructed, so MyEnvironment's theme context must already be
	 * available at that point.
	 */
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
			.getThemeContext());
	/**
	 * One field shared by all getView calls; it only holds the holder of the row being bound right
	 * now, not per-row state.
	 */
	ViewHolder viewHolder;
	/**
	 * When null, the attention button is never looked up or changed, so every row just shows its
	 * count.
	 */
	View.OnClickListener listener = null;
	boolean attentionAble;

	public LibraryAdapter() {
	}

	public LibraryAdapter(View.OnClickListener _listener, boolean _ableAtt) {
		this.listener = _listener;
		this.attentionAble = _ableAtt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows reuse the holder kept in their tag, so findViewById runs only when a new
		// row is inflated.
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.library_item, null);
			viewHolder = new ViewHolder();
			viewHolder.profile = (ImageView) convertView
					.findViewById(R.id.profile);// 头像
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);// 名称
			viewHolder.statusCommit = (TextView) convertView
					.findViewById(R.id.status_commit);// 投放是否开放
			viewHolder.des = (TextView) convertView.findViewById(R.id.des);// 简介
			viewHolder.author = (TextView) convertView.findViewById(R.id.author);
			viewHolder.count = (TextView) convertView.findViewById(R.id.count);
			// btnAttention is resolved only when a listener exists, and every later use is behind
			// the same check, so it is never touched while null.
			if (listener != null) {
				viewHolder.btnAttention = (Button) convertView
						.findViewById(R.id.btn_attention);
				viewHolder.btnAttention.setOnClickListener(listener);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Library library = getItem(position);
		LoaderService.getService().drawViewLibrary(viewHolder.profile, "", library);
		viewHolder.title.setText(library.lname);
		viewHolder.des.setText(library.ldes);
		viewHolder.author.setText("创建: " + library.nickName);
		viewHolder.count.setText("视频: " + library.vCount);
		// Both branches set visibility because a recycled row keeps the previous row's state; for
		// example, a closed library's notice would otherwise linger on an open one.
		if (library.ableCommit) {
			viewHolder.statusCommit.setVisibility(View.GONE);
		} else {
			viewHolder.statusCommit.setVisibility(View.VISIBLE);
			viewHolder.statusCommit.setText("投放关闭");
		}
		if (listener != null) {
			// A library whose uid equals the cached uid is the user's own, so it shows the count
			// instead of a follow button.
			if (attentionAble && library.uid != CacheService.getUid()) {
				viewHolder.count.setVisibility(View.GONE);
				viewHolder.btnAttention.setVisibility(View.VISIBLE);
				viewHolder.btnAttention.setText(library.relation == Library.RELATION_FOLLOW ? "已关注"
						: "加关注");
				viewHolder.btnAttention
						.setBackgroundResource(library.relation == Library.RELATION_FOLLOW ? R.drawable.btn_black_selector
								: R.drawable.btn_violet_selector);
				// The shared listener reads this position tag to tell which row's button was
				// tapped.
				viewHolder.btnAttention.setTag(position);
			} else {
				viewHolder.count.setVisibility(View.VISIBLE);
				viewHolder.btnAttention.setVisibility(View.GONE);
			}
		}
		return convertView;

	}

	/**
	 * Child views of one inflated row, attached to that row through setTag.
	 */
	private class ViewHolder {
		TextView title, des, author, count;
		Button btnAttention;
		ImageView profile;
		TextView statusCommit;
	}

}
