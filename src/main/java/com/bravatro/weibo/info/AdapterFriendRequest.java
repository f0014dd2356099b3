/*
 * Builds list rows for friend requests. Each row has a profile image, the requester's nick in a
 * color from resources followed by the request text, a relative time, and two buttons with fixed
 * labels. Rows are recycled through a ViewHolder kept in the view's tag. The profile image and
 * both buttons report clicks to the host activity, which reads the row position from each view's
 * tag.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class AdapterFriendRequest extends ListBaseAdapter<Object> {
	Activity mActivity;
	LayoutInflater mInflater;
	String colorNick;
	String format;
	
	public AdapterFriendRequest(Activity activity){
		mActivity = activity;
		// Strips '#ff', so a resource string like '#ff336699' becomes '#336699' for the HTML font
		// tag.
		colorNick = activity.getResources().getString(R.color.nick_name_txt).replace("#ff", "#");
		format = "<font color=" + colorNick + ">%s:&nbsp;&nbsp;</font> %s";
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_request, null);            
            vh = new ViewHolder();
            vh.mProfile =  (ImageView)convertView.findViewById(R.id.profile);
            // The activity must implement View.OnClickListener, or this cast throws.
            vh.mProfile.setOnClickListener((View.OnClickListener)mActivity);
            vh.mContent = (TextView)convertView.findViewById(R.id.content);
            vh.mTimeDes = (TextView)convertView.findViewById(R.id.time_des);
            vh.mButtonOp1 = (Button)convertView.findViewById(R.id.button_op1);
            vh.mButtonOp2 = (Button)convertView.findViewById(R.id.button_op2);
             
            vh.mButtonOp1.setOnClickListener((View.OnClickListener)mActivity);
            vh.mButtonOp2.setOnClickListener((View.OnClickListener)mActivity);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        } 
        // Positions are set on every bind, not only at inflation, because a recycled row now shows
        // a different item.
        vh.mButtonOp1.setTag(position);
        vh.mButtonOp2.setTag(position);
        vh.mProfile.setTag(position);
        // A recycled row may carry a hidden first button, so it is made visible again for each
        // request.
        if (vh.mButtonOp1.getVisibility() != View.VISIBLE)
        	vh.mButtonOp1.setVisibility(View.VISIBLE);
        vh.mButtonOp1.setText("同 意");
        vh.mButtonOp2.setText("拒 绝");

        // Items are stored as Object and cast, so every item must be a FriendRequest.
        FriendRequest friendRequest = (FriendRequest)getItem(position);
        vh.mContent.setText(Html.fromHtml(String.format(format, friendRequest.nickName, friendRequest.requestDes)));
        vh.mTimeDes.setText(Helper.getTimeDes(friendRequest.timeAt));
        
        // Load and draw the profile image.
        LoaderService.getService().drawView(vh.mProfile, friendRequest);
        
		return convertView;
	}
	
	private class ViewHolder{
		ImageView mProfile;
		TextView mContent, mTimeDes;
		Button mButtonOp1, mButtonOp2;
	}
	
}
