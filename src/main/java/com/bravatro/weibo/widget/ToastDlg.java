/*
 * Shows a dialog with a single line of title text, hides the layout's progress view, and lets an
 * outside touch close it. When the given seconds are positive, the constructor posts a delayed
 * message carrying the dialog to a shared handler. Otherwise the dialog stays until it is
 * cancelled. After setCloseAct, cancelling the dialog also finishes the activity it was created
 * with.
 */
package com.bravatro.weibo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoadImgHandler;

/**
 * 显示一个自动消失的小提示框, if the duration is not great than 0, it could only be cancled manually.
 *
 */
public class ToastDlg extends AlertDialog{
	Handler mHandler;
	int mDuration;
	Activity mActivity;
	boolean beCloseAct;	//close parent activtiy when canclling 
	String mTitle;
	
	public ToastDlg(Activity Activity,String title,int second) {
		super(Activity, R.style.dialog);
		mTitle = title;
		mDuration = second;
		mActivity = Activity;
		// Zero or negative seconds post nothing, and 3 seconds gives a 3000 ms delay.
		if(second>0){
		    mHandler = LoadImgHandler.get();
			// message 205 asks the handler to cancel this dialog
			mHandler.sendMessageDelayed(mHandler.obtainMessage(205,this),mDuration*1000);
		}
		
	}
	
	public ToastDlg setCloseAct(){
		beCloseAct = true;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		View linelayoutView = getLayoutInflater().inflate(R.layout.toast, null);
		TextView textView = (TextView)linelayoutView.findViewById(R.id.toast_title);
		textView.setTextColor(getContext().getResources().getColor(R.color.white));
		textView.setText(mTitle);
		linelayoutView.findViewById(R.id.toast_progress).setVisibility(View.GONE);
		setContentView(linelayoutView);
	}

	@Override
	public void cancel() {
		super.cancel();
		// The activity finishes only after the dialog's own cancel has run, and only if
		// setCloseAct was called first.
		if(beCloseAct)
			mActivity.finish();
	}
}
