/*
 * Edits an existing video link or creates a new one. onCreate reads the link and the list adapter
 * that the list screen stored in CacheService, works on a copy and fills the form. Submit runs
 * checkInput, which tidies the fields and writes them into the copy, then SubmitTask sends the
 * copy through VBlogService. On success a new link goes to the top of the shared adapter, or the
 * adapter is refreshed, and the cached original takes the edited values before the screen closes.
 */
package com.bravatro.weibo.blog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VLink;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class VLinkEditAct extends BaseActivity implements View.OnClickListener {
	
	VLink mLink, mLinkExist;
	boolean mCreate;
	ListBaseAdapter<VLink> mLinkAdapter;
	EditText mEditTitle,mEditAndroid,mEditIpone,mEditIphoneBreak,mEditWeb;
	SubmitTask mSubmitTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.vlink_edit,
				BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,"新建链接");
		
		// Both objects are put into CacheService by the list screen before it starts this one; the
		// code allows either to be null.
		mLinkExist=(VLink)CacheService.get(VLink.class.getSimpleName(),true);
		mLinkAdapter=(ListBaseAdapter<VLink>)CacheService.get("VLinkAdapter",true);
		
		mLink=new VLink();
		if(mLinkExist!=null) mLink.copy(mLinkExist);
		mCreate=mLink.id<0;
		
		loadControls();
	}
	
	private void loadControls(){
		setNavigatorBack("取消",this);
		setNavigatorNext("保存",this);
		
		boolean highLevel=true;//是否为后台中高调账号
		LoginUser user=CacheService.getLoginUser();
		// With no logged-in user or without the RIGHT_BIT_LINK_HIGH bit, the low layout is shown.
		// Its web field takes over the id R.id.web and the original field is moved to 10000, so
		// the lookup below finds the visible field.
		if(user==null || (user.uRight&LoginUser.RIGHT_BIT_LINK_HIGH)==0){
			//低调链接用户
			findViewById(R.id.layout_low).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_high).setVisibility(View.GONE);
			findViewById(R.id.web).setId(10000);
			findViewById(R.id.web_low).setId(R.id.web);
			highLevel=false;
		}
		
		mEditTitle=(EditText)findViewById(R.id.link_title);
		mEditWeb=(EditText)findViewById(R.id.web);
		mEditAndroid=(EditText)findViewById(R.id.android);
		mEditIpone=(EditText)findViewById(R.id.iphone);
		mEditIphoneBreak=(EditText)findViewById(R.id.iphone_break);
		if(!mCreate){
			mEditTitle.setText(mLink.title);
			// Stored values of five characters or fewer are not put into the field, which keeps
			// the layout's own text.
			if(mLink.webLink!=null && mLink.webLink.length()>5){
				mEditWeb.setText(mLink.webLink);
			}
			if(highLevel){
				if(mLink.androidLink!=null && mLink.androidLink.length()>5){
					mEditAndroid.setText(mLink.androidLink);
				}
				if(mLink.iosLink!=null && mLink.iosLink.length()>5){
					mEditIpone.setText(mLink.iosLink);
				}
				if(mLink.iosBreakLink!=null && mLink.iosBreakLink.length()>5){
					mEditIphoneBreak.setText(mLink.iosBreakLink);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.submit:
			AppHelper.hideSoftInput(this, findViewById(R.id.link_title).getWindowToken());
			String err=checkInput();
			if(err!=null){
				Toast.makeText(this,err,Toast.LENGTH_SHORT).show();
				return;
			}
			// A second tap while a save is still running is ignored.
			if(mSubmitTask!=null && mSubmitTask.isActive()) return;
			mSubmitTask=new SubmitTask(this);
			mSubmitTask.execute();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private String checkInput(){
		//先去除空格,对输入地址进行合法性检查
		EditText[] edts={mEditAndroid,mEditWeb,mEditIpone,mEditIphoneBreak};
		for(int i=0,n=edts.length;i<n;++i){
			String txt=edts[i].getText().toString().trim();
			edts[i].setText(txt);
			
			//由于默认值就是"http://"，而输入内容可能只有别的项目的,需对这种特殊情况进行处理
			if(txt.length()<8+2) edts[i].setText("http://");
		}
		
		//必须有一个地址
		boolean existUrl=false;
		for(int i=0,n=edts.length;i<n;++i){
			if(edts[i].getText().length()>8+1) existUrl=true;
		}
		if(!existUrl){
			return "请输入有效地址链接！";
		}
		
		//去除默认值
		mLink.title=mEditTitle.getText().toString();
		mLink.webLink=mEditWeb.getText().toString();
		mLink.androidLink=mEditAndroid.getText().toString();
		mLink.iosLink=mEditIpone.getText().toString();
		mLink.iosBreakLink=mEditIphoneBreak.getText().toString();
		
		if(mLink.webLink.length()<8+2) mLink.webLink="";
		else if(!mLink.webLink.toLowerCase().startsWith("http")){//比如以rtsp开始
			mLink.webLink="http://"+mLink.webLink;
		}
		if(mLink.androidLink.length()<8+2) mLink.androidLink="";
		if(mLink.iosLink.length()<8+2) mLink.iosLink="";
		if(mLink.iosBreakLink.length()<8+2) mLink.iosBreakLink="";
		
		//检查标题
		if(mLink.title.length()==0){
			// The title is checked last and is not trimmed, so the URL fields are already
			// rewritten even when this error is returned.
			mEditTitle.requestFocus();
			return "请输入链接名称！";
		}
		return null;
	}
	
	private class SubmitTask extends LoaderAsyncTask{
		public SubmitTask(Context ctx) {
			super(ctx);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The service is kept in mService so onPostExecute can read the reply XML.
			mService=new VBlogService();
			return ((VBlogService)mService).vLinkEdit(mLink);
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(res){
				mToastStr=mCreate?"链接创建成功！":"链接修改成功！";
				if(mCreate){
					// A new link takes its id from the reply's link_id element before it is
					// inserted at position 0 of the list screen's adapter.
					mLink.id=Helper.parseInteger(Helper.getXmlContent(mService.getXml(), "link_id"));
					if(mLinkAdapter!=null){
						mLinkAdapter.addItem(0, mLink);
						mLinkAdapter.notifyDataCountChanged();
					}
				}else{
					if(mLinkAdapter!=null) mLinkAdapter.notifyDataSetChanged();
				}
				if(mLinkExist!=null) mLinkExist.copy(mLink);
				finish();
			}
			// The base handler runs for both outcomes; mToastStr is set only on success.
			super.onPostExecute(res);
		}
	}
}
