/*
 * Shows the "More" menu screen, whose onClick sends each row to its own sub-activity, some behind
 * AppHelper guest or permission checks. onResume re-registers the image handler, refreshes the
 * frame and shows a new-version hint. If the screen was created during a guest session, onResume
 * also switches the home and logout rows to match the current login state. The theme screen's
 * result refreshes the theme label, and the version row runs AsyncVersionCheck, which shows either
 * a download dialog or a toast.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Version;
import com.bravatro.weibo.set.ClientSetAct;
import com.bravatro.weibo.set.PrivateSetAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.UserManageAct;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.quatanix.setting.AboutActivity;

public class MoreAct extends Activity  implements View.OnClickListener{
	LoadImgHandler mHandler = new LoadImgHandler();
	/**
	 * Recorded once at creation; only when it is true does onResume update the home and logout
	 * rows, so a guest who logs in from here sees "我的主页".
	 */
	boolean mGuestCreate;
	BaseFrameUser mBaseFrame;
	int mChceckType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseFrame = new BaseFrameUser(this,R.layout.more,true,R.id.bar_main_more);
		mBaseFrame.setBar(0, "更多功能");
		// Clears new-item indicator 1 each time this screen is created.
		Prefers.getPrefers().removeIndicateNew(1);
		mGuestCreate = CacheService.isGuestLogin();
		loadControls();
	}
	@Override
	protected void onResume() {
		LoaderService.getService().setHandler(mHandler);
		mBaseFrame.resume();
		super.onResume();
		// findNewVersion returns null when no newer version is known; otherwise its value fills
		// the hint text.
		if(Upgrader.get().findNewVersion()!=null)//有新版本
			((TextView)findViewById(R.id.version_new)).setText("(发现最新 V"+Upgrader.get().findNewVersion()+")");
		if(mGuestCreate)
		{
			TextView txtHome = (TextView)findViewById(R.id.txt_home);
			if(CacheService.isGuestLogin())
			{
				findViewById(R.id.layout_logout).setVisibility(View.GONE);
				txtHome.setTextColor(this.getResources().getColor(R.color.green));
				txtHome.setText("登录 / 注册");
			}
			else {
				findViewById(R.id.layout_logout).setVisibility(View.VISIBLE);
				txtHome.setTextColor(this.getResources().getColor(R.color.base));
				txtHome.setText("我的主页");
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The theme label is refreshed for any result, whatever the result code.
		this.setThemeNow();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.refresh:
			AppHelper.startActivityWithPermission(this, new Intent(this,FriendFindAct.class));
			break;
		case R.id.layout_video:
			// Camera session values are reset before the video template screen opens.
			CameraAct.resetCameraSessionVar();
			startActivity(new Intent(this,ModelVideoAct.class));
			break;
		case R.id.layout_help:
			startActivity(new Intent(this,PrefaceGallery.class).putExtra("Help_show_only", true));
			break;
		case R.id.layout_home:
			if (AppHelper.checkGuestPermission(this))
				startActivity(new Intent(this,HomePageAct.class));
			break;
		case R.id.layout_favs:
			startActivity(new Intent(this,FavoritesAct.class));
			break;
		case R.id.layout_user_manage:
			AppHelper.startActivityWithPermission(this, new Intent(this,UserManageAct.class));
			break;
		case R.id.layout_theme:
			// Started for a result so that returning lands in onActivityResult, which refreshes
			// the theme label.
			startActivityForResult(new Intent(this,ThemeSkinAct.class),231721);
			break;
		case R.id.layout_private_set:
			startActivity(new Intent(this,PrivateSetAct.class));
			break;
		case R.id.layout_param_set:
			startActivity(new Intent(this,ClientSetAct.class));
			break;
		case R.id.layout_account:
			AppHelper.startActivityWithPermission(this, new Intent(this,AccountManageAct.class));
			break;
		case R.id.layout_logout:
			 // Logout runs only from the confirm dialog's click listener, not directly on the tap.
			 new AlertDlg2(this, "确认 退出当前账号？", true).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseFrameUser.logout(MoreAct.this);					
				}
			}).show();
			break;
		case R.id.layout_version:
			new AsyncVersionCheck().execute();
			break;
		case R.id.layout_suggest:
			startActivity(new Intent(this,InfoFeedbackAct.class));
			break;
		case R.id.layout_about:
			startActivity(new Intent(this,AboutActivity.class));
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			mBaseFrame.onKeyBack();
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	private void loadControls()
	{
		ImageView inviteUserTop = (ImageView)findViewById(R.id.refresh);
		inviteUserTop.setImageResource(R.drawable.invite_user);
		inviteUserTop.setVisibility(View.VISIBLE);
		inviteUserTop.setOnClickListener(this);

		// Every row here shares this activity as its click listener and is handled in onClick.
		int[] itemIds = new int[]{R.id.layout_home,R.id.layout_video,R.id.layout_user_manage,
				R.id.layout_theme,R.id.layout_private_set,R.id.layout_param_set,R.id.layout_account
				,R.id.layout_version,R.id.layout_suggest,R.id.layout_logout,R.id.layout_help
				,R.id.layout_about,R.id.layout_favs};
		int length = itemIds.length;
		for(int i=0;i<length;i++)
			findViewById(itemIds[i]).setOnClickListener(this);
		// The help row keeps its listener but is hidden when the config flag is false.
		if(!Config.GALLERY_HELP_EXIST)
			findViewById(R.id.layout_help).setVisibility(View.GONE);
		setThemeNow();
	}
	private void setThemeNow()
	{
		TextView textView = (TextView)findViewById(R.id.theme_now);
		// The current theme name is read from the stored preferences, with "天蓝" as the fallback.
		textView.setText(Prefers.getPrefers().getValue("1000", "天蓝"));
		View viewSign = findViewById(R.id.theme_new);
		// The theme row's "new" badge follows indicator 2.
		if(Prefers.getPrefers().indicateNew(2))
			viewSign.setVisibility(View.VISIBLE);
		else viewSign.setVisibility(View.GONE);
	}
	private class AsyncVersionCheck extends LoaderAsyncTask
	{
		Version version;
		public AsyncVersionCheck()
		{
			// The checking string is passed to the base task while the check runs.
			super(R.string.txt_checking,MoreAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// A null version means no newer release was found.
			version = Upgrader.get().checkNew(true);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A found version shows a download dialog; otherwise the toast tells an up-to-date
			// client apart from one with no network.
			if (version!=null) {
				new AlertDlg2(MoreAct.this, "发现新版本V"+version.ver+"，是否下载？", true)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Upgrader.get().startDown(version, MoreAct.this);					
					}
				})
				.show();
			}else if (NetManager.checkNetWork()) {
				mToastStr = "当前已经是最新版本！";
			} else {
				mToastStr = "您的网络好像没有开启，请重试！";
			}
			// The base onPostExecute runs last, after mToastStr has been set.
			super.onPostExecute(result);
		}
	}
}
