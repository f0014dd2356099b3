/*
 * Password recovery screen with two paths, by email or by phone. Each button validates its own
 * field, and ValidateHelper returns an error message or null. On success it starts an AsyncRequest
 * carrying the clicked button's id, which decides which UserService call runs. The result is
 * reported with a toast, using the service's error description when there is one.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PassForgetAct extends Activity implements View.OnClickListener{
	BaseFrame mBaseFrame;
	EditText mEmailEdit,mTel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseFrame = new BaseFrameVisitor(this,R.layout.pass_forget);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_BACK, "找回密码");
		loadControls();
	}
	
	private void loadControls(){
		mEmailEdit = (EditText)findViewById(R.id.email);
		mTel = (EditText)findViewById(R.id.tel);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.sure2).setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.sure:
			String err=ValidateHelper.checkEmali( mEmailEdit.getText().toString().trim());
			if(err!=null){
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
				mEmailEdit.requestFocus();
			}else{
				AsyncRequest asyncRequest = new AsyncRequest(this, R.id.sure);
				asyncRequest.execute();
			}
			break;
		case R.id.sure2:
			String tel = mTel.getText().toString().trim();
			// From here on tel holds the validator's error message rather than the number. A
			// non-null value means the number is invalid, and the number itself is read again from
			// the field in the background.
			tel = ValidateHelper.checkTel(tel);
			if(tel!=null){
				Toast.makeText(this, tel, Toast.LENGTH_SHORT).show();
				mTel.requestFocus();
			}else{
				AsyncRequest asyncRequest = new AsyncRequest(this, R.id.sure2);
				asyncRequest.execute();
			}
			break;
		}
	}
	
	private class AsyncRequest extends LoaderAsyncTask{
		int mViewId;
		public AsyncRequest(Context context,int viewId) {
			super(context);
			mViewId=viewId;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service=new UserService();
			mService=service;
			// The stored view id picks the recovery channel. Any other id returns false without
			// contacting the service.
			if(mViewId==R.id.sure){
				return service.passwordFindByEmail(mEmailEdit.getText().toString().trim());
			}else if(mViewId==R.id.sure2){ //走短信
				return service.passwordFindByTel("", mTel.getText().toString().trim());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
				mToast.show("已成功发送密码找回请求,请注意查收！", Toast.LENGTH_SHORT);
			else{
				String err=null;
				// mService is set at the start of doInBackground, so it can be null only if the
				// task failed before that.
				if(mService!=null)
					err = mService.getErrDes();
				if(err==null)
					err="操作失败！";
				mToast.show(err, Toast.LENGTH_SHORT);
			}
		}
	}
}
