/*
 * Shows the client settings screen as a list of ParamObject rows drawn by SetAdapter, each seeded
 * from the value stored in Prefers. Taps go to a shared ItemCickListener, which writes the new
 * value back to Prefers at once, so closing the screen needs no separate save step.
 */
package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端设置Act
 */
public class ClientSetAct extends ListActivity implements View.OnClickListener{
	SetAdapter mAdapter;
	final int  FLAG_CACHE_CLEAR=1;
	Prefers prefers=Prefers.getPrefers();
	ItemCickListener mItemCickListener=new ItemCickListener();
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The back view looked up on the next line comes from the list_view layout passed here.
		new BaseFrameHead(this, R.layout.list_view, BaseFrameUser.BAR_VISIBLE_BACK, "参数设置");
		findViewById(R.id.back).setOnClickListener(this);
		fillList();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ParamObject paramObject=mAdapter.getItem(position);
		// STYLE_CLICK rows are not handled on this screen; every other style goes to the listener,
		// which either toggles the row in place or opens a chooser dialog.
		if(paramObject.style!=ParamObject.STYLE_CLICK){
			mItemCickListener.onClick(paramObject, v, this);
		}
	
	}
	
	private void fillList(){
		mAdapter=new SetAdapter(this);
		List<ParamObject> list=new ArrayList<ParamObject> (10);
		ParamObject paramObject=new ParamObject("精彩推送:", ParamObject.STYLE_CHECK, "闲暇时接收精彩视频推送","PushVideoON");
		paramObject.value=prefers.getValue(paramObject.key,1);
		// A groupTitle makes SetAdapter show a section header above this row; rows without one get
		// no header.
		paramObject.groupTitle="消息";
		// Only this row sets isSharePreference, so toggling it also goes through
		// setSharePreference in the listener.
		paramObject.isSharePreference=true;
		list.add(paramObject);
		paramObject=new ParamObject("自动检测:", ParamObject.STYLE_CHECK, "自动检测新视频,评论和私信等","AutoCheck");
		paramObject.value=prefers.getValue(paramObject.key, 1);
		list.add(paramObject);
		
		paramObject=new ParamObject("声音提示:", ParamObject.STYLE_CHECK, "检测到新消息时,声音提示","SoundNotice");
		paramObject.value=prefers.getValue(paramObject.key, 0);
		list.add(paramObject);
		//检测间隔
		paramObject=new ParamObject("检测间隔:", ParamObject.STYLE_INTO_SINGLE, "自动检测的间隔时间,间隔长省流量","CheckInterval");
		// setValueArr turns the stored interval into an index. A stored 5 selects "5分钟" at index
		// 2, and a value not in the array selects index 0.
		paramObject.setValueArr(new int[]{1,2,5,10}, new String[]{"1分钟","2分钟","5分钟","10分钟"}, prefers.getValue(paramObject.key, 5));
		list.add(paramObject);
		
		//uplod
		paramObject=new ParamObject("上传网络设置:", ParamObject.STYLE_INTO_SINGLE, "视频上传使用的网络", "videoUpload");
		paramObject.setValueArr(new int[]{0,1}, new String[]{"任何网络上传", "仅wifi下上传"}, prefers.getValue(paramObject.key,0));
		paramObject.groupTitle="网络";
		list.add(paramObject);
		
		//play
		paramObject=new ParamObject("运营商网络播放提醒:", ParamObject.STYLE_INTO_SINGLE, "视频播放使用网络的提醒", Prefers.IND_NOTICE_NET_PLAY);
		// The stored value here is read by keyIndex, unlike the rows above, which read by key.
		paramObject.setValueArr(new int[]{SetValConst.NET_NOTICE_EVERY, SetValConst.NET_NOTICE_ONCE}, new String[]{"每次提醒", "提醒一次"}, prefers.getValue(paramObject.keyIndex, 0));
		list.add(paramObject);
		
		mAdapter.setListItems(list);
		this.setListAdapter(mAdapter);
		
	}
	
	
}
