/*
 * Binds Comment items to comment_user_item rows showing the author's avatar, nickname, timestamp
 * and formatted comment text. Each row also has a line quoting the video or earlier comment being
 * answered, drawn over an arrow-shaped background. Avatar clicks go to the listener given to the
 * constructor, which reads the row position from the avatar's tag.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.widget.ListBaseAdapter;

import widget.ArrowBgDrawable;

public class CommentUserAdapter extends ListBaseAdapter<Comment> {
	View.OnClickListener mClickListener;
	LayoutInflater mInflater;
	/**
	 * Stroke and fill colours for the quote background, read once when the adapter is built.
	 */
	int colorStroke = MyEnvironment.getColor(R.color.B2);
	int colorFill = MyEnvironment.getColor(R.color.B4);

	public CommentUserAdapter(View.OnClickListener click, Activity act) {
		mClickListener = click;
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_user_item, null);
			holder.profile = (ImageView) convertView.findViewById(R.id.profile);
			// Attached only on inflate; recycled rows keep the listener.
			holder.profile.setOnClickListener(mClickListener);
			holder.nickName = (TextView) convertView.findViewById(R.id.nick);
			holder.timeAt = (TextView) convertView.findViewById(R.id.time_at);
			holder.des = (TextView) convertView.findViewById(R.id.des);
			holder.srcDes = (TextView) convertView.findViewById(R.id.src_des);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Set on every bind, not only on inflate, so a recycled row reports its current position.
		holder.profile.setTag(Integer.valueOf(position));
		Comment item = getItem(position);
		holder.nickName.setText(item.nickName);
		holder.timeAt.setText(Helper.getTimeDesPoint(item.timeAt));
		TextFormater.formatOutput(holder.des, item.txt, false);
		if (item.srcTxt == null) {
			// Writes into the model itself, so the quoted line shows an empty quote instead of
			// "null".
			item.srcTxt = "";
		}
		// Any typeTo other than TYPE_TO_BLOG is a reply to my comment.
		if (item.typeTo == Comment.TYPE_TO_BLOG)
			holder.srcDes.setText("评论我的视频：" + item.srcTxt);
		else
			holder.srcDes.setText("回复我的评论：" + item.srcTxt);
		// 设置背景
		if (holder.srcDes.getBackground() == null) {
			ArrowBgDrawable d = new ArrowBgDrawable(Gravity.NO_GRAVITY);
			d.setColor(colorStroke, colorFill);
			holder.srcDes.setBackgroundDrawable(d);
		}
		LoaderService.getService().drawView(holder.profile, item);
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		TextView nickName, timeAt, des;
		ImageView profile;
		TextView srcDes;// 原视频评论，或者前一次的回复
	}
}
