/*
 * Binds Notice items to rows of the info_style_item layout, filling in the nickname, the relative
 * time, the formatted description and the avatar. The hosting Activity also serves as the click
 * listener for each row's views. The profile view is tagged with its row position so that listener
 * can tell which notice was tapped.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.ViewHolderInfoStyle;

public class AdapterNotice extends ListBaseAdapter<Notice> {
	LayoutInflater mInflater;
	Activity mActivity;

	public AdapterNotice(Activity act) {
		mActivity = act;
		// Inflates with the theme context rather than the Activity passed in.
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderInfoStyle holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.info_style_item, null);
			holder = new ViewHolderInfoStyle();
			// The cast throws ClassCastException unless the Activity implements
			// View.OnClickListener.
			holder.initView(convertView, (View.OnClickListener) mActivity);
		} else {
			// Recycled rows give back their holder through the view's tag.
			holder = (ViewHolderInfoStyle) convertView.getTag();
		}
		Notice notice = getItem(position);
		holder.nickName.setText(notice.nickName);

		holder.timeAt.setText(Helper.getTimeDes(notice.timeAt));
		TextFormater.formatOutput(holder.infoMain, notice.des, true);
		holder.profile.setTag(Integer.valueOf(position));
		LoaderService.getService().drawView(holder.profile, notice);
		return convertView;
	}
}
