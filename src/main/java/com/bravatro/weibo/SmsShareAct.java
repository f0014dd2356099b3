/*
 * Lets the user text a recommendation link for the video blog cached as "VBlog" to phone numbers
 * typed in or picked from ContactsSelAct. The link encodes the current uid and the blog id with
 * Radix64 and holds a "::" that SmsThread replaces with each recipient's encoded number. Clicks
 * validate numbers and text, start SmsThread and close the screen at once, while the thread sends
 * one message per number and then logs the encoded ids. sBuilderLog is shared: loadControls starts
 * it with the blog code and the thread appends to it.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.model.VBlog;

import java.util.LinkedList;
import java.util.List;

/**
 * 短信分享视频微博
 *
 */
public class SmsShareAct extends Activity implements View.OnClickListener{
	BaseFrameUser mBaseFrame;
	EditText mReceivers, mContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseFrame = new BaseFrameUser(this, R.layout.sms_share, 0);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_BACK, "短信分享");
		loadControls();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The picker's "Tels" extra replaces the field; the request code is not checked.
		if(resultCode==Activity.RESULT_OK){
			String tels = data.getStringExtra("Tels");
			mReceivers.setText(tels);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
		break;
		case R.id.submit:
			// Three checks in order: empty field, no number surviving parseInputTels, then text
			// shorter than 10 characters after trimming.
			if(mReceivers.getText().toString().trim().length()==0){
				Toast.makeText(this, "请输入分享手机号码", Toast.LENGTH_SHORT).show();
				mReceivers.requestFocus();
				return;
			}
			List<String> ls = parseInputTels();
			if(ls.size()==0){
				Toast.makeText(this, "请输入 有效的分享手机号码", Toast.LENGTH_SHORT).show();
				mReceivers.requestFocus();
				return;
			}
			if(mContent.getText().toString().trim().length()<10){
				Toast.makeText(this, "分享的内容格式无效！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Sending happens off the UI thread, so the toast and finish do not wait for any
			// message to go out.
			SmsThread thread = new SmsThread(ls);
			thread.start();
			
			Toast.makeText(this, "已向您的朋友短信分享"+SkinDef.APP_NAME+"视频", Toast.LENGTH_SHORT).show();
			finish();
		break;
		case R.id.linkman:			
			Intent intent = new Intent(this, ContactsSelAct.class);
			intent.putExtra("Func", ContactsSelAct.FUNC_CONTACT_SHARE);
			intent.putExtra("Tels", mReceivers.getText().toString().trim());	
			// Current numbers are passed as "Tels" to the picker, whose result returns through
			// onActivityResult.
			startActivityForResult(intent, 100);
		break;
		}
	}
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.linkman).setOnClickListener(this);
		Button button = (Button)findViewById(R.id.submit);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		
		mReceivers = (EditText)findViewById(R.id.receivers);
		mContent = (EditText)findViewById(R.id.content);
		
		VBlog blog = (VBlog)CacheService.get("VBlog", true);
		if(blog!=null){
			String des = blog.des;
			// A set blogSrc supplies the description instead of the blog's own; more than 10
			// characters become the first 10 plus "...".
			if(blog.blogSrc!=null)
				des = blog.blogSrc.des;
			if(des==null) des = "";
			if(des.length()>10)
			des = des.substring(0, 10)+"...";
			String userCode, blogCode;
			Radix64 radix64 = new Radix64();
			userCode = radix64.parse(CacheService.getUid());
			blogCode = radix64.parse(blog.vId);
			// The log starts as the blog code followed by ":"; recipient codes are appended by
			// SmsThread.
			sBuilderLog.append(radix64.parse(blog.vId)).append(":");
			mContent.setText("推荐你观看 vshare手机视频微博 \""+des+ "\"\n地址:http://mo.vshare.example/vs/w/?p="+userCode+"::"+ blogCode);//::中间写入用户手机号		
		}
	}
	/**
	 * Splits on commas and keeps the last 11 characters of each part of length 11 or more that
	 * checkTel accepts (returns null); a 14-character part keeps characters 3 to 13, shorter parts
	 * are dropped and duplicates stay.
	 */
	private List<String> parseInputTels(){
		String[] arr = mReceivers.getText().toString().trim().split(",");
		int length;
		LinkedList<String> ls = new LinkedList<String>();

		length = arr.length;
		for(int i=0; i<length; i++){
			if(arr[i].length()>=11){
				int index = arr[i].length()-11;
				if(ValidateHelper.checkTel(arr[i].substring(index))==null){
					ls.add(arr[i].substring(index));
				}
			}
		}
			
		return ls;
	}
	/**
	 * Written on the UI thread in loadControls and later by SmsThread.
	 */
	StringBuilder sBuilderLog = new StringBuilder();
	private class SmsThread extends Thread{
		List<String> mList;
		public SmsThread(List<String> ls){
			mList = ls;
		}	
		public void run(){
			String content = mContent.getEditableText().toString().trim();
			Radix64 radix64 = new Radix64();
			for(String tel:mList){
				// Only all-digit numbers are texted, each with its own copy where "::" becomes
				// ":code:", followed by a one-second pause.
				if(Helper.isInteger(tel)){
					Helper.sendSms(tel, content.replace("::", ":"+radix64.parse(Long.parseLong(tel))+":"));
					Helper.threadSleep(1000);
					sBuilderLog.append(radix64.parse(Long.parseLong(tel))).append(",");
				}
			}
			// Logs only when at least one recipient was appended, since the blog prefix ends with
			// ":" rather than ",".
			if(sBuilderLog.toString().endsWith(",")){
				sBuilderLog.setLength(sBuilderLog.length()-1);
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_SMS_SHARE, sBuilderLog.toString());
			}
		}
	}


}
