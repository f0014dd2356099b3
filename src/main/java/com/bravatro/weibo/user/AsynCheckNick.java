/*
 * Checks a nickname from an EditText in the background and, on the UI thread, shows a TipsToast
 * next to the field. The tip shows either the ValidateHelper error or a notice that the nickname
 * is taken. Input shorter than two characters shows nothing.
 */
package com.bravatro.weibo.user;

import android.os.AsyncTask;
import android.widget.EditText;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.TipsToast;

public class AsynCheckNick extends AsyncTask<Void,Void,Boolean>{
	EditText mEditText;
	public AsynCheckNick(EditText input){
		mEditText=input;
	}
	
	/**
	 * Written in doInBackground and read in onPostExecute. The else-if there means at most one tip
	 * appears.
	 */
	boolean mNickExist;
	String mNickErr;

	@Override
	protected Boolean doInBackground(Void... args) {
		String value=mEditText.getText().toString();
		if (value.length()<2){
			return false;
		}
		mNickErr=ValidateHelper.chceckNick(value);
		if (mNickErr!=null) 
			return false;
		UserService service=new UserService();
		mNickExist=service.checkNickExist(value);
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(mNickErr != null){
			new TipsToast(mEditText.getContext(), mEditText, TipsToast.STYLE_LEFT_DOWN, mNickErr).show();
		}
		else if (mNickExist){
			new TipsToast(mEditText.getContext(), mEditText, TipsToast.STYLE_LEFT_DOWN, "此昵称已被抢占了,改一个吧！").show();
		}
	}

}
