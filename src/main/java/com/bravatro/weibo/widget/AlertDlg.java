/*
 * Wraps an AlertDialog in a custom layout with a title, an optional scrolling description and two
 * buttons. The constructor shows the dialog immediately and then fills its window, so the chained
 * setters change an already visible dialog. Both buttons route through onClick, which runs the
 * matching listener if one was set and then dismisses the dialog.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravatro.weibo.R;

public class AlertDlg implements View.OnClickListener{
	AlertDialog dlg;
	Button sure,cancel;
	View.OnClickListener mListenerOk;
	View.OnClickListener mListenerCancel;
	
	public AlertDlg(Context context,String title){
		dlg = new AlertDialog.Builder(context).create();
		dlg.show();
	    Window window = dlg.getWindow();  
	    window.setContentView(R.layout.alert_dlg);
	    TextView txt = (TextView)window.findViewById(R.id.title);
	    txt.setText(title);
	    sure = (Button)window.findViewById(R.id.sure);
	    cancel = (Button)window.findViewById(R.id.cancel);
		sure.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	public AlertDlg setOk(String sureMsg,View.OnClickListener listener){
		sure.setText(sureMsg);
		mListenerOk = listener;
		return this;
	}
	public AlertDlg setOkBackground(int resid){
		sure.setBackgroundResource(resid);
		// Only the red selector also switches the text colour; any other background keeps the
		// button's current colour.
		if (resid == R.drawable.btn_alert_red_selector) {
			sure.setTextColor(dlg.getContext().getResources().getColor(R.color.white_gray));
		}
		return this;
	}
	public AlertDlg setCancel(String cancelMsg,View.OnClickListener listener){
		cancel.setText(cancelMsg);
		mListenerCancel = listener;
		return this;
	}
	public AlertDlg setDes(String desc){
		// Null or empty text leaves the description view at the layout's own visibility.
		if (desc != null && desc.length() != 0) {
			TextView des = (TextView)dlg.findViewById(R.id.des);
			des.setMovementMethod(ScrollingMovementMethod.getInstance());
			des.setText(desc);
			des.setVisibility(View.VISIBLE);
		}
		return this;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			if (mListenerOk != null) {
				mListenerOk.onClick(v);
			}
			break;
		case R.id.cancel:
			if (mListenerCancel != null) {
				mListenerCancel.onClick(v);
			}
			break;
		}
		// Reached for either button, so a dialog with no listeners still closes.
		dlg.dismiss();
	}
}
