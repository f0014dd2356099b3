/*
 * Shows one alert dialog chosen by the int extra "Type", acts on the button the user presses, and
 * closes the activity once the dialog is dismissed. An unknown type finishes the activity at once.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.widget.AlertDlg2;

/**
 * 从后台弹出的提示框。Type 1: 登录已失效, 重新登录; Type 2: 升级包下载完毕, 安装。
 */
public class DlgAlertAct extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Types other than 1 and 2, or a missing extra (0), reach the else branch and close the
		// activity without showing a dialog.
		mType = getIntent().getIntExtra("Type", 0);
		AlertDlg2 dlg;
		if (mType == 1)
			dlg = new AlertDlg2(this, "登录已失效，请重新登录", true).setOk("重新登录");
		else if (mType == 2)
			dlg = new AlertDlg2(this, "新版本下载完毕,现在安装？", true).setCancel("稍后提醒", true);
		else {
			finish();
			return;
		}
		dlg.setClickListener(this);
		dlg.setOnDismissListener(this);
		dlg.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// For type 1, every button leads to logout. For type 2, the dialog's button id in which
		// decides between installing now and asking again later.
		if (mType == 1)
			BaseFrameUser.logout(this);
		else if (which == R.id.ok)
			Upgrader.get().installNow(this);
		else if (which == R.id.cancel)
			Upgrader.get().noticeLater();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The activity exists only to host the dialog, so closing the dialog in any way also ends
		// the activity.
		finish();
	}
}
