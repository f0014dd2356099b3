/*
 * Screen for writing a comment on a video or a reply to an existing comment. start() packs the
 * video id, the optional owner id and the replied comment into the intent, and parks the caller's
 * comment adapter in CacheService under "CommentAdapter". onCreate reads these extras back and,
 * when an owner id is present, runs AsyncRightVerify, so a locked-comment setting closes the
 * screen. Submitting trims and checks the text, then AsyncSubmit posts it through VBlogService. On
 * success it inserts the new Comment at the top of the cached adapter and refreshes it.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.URight;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 发布评论/回复评论界面
 */
public class BlogCommentAct extends BaseActivity implements View.OnClickListener{
	/**
	 * mBlogUid stays -1 when the owner is unknown, and then no rights check runs.
	 */
	long mBlogId, mBlogUid=-1;
	/**
	 * -1 marks a new comment; otherwise it is the id of the comment being replied to, passed on to
	 * commentBlog.
	 */
	long mRepliedComment = -1;
	
	String mRepliedNick;	
	EditText mEditText;
	PublishViewHelper mViewHelper;

	AsyncSubmit mAsyncSubmit;
	boolean mAsRelay;
	URight userRight; // 目标视频的用户权限
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.blog_comment,
			BaseFrameUser.BAR_VISIBLE_BACK, "发表评论");		
		Intent intent = this.getIntent();
		
		// Missing extras default to -1; start() leaves VBlogUid out when videoUid is below 0.
		mBlogId = intent.getLongExtra("VBlogId", -1);
		mBlogUid = intent.getLongExtra("VBlogUid", -1);
			
		mRepliedComment = intent.getLongExtra("RepliedComment", -1);
		if(mRepliedComment != -1) 
		{
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("回复评论");
		}
		
		this.loadControls();
		// loadControls must run first so that mEditText exists when the helper is built.
		mViewHelper = new PublishViewHelper(this, mEditText);
		mRepliedNick = intent.getStringExtra("RepliedNick");
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		if (mBlogUid != -1) // 查看对方是否锁定评论
		{
			// No intent is passed, so a denied lockBlogComment right finishes this screen after
			// the toast.
			AsyncRightVerify asyncRight = new AsyncRightVerify(this, mBlogUid, "lockBlogComment");
			userRight = asyncRight.getRight();
			asyncRight.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// The keyboard is hidden through the edit text's window token before the helper is
		// released.
		AppHelper.hideSoftInput(this, mEditText.getWindowToken());
		mViewHelper.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.submit:	
			// Taps are ignored while a submit is still running, which stops duplicate posts.
			if(mAsyncSubmit != null && mAsyncSubmit.isActive())
				break;
			
			String content = mEditText.getText().toString().trim();
			// Text made only of whitespace counts as empty after trim.
			if (0 == content.length()) {
				Toast.makeText(this, "您还没有填写要发送的信息呢！",
						Toast.LENGTH_SHORT).show();
				break;
			}
			//除文字外的其它信息检测
			if(mViewHelper.checkEdit())
			{
				mAsyncSubmit = new AsyncSubmit();
				mAsyncSubmit.execute();
			}
			break;
		case R.id.layout_words:
			// An empty field is cleared without a prompt; otherwise a confirmation dialog asks
			// first.
			if(mEditText.getText().length()>0) 			
				new AlertDlg2(this, "确认清空文字信息?", true).setClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEditText.setText("");
							}
						}).show();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isEventConsumed = false;
		
		//如果当前有弹出的浮动界面，则关闭之
		if(keyCode == KeyEvent.KEYCODE_BACK && mViewHelper.isPoping())
		{
			isEventConsumed = true;
			mViewHelper.dismissPopWnd();
		}
		else
			isEventConsumed = super.onKeyDown(keyCode, event);
		return isEventConsumed;
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		setNavigatorNext(null, this);

		findViewById(R.id.layout_words).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.content);
	}	
	/**
	 * A videoUid of -1 or below leaves VBlogUid out, so the new screen skips the rights check; a
	 * null reply makes a plain comment.
	 */
	public static void start(long vid, Comment reply, long videoUid, ListBaseAdapter<?> adapterComment, Activity activity)
	{
		Intent intent = new Intent(activity, BlogCommentAct.class)
		 .putExtra("VBlogId", vid);
		
		if(videoUid > -1) 
			intent.putExtra("VBlogUid", videoUid);
	
		if(reply != null)
		{
			intent
			.putExtra("RepliedComment", reply.commentId)
			.putExtra("RepliedNick", reply.nickName);
		}
		// The adapter is parked in CacheService so that AsyncSubmit can update the caller's list
		// after this screen has finished.
		if(adapterComment !=null) //保留好当前的评论列表
			CacheService.set("CommentAdapter", adapterComment);
		activity.startActivity(intent);
	}
	
	private class AsyncSubmit extends LoaderAsyncTask {
		Comment mComment;
		
		public AsyncSubmit() {
			super(BlogCommentAct.this);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean success = false;
			VBlogService vblogService = new VBlogService();
			mService = vblogService;
			String commentStr = mViewHelper.getEdit();
			// A reply is prefixed with the replied nickname; for example, nickname abc and text hi
			// give "回复@abc:hi".
			if (mRepliedNick != null) 
				commentStr = "回复@" + mRepliedNick + ":" + commentStr;
			
			long commentId = vblogService.commentBlog(mBlogId, commentStr, mRepliedComment);
			// Only a positive id counts as success; 0 or a negative id leaves mComment null and
			// success false.
			if(commentId>0) {
				success = true;
				mComment = new Comment();
				// The Comment is built locally so the list can show it without reloading.
				mComment.setDefault(commentStr, mBlogId, mRepliedComment);
				mComment.commentId = commentId;
			}
			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// A null result is passed on to the base class as false.
			if(null == success)
				super.onPostExecute(false);
			else{
				if (success){
					mToastStr = "评论已经成功发送！";
					finish();
					
					@SuppressWarnings("unchecked")
					ListBaseAdapter<Comment> commentAdapter = (ListBaseAdapter<Comment>) CacheService.get("CommentAdapter", true);
					if(commentAdapter != null && mComment != null && commentAdapter != null)
					{
						commentAdapter.addItem(0, mComment);
						commentAdapter.notifyDataSetChanged();
					}
				}					
				super.onPostExecute(success);
			}
		}
	}	
}
