/*
 * A text-entry screen with two modes picked by the "Func" extra: sending a friend request to the
 * user in the "UId" extra, or editing the text of a TextView that start() parks in CacheService.
 * onCreate reads the mode, fetches the cached view in edit mode, builds the frame titled from
 * titles[mFunc] and fills the box from that view. In edit mode, submit writes the trimmed text
 * back and closes. In request mode it runs AsyncSubmit, whose result either closes the screen or,
 * on error code "40303", opens a purchase dialog whose success repeats the submit.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.ITextWatcher;
import com.bravatro.weibo.mall.BuyCounterDlg;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class WritePublishAct extends Activity implements View.OnClickListener  {
	public static final int FUNC_FRIEND_REQUEST=0;
	public static final int FUNC_EDIT=1;
	int mFunc;
	long mUId;
	EditText mEditText;
	TextView mPrevEdit;
	AsyncSubmit mAsyncSubmit;
	/**
	 * Indexed by mFunc, so FUNC_FRIEND_REQUEST and FUNC_EDIT must stay 0 and 1; onCreate replaces
	 * the edit title in this instance's copy.
	 */
	final String[] titles={"申请好友","修改名称"};
	final String[] button_titles={"发送 ","确定"};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// -1 when the extra is absent, as when the screen is opened through start().
		mUId = intent.getLongExtra("UId",-1);
		mFunc = intent.getIntExtra("Func", FUNC_FRIEND_REQUEST);
		if(mFunc == FUNC_EDIT) {
			mPrevEdit = (TextView) CacheService.get("TextView",true);
			titles[FUNC_EDIT] = intent.getStringExtra("Title");
		}
		// Any Func value other than 0 or 1 would throw here when indexing titles.
		new BaseFrameHead(this , R.layout.write_publish,BaseFrameUser.BAR_VISIBLE_BACK , titles[mFunc]);
		loadControls();
		if(mPrevEdit != null) {
			mEditText.setText(mPrevEdit.getText().toString());
			// Places the cursor after the copied text.
			mEditText.setSelection(mPrevEdit.getText().toString().length());
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_words:
			// An empty box is left alone without a confirmation dialog.
			if(mEditText.getText().length()>0)
				new AlertDlg2(this,"确认清空文字信息?",true).setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEditText.setText("");
					}
				}).show();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// && binds tighter than ||, so a submit runs only with no earlier task, or after one
			// that finished without success; taps while a task runs or after a success are
			// ignored.
			if(mAsyncSubmit == null || mAsyncSubmit.getStatus() == AsyncTask.Status.FINISHED && !mAsyncSubmit.mOpRet) {
				// Edit mode needs no network call: the text goes straight back into the caller's
				// view.
				if(mFunc == FUNC_EDIT && mPrevEdit!=null) {
					mPrevEdit.setText(mEditText.getText().toString().trim());
					finish();
				} else {
					mAsyncSubmit = new AsyncSubmit(this);
					mAsyncSubmit.execute();
				}
			}
			break;
		default:
			break;
		}
	}
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		
		TextView submit = (TextView) findViewById(R.id.submit);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(this);
		submit.setText(button_titles[mFunc]);
		
		findViewById(R.id.layout_words).setOnClickListener(this);
		
		mEditText =  (EditText) findViewById(R.id.content);
		TextView tvWaterMarker = (TextView) findViewById(R.id.count_watcher);
		mEditText.addTextChangedListener(new ITextWatcher(tvWaterMarker));
		// Initial counter text shown before any typing.
		tvWaterMarker.setText("140");
	}
	private class AsyncSubmit extends LoaderAsyncTask {
		/**
		 * Toast text for a successful submit, set only in request mode.
		 */
		String noticesOk;
		/**
		 * Set true after a successful submit, which makes onClick ignore later submit taps.
		 */
		public boolean mOpRet;
		public AsyncSubmit(Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = false;
			String param = mEditText.getText().toString().trim();
			if(mFunc == FUNC_FRIEND_REQUEST) {
				// Kept in the inherited mService so onPostExecute can read its error code.
				mService = new UserService();
				// An empty request falls back to a fixed greeting.
				if(param.length() == 0)
					param = "嘿嘿,加我为好友吧！";
				ret = ((UserService)mService).friendRequest(mUId, param);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				if(mFunc == FUNC_FRIEND_REQUEST) 
					noticesOk="好友申请已发送,等待对方回复!";
				mToastStr = noticesOk;
				finish();
				mOpRet = result;
			} else  if(mFunc == FUNC_FRIEND_REQUEST && mService.isErr("40303")) {
				result = true;
				alertForFriendExcede();
			}
			super.onPostExecute(result);
		}
	}
	protected void alertForFriendExcede() {
		BuyCounterDlg dlg = new BuyCounterDlg(this) ;
		dlg.setPayListener(new BuyCounterDlg.onPayListener() {
			@Override
			public void onPayOk() {
				// Repeats the submit; the guard lets it through because the last task finished
				// with mOpRet false.
				onClick(findViewById(R.id.submit));
			}
		}).checkFriendCard(null);
	}
	public static void start(Activity activity , TextView view , String title){
		// The view travels through CacheService rather than the Intent, and onCreate reads it back
		// under the same key; no "UId" extra is set here.
		CacheService.set("TextView", view);
		Intent intent = new Intent(activity, WritePublishAct.class).putExtra("Title", title).
				putExtra("Func", FUNC_EDIT);
		activity.startActivity(intent);
	}

}
