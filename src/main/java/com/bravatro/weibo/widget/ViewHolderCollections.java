/*
 * Holds the child views of a comment list row so that each row view is searched by id only once.
 */
package com.bravatro.weibo.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * 列表项使用的ViewHolder集合
 */
public class ViewHolderCollections {
	public static class  ViewHolderComment{
		public ImageView profile;
		public ImageView verify;
		public TextView nickName;
		public TextView timeAt;
		public TextView infoMain;

		/**
		 * Fills every field from convertView by id; call this when the row view is created, then
		 * reuse the holder.
		 */
		public void init(View convertView){
			profile=(ImageView)convertView.findViewById(R.id.profile);
			verify=(ImageView)convertView.findViewById(R.id.verify_sign);
			nickName=(TextView)convertView.findViewById(R.id.nick_name);
			timeAt=(TextView)convertView.findViewById(R.id.time_at);
			infoMain = (TextView)convertView.findViewById(R.id.info_main);
		}	
	}
	
}
