/*
 * Lets the user change who can see a cached blog post. The four option labels act as one radio
 * group whose index is the visibility value. Choosing the specific-users option opens
 * SpecialUserSelAct. When the post already has that setting and no list is held yet, a background
 * task first loads the post's current user IDs. The chooser returns a comma-separated ID list,
 * which updates the option label. Submit sends mSelectIndex and mSpecialUids to VBlogService off
 * the main thread; on success it stores the new value in mBlog and finishes with RESULT_OK.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import widget.RadioGroup;
import widget.RadioGroupPlain;

public class VisibilityModifyAct extends Activity implements View.OnClickListener {
	
	RadioGroupPlain radioGroupPlain;
	VBlog	mBlog;
	/**
	 * Holds the radio choice that submit sends; it starts as the post's current visibility and is
	 * updated only by the select-change listener.
	 */
	int mSelectIndex;
	final int REQUEST_CODE_SPECIAL_USER = 100;
	
	/**
	 * 特定人可见的人员列表
	 */
	String mSpecialUids;
	
	int[] ids_txt = new int[] { R.id.title1, R.id.title2, R.id.title3, R.id.title4, };
	int[] visibitys = new int[] { 0, 1, 2, 3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.visibility_modify, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,  "视频权限修改");
		// The post to edit must already be in the cache under the key "VBlog".
		mBlog = (VBlog) CacheService.get("VBlog", true);
		// The visibility indexes the four labels, so only 0 to 3 can be shown.
		if(mBlog.visibility>3 || mBlog.visibility<0){
			// 不正常的visibility，返回
			finish();
			return;
		}
		loadControls();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int count=0;
		// A cancelled chooser leaves the earlier list in place, so a previous choice survives a
		// cancel.
		if(resultCode == RESULT_OK){
			mSpecialUids = data.getStringExtra("Uids");
		}
		if(Helper.isNullEmpty(mSpecialUids)){
			//　返回空，或者没有点击，则恢复单选
			autoVisibility();
		}else{
			// For example, "12,34,56" gives a count of 3, and the label reads "特定3人".
			count = mSpecialUids.split(",").length;
		}
		
		if(count > 0)
			((TextView)findViewById(R.id.title4)).setText("特定"+count+"人");
		else
			((TextView)findViewById(R.id.title4)).setText("特定人选");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// Resend even when the index is unchanged if it stays limited to chosen users with a
			// non-empty list, because the chosen people may differ; otherwise close without a
			// network call.
			if(mBlog.visibility!=mSelectIndex || (mBlog.visibility==VBlog.VISIBILITY_SPECIAL && !Helper.isNullEmpty(mSpecialUids) ) ){
				new AsyncModify(this).execute();
			}else{
				finish();
			}
			break;
		}
	}
	
	/**
	 * 如果用户没有选择任何特定人，则恢复为单选。
	 */
	private void autoVisibility(){
		if(Helper.isNullEmpty(mSpecialUids)){
			if(mBlog.visibility!=VBlog.VISIBILITY_SPECIAL){
				// 回复该条微博之前的单选内容
				radioGroupPlain.setSelect(mBlog.visibility);
			}else{
				// A post that was already limited to specific users but now has an empty list
				// falls back to option 1.
				radioGroupPlain.setSelect(1);
			}
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		TextView submit = (TextView)findViewById(R.id.submit);
		submit.setText("确定");
		submit.setOnClickListener(this);

		TextView[] texts = new TextView[4];
		for (int i = 0; i < 4; i++) {
			texts[i] = (TextView) findViewById(ids_txt[i]);
		}
		radioGroupPlain = new RadioGroupPlain(texts, mBlog.visibility);
		radioGroupPlain.setSelectChangeListener(new RadioGroup.RadioSelectChangeListener() {
			@Override
			public void onSelectChange(int select) {
				mSelectIndex = select;
				onTabClick(select);
			}
		});
		// A double click reaches the same handler but does not change mSelectIndex, so the chooser
		// can be reopened on the option that is already selected.
		radioGroupPlain.setDBClickListener(new RadioGroup.RadioDBClickListener() {
			@Override
			public void onDBClick(int select) {
				onTabClick(select);
			}
		});
		mSelectIndex = mBlog.visibility;
	}
	
	private void onTabClick(int select){
		if(select==VBlog.VISIBILITY_SPECIAL){
			// The server list is fetched only while nothing is held locally; after that, the
			// chooser receives the local list.
			if(mBlog.visibility==VBlog.VISIBILITY_SPECIAL && Helper.isNullEmpty(mSpecialUids)){
				// 先加载该视频的特定用户列表
				new LoadAsyncVibility().execute();
			}else{
				// 启动specialuser界面。
				startActivityForResult(new Intent(this, SpecialUserSelAct.class)
				.putExtra("Uids", mSpecialUids), REQUEST_CODE_SPECIAL_USER);
			}
		}
	}
	
	private class AsyncModify extends LoaderAsyncTask{

		public AsyncModify(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new VBlogService();
			// mSpecialUids is sent whatever option is chosen, including a list left from an
			// earlier choice.
			return ((VBlogService)mService).modifyBlogVisibility(mBlog.vId, mSelectIndex, mSpecialUids);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, and on failure the screen stays open for another
			// attempt.
			if(result == null ) result = false;
			if(result){
				// 成功后，返回，并修改mBlog的visibility,　返回-1
				mToastStr = "视频权限修改成功";
				// mBlog takes the new index only after the server confirms the change.
				mBlog.visibility = mSelectIndex;
				VisibilityModifyAct.this.setResult(RESULT_OK);
				VisibilityModifyAct.this.finish();
			}
			super.onPostExecute(result);
		}
	}
	
	private class LoadAsyncVibility extends LoaderAsyncTask{

		public LoadAsyncVibility() {
			super(VisibilityModifyAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new VBlogService();
			if(((VBlogService)mService).loadBlogVisibility(mBlog.vId)){
				String uids = Helper.getXmlContent(((VBlogService)mService).getXml(), "toUserIds");
				// A trailing comma is trimmed, so "12,34," becomes "12,34" before it is passed to
				// the chooser.
				if(uids!=null && uids.endsWith(",")) uids = uids.substring(0, uids.length()-1);
				mSpecialUids = uids;
			}
			// This returns true even when loading fails, so the chooser still opens, possibly with
			// an empty list.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// 如果该条微博已经为visibility=3的特定人公开，则应该先加载特定用户列表，然后再启动specialUserselAct。
				startActivityForResult(new Intent(VisibilityModifyAct.this, SpecialUserSelAct.class)
				.putExtra("Uids", mSpecialUids), REQUEST_CODE_SPECIAL_USER);
			}
			super.onPostExecute(result);
		}
	}

}
