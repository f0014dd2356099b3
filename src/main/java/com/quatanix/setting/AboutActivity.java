/*
 * Shows the about screen: onCreate fills the version label from the installed package's
 * versionName, and doPress opens CorpActivity or FunActivity depending on which button was
 * pressed.
 */
package com.quatanix.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.support.BaseActivity;

public class AboutActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setActionBarBack();
		setTitle(getString(R.string.title_activity_about));
		
		// If the package lookup fails, the exception is only printed, so the version label keeps
		// whatever text the layout gives it.
		try {
			PackageManager pm  = LibApp.APP_CONTEXT.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(LibApp.APP_CONTEXT.getPackageName(), 0);
			((TextView)findViewById(R.id.version_name)).setText("版本号 "+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Any view id other than the two buttons is ignored.
	 */
	public void doPress(View v){
		if(v.getId() == R.id.corp_btn){
			startActivity(new Intent(this,CorpActivity.class));
		}else if(v.getId() == R.id.fun_btn){
			startActivity(new Intent(this,FunActivity.class));
		}
	}
}
