/*
 * Holds the views of one user row inflated from user_general_item and fills them from a
 * UserGeneral. initView must run before showUser, because showUser writes into the fields that
 * initView assigns. showUser has the shared LoaderService draw the avatar, and sets the nickname,
 * the video and fan counts, the description and the verify badge for verifyType.
 */
package com.bravatro.weibo.relation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;

public class ViewHolderUsergeneral{

	public ImageView profile;
	public ImageView verify;
	public TextView nickname;
	public Button buttonOp;
	public TextView des;
	public TextView leftCount;
	public TextView rightCount;

	public ViewHolderUsergeneral() {
	}

	public View initView(LayoutInflater inflater){
		// Inflated with no parent; the caller attaches the returned view.
		View convertView=inflater.inflate(R.layout.user_general_item, null);
		profile=(ImageView) convertView.findViewById(R.id.profile);
		verify=(ImageView) convertView.findViewById(R.id.verify_sign);
		nickname=(TextView) convertView.findViewById(R.id.nick_name);
		leftCount =(TextView) convertView.findViewById(R.id.count_left);
		rightCount =(TextView) convertView.findViewById(R.id.count_right);
		des =(TextView) convertView.findViewById(R.id.des);
		// buttonOp is looked up here but showUser never sets it.
		buttonOp=(Button) convertView.findViewById(R.id.button_op);
		return convertView;
	}
	public void showUser(UserGeneral user){
		LoaderService.getService().drawView(profile,user);
		nickname.setText(user.nickName);
		leftCount.setText("视频："+user.video_count);
		rightCount.setText("粉丝："+user.fans_count);
		// A null or empty description shows 暂无简介 instead.
		if(user.des!=null&&user.des.length()>0){
			des.setText(user.des);
		}else des.setText("暂无简介");
		AccountInfo.drawVerify(verify,user.verifyType);
	}
}
