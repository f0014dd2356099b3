/*
 * Reposts an existing video blog, named by Intent extras, with text the user types, and can also
 * post that text as a comment. onCreate reads the blog id and owner uid and builds the screen. It
 * fills the edit box from any supplied content and starts loading sync accounts. When an owner uid
 * is given, it also starts a rights task for that owner. Tapping submit runs AsyncSubmit in the
 * background, which relays through VBlogService and then comments if the toggle is on and text was
 * typed. A successful relay closes the screen.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.model.URight;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 转发blog:用户输入文字信息，设置是否同时作为评论
 */
public class BlogRelayAct extends Activity implements View.OnClickListener{
	/**
	 * mBlogUid stays -1 when the Intent carries no VBlogUid, and that value makes onCreate skip
	 * the rights task.
	 */
	long mBlogId,mBlogUid=-1;	//mBlogId: 需转发的blog的id,参数传入
	/**
	 * Kept so that tapping submit while a task is still active does not start a second relay.
	 */
	AsyncSubmit mAsyncSubmit;
	EditText mEditText;			//输入框
	PublishViewHelper mViewHelper;
	/**
	 * Flipped by the comment row; it only takes effect after a successful relay and when the user
	 * typed text.
	 */
	boolean mAsComment=false;	//as comment or relay(after transmit)
	/**
	 * Null when no owner uid was passed, in which case the comment toggle is not checked against
	 * the owner's rights.
	 */
	URight userRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=this.getIntent();
		mBlogId=intent.getLongExtra("VBlogId", -1);
		mBlogUid=intent.getLongExtra("VBlogUid", -1);
		
		// Must run before loadControls, because its findViewById lookups rely on the blog_relay
		// layout passed here.
		new BaseFrameHead(this,R.layout.blog_relay,BaseFrameUser.BAR_VISIBLE_BACK,"转发视频");
		loadControls();

		// Needs mEditText, so it must come after loadControls.
		mViewHelper=new PublishViewHelper(this,mEditText);
		mViewHelper.initSyncAccountView(false);
		//parse content from Intent into the edit box
		String preContent=intent.getStringExtra("Content");
		if(preContent!=null){
			preContent=preContent.trim();

			// Content is trimmed and cut to its first 140 characters: a 150-character string keeps
			// characters 0 to 139. A space is then put in front and the cursor set at index 1, so
			// the user's typing goes before the quoted content.
			if(preContent.length()>140)preContent=preContent.substring(0, 140);
			mEditText.setText(" "+preContent);
			Selection.setSelection(mEditText.getEditableText(), 1);
		}
		SyncAccountService.getService().AsyncLoadSyncAcc();
		if(mBlogUid!=-1) {
			AsyncRightVerify asyncRightVerify =  new AsyncRightVerify(this,mBlogUid,"lockTrans");
			// The URight object is taken from the task before it runs; the layout_comment handler
			// reads it later.
			userRight = asyncRightVerify.getRight();
			asyncRightVerify.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mViewHelper.checkUserSwitch();
	}

	@Override
	protected void onDestroy() {
		mViewHelper.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			this.finish();
			break;
		case R.id.submit:
			// Ignores the tap while an earlier submit task is still active.
			if(mAsyncSubmit==null || !mAsyncSubmit.isActive()){
				// Nothing is sent unless the helper's edit check passes.
				if(mViewHelper.checkEdit()){
					mAsyncSubmit=new AsyncSubmit();
					mAsyncSubmit.execute();
				}
			}
			break;
		case R.id.layout_comment:{
			// If the owner's rights lack RIGHT_COMMENT_TAG, a toast is shown and the toggle stays
			// as it was.
			if (userRight != null && (! userRight.hasRight(URight.RIGHT_COMMENT_TAG) ) ){
				Toast.makeText(this,"视频发布者已设置禁止评论！",Toast.LENGTH_SHORT).show();
				break;
			}
			// The check image is looked up inside the tapped row, not in the whole window.
			ImageView view=(ImageView) v.findViewById(R.id.img_select_comment);
			mAsComment=!mAsComment;
			view.setSelected(mAsComment);
			break;
		}
		case R.id.layout_words:
			// When the box is already empty, no confirm dialog is shown.
			if(mEditText.getText().length()>0){
				AlertDlg2 dlg=new AlertDlg2(this,"确认清空文字信息?",true);
				dlg.setClickListener(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEditText.setText("");
					}
				}).show();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the helper's popup if it is showing, and only then follows the normal
		// back action.
		if(keyCode == KeyEvent.KEYCODE_BACK && mViewHelper.isPoping()){
			mViewHelper.dismissPopWnd();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		Button button=(Button)findViewById(R.id.submit); 
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_words).setOnClickListener(this);
		mEditText=(EditText)findViewById(R.id.content);
		ImageView view=(ImageView) findViewById(R.id.img_select_comment);
		view.setSelected(mAsComment);
	}

	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit(){
			super(BlogRelayAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service;
			mService=service=new VBlogService();
			boolean hasInput=true;
			String conten=mViewHelper.getEdit();
			// With no text, a default relay text is sent, and hasInput=false stops that default
			// text from also being posted as a comment.
			if(conten.length()==0){
				//empty content
				conten="转发视频";
				hasInput=false;
			}
			boolean rst=false;
			// Only the relay result sets the return value; the result of the extra comment is
			// ignored.
			if(service.relayBlog(mBlogId, conten, mViewHelper.getAccountsChecked(),mViewHelper.getLbs())){
				//relay ok
				rst=true;
				if(mAsComment && hasInput){
					//as extra comment
					service.commentBlog(mBlogId, conten, -1);
				}
			}
			return rst;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so the screen stays open.
			if(result==null)result=false;
			if(result){
				// The success text is set before the base onPostExecute runs with the result.
				mToastStr="转发视频成功！";
				BlogRelayAct.this.finish();
			}
			super.onPostExecute(result);
		}
	}
}
