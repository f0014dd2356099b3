/*
 * Builds list rows for letters. The text goes through TextLink so @nick: mentions become
 * clickable, and web addresses are auto-linked. Each row also shows a relative time and one button
 * whose clicks go to the host activity, with the row position as the button's tag. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextLink;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class AdapterMsg  extends ListBaseAdapter<Letter> {
	Activity mActivity;
	LayoutInflater mInflater;
	TextLink mTextLink;
	
	public AdapterMsg(Activity activity){
		mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mTextLink = new TextLink(mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sys_msg, null);            
            vh = new ViewHolder();
            vh.mContent =  (TextView)convertView.findViewById(R.id.content);
            // This mask is set once at inflation and applies to each later setText on this view,
            // including the calls inside TextLink.
            vh.mContent.setAutoLinkMask(Linkify.WEB_URLS);
            
            vh.mTimeDes = (TextView)convertView.findViewById(R.id.time_des);
            vh.mButtonOp1 = (Button)convertView.findViewById(R.id.button_op1);
         
            vh.mButtonOp1.setOnClickListener((View.OnClickListener)mActivity);
            
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        } 
        // The tag is reset on each bind so a recycled row's button reports the current position.
        vh.mButtonOp1.setTag(position);

        Letter letter = getItem(position);
        mTextLink.setText(vh.mContent, letter.txt);
        vh.mTimeDes.setText(Helper.getTimeDes(letter.timeAt));
        
		return convertView;
	}
	
	private class ViewHolder{
		TextView mContent, mTimeDes;
		Button mButtonOp1;
	}
	
}
