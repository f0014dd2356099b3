/*
 * Lists the user's linked third-party accounts and phone number, and lets the user link or unlink
 * each one. A row's view tag holds its BindRecord while it is linked and null otherwise. doPress
 * reads that tag to choose between bindRequest and unbindRequest. Both bind() and the unbind task
 * update the tag, so the next tap takes the opposite path. loadBindData fetches the bind list and
 * user info in a background task, and the Weibo flow needs onActivityResult to pass results on to
 * weiboAuthSdk.
 */
package com.quatanix.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.BindRecord;
import com.quatanix.model.SyncAccount;
import com.quatanix.model.UserInfo;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.openplat.qq.LoginQQAct;
import com.quatanix.openplat.sina.WeiboAuthSdk;
import com.quatanix.rmi.UserService;
import com.bravatro.weibo.wxapi.WXEntryActivity;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.support.BaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountBindActivity extends BaseActivity{
	private static final int BIND_RECORD = 1000;
	
	private WeiboAuthSdk weiboAuthSdk;
	
	/**
	 * Row views are looked up by a BindRecord's opensite_id, filled in onCreate and read when the
	 * list loads.
	 */
	private Map<Integer, View> bindMap = new HashMap<Integer, View>();
	private UserInfo userInfo;
	
	public static void startAccountBind(Context context){
		context.startActivity(new Intent(context,AccountBindActivity.class));
	}
	
	
	public void doPress(View v){
		if(v.getTag() == null)
			bindRequest(v);
		else	
			unbindRequest(v,(BindRecord)v.getTag());
	}
	
	/**
	 * Builds a confirmation dialog whose message and action depend on the tapped row, and the
	 * action runs only when the positive button is pressed. For the three platform rows, a
	 * successful bind callback is moved onto the UI thread before bind() updates the row. Without
	 * a success callback the row keeps its null tag. Any other id, the phone row included, opens
	 * PhoneBindActivity instead.
	 */
	private void bindRequest(final View view){
		final AlertDialog dialog =  new AlertDialog.Builder(this).create();
		String msg = "确定绑定手机号码";
		// The holder is final so the dialog listener can capture it, while each case assigns its
		// own inner action.
		final InnerRunner task = new InnerRunner();
		switch(view.getId()){
			case R.id.m_wx_btn:{
				msg = "确定与微信帐号绑定";
				task.inner = new Runnable() { 
					@Override
					public void run() {
						WXEntryActivity.bind(AccountBindActivity.this, "1000", new PlatHelper.BindCallback() {
							@Override
							public void success(String openId,final BindRecord bindRecord) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										bind((ViewGroup) view, bindRecord);
									}
								});
							};
						});
					}
				};
			};break;
			case R.id.m_wb_btn:{
				msg = "确定与微博帐号绑定";
				task.inner = new Runnable() { 
					@Override
					public void run() {
						weiboAuthSdk.bind(new PlatHelper.BindCallback() {
							@Override
							public void success(String openId,final BindRecord bindRecord) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										bind((ViewGroup) view, bindRecord);
									}
								});
							};
						});
					}
				};
			};break;
			case R.id.m_qq_btn:{
				msg = "确定与QQ帐号绑定";
				task.inner = new Runnable() { 
					@Override
					public void run() {
						LoginQQAct.bind(AccountBindActivity.this, "1000", new PlatHelper.BindCallback() {
							@Override
							public void success(String openId,final BindRecord bindRecord) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										bind((ViewGroup) view, bindRecord);
									}
								});
							};
						});
					}
				};
			};break;
			default:{
				task.inner = new Runnable() { 
					@Override
					public void run() {
						PhoneBindActivity.start(AccountBindActivity.this);
					}
				};
			}
		}
		dialog.setTitle("绑定");
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				task.run();
			}
		});
		dialog.show();
	}
	
	/**
	 * Request code 99 with RESULT_OK reloads the rows. Every other result, including 99 with
	 * another result code, is handed to weiboAuthSdk.callback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==99 && resultCode == Activity.RESULT_OK){
			loadBindData();
		}else weiboAuthSdk.callback(requestCode, resultCode, data);
	}
	
	/**
	 * Only the three platform rows have an unlink action; any other id returns before a dialog is
	 * shown. Because the phone row gets a tag in loadBindData, tapping it once a number is shown
	 * ends here with nothing happening.
	 */
	private void unbindRequest(final View view,BindRecord bindRecord){
		String msg = "";
		new InnerRunner();
		switch(view.getId()){
			case R.id.m_wx_btn:{
				msg = "确定与微信帐号解除绑定";
			};break;
			case R.id.m_wb_btn:{
				msg = "确定与微博帐号解除绑定";
			};break;
			case R.id.m_qq_btn:{
				msg = "确定与QQ帐号解除绑定";
			};break;
			default:
				return;
		}
		final AlertDialog dialog =  new AlertDialog.Builder(this).create();
		dialog.setTitle("解除绑定");
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final int viewSrc = view.getId();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LoaderAsyncTask(AccountBindActivity.this){
					@Override
					protected Boolean doInBackground(Void... params) {
						UserService userService = new UserService();
						this.mService = userService;
						// An id outside the three cases makes the task return false, so the row is
						// left unchanged.
						switch(viewSrc){
							case R.id.m_qq_btn:return userService.unBindPlatform("25");
							case R.id.m_wx_btn:return userService.unBindPlatform("40");
							case R.id.m_wb_btn:return userService.unBindPlatform("22");
						}
						return false;
					}
					public void onPostExecute(Boolean t) {
						// Clearing the tag sends the next tap back to bindRequest. Child 2 of the
						// row is the status text, which is reset to the unbound label in grey.
						if(t!=null && t){
							view.setTag(null);
							ViewGroup vparent = (ViewGroup) view;
							TextView tv = (TextView) vparent.getChildAt(2);
							tv.setText("未绑定");
							tv.setTextColor(Color.parseColor("#9a9a9a"));
							// Set before super.onPostExecute(t) so it is already in place when the
							// base task handles the result.
							this.mToastStr="已解除绑定";
						}
						super.onPostExecute(t);
					}
				}.execute();
			}
		});
		dialog.show();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_bind);
		setTitle(getString(R.string.setting_account_bind));
		setActionBarBack();
		// keys are the open-platform site ids
		bindMap.put(SyncAccount.ID_qq, findViewById(R.id.m_qq_btn));
		bindMap.put(SyncAccount.ID_sina, findViewById(R.id.m_wb_btn));
		bindMap.put(SyncAccount.ID_weixin, findViewById(R.id.m_wx_btn));
		loadBindData();
		 weiboAuthSdk = new WeiboAuthSdk(this);
		
	}
	
	/**
	 * Runs both server calls on the background thread, and the result is true only when the bind
	 * list is non-null. The phone row is filled whenever userInfo came back, whatever the list
	 * result was.
	 */
	private void loadBindData(){
		new LoaderAsyncTask(this){
			@Override
			protected Boolean doInBackground(Void... params) {
				UserService userService = new UserService();
				this.mService = userService;
				this.mListData = userService.bindList();
				userInfo = userService.getUser(Session.getUid());
				return this.mListData != null;
			}

			@Override
			public void onPostExecute(Boolean t) {
				super.onPostExecute(t);
				if (t) {
					@SuppressWarnings("unchecked")
					List<BindRecord> bindList = (List<BindRecord>) this.mListData;
					for (BindRecord bindRecord : bindList) {
						View view = bindMap.get(bindRecord.opensite_id);
						if(view != null){
							view.setTag(bindRecord);
							bind((ViewGroup) view, bindRecord);
						}
					}
				}
				if(userInfo != null){
					String mobile = userInfo.getMobile();
					if(mobile!=null){
						ViewGroup vparent = (ViewGroup) findViewById(R.id.m_bind_btn);
						// A synthetic record with site id 10 gives the phone row a non-null tag,
						// which routes its later taps to unbindRequest.
						BindRecord bindRecord = new BindRecord();
						bindRecord.opensite_id = 10;
						bindRecord.site_nickname=mobile;
						bindRecord.site_uid="10";
						vparent.setTag(bindRecord);
						TextView tv = (TextView) vparent.getChildAt(2);
						tv.setText(mobile);
						tv.setTextColor(Color.parseColor("#ffffff"));
					}
					
				}
			}

		}.execute();
		
		
	}
	
	/**
	 * Expects the row's child at index 2 to be the status TextView. Setting the tag marks the row
	 * as linked, and the platform nickname is shown in white.
	 */
	private void bind(ViewGroup vparent,BindRecord bindRecord){
		vparent.setTag(bindRecord);
		TextView tv = (TextView) vparent.getChildAt(2);
		tv.setTextColor(Color.parseColor("#ffffff"));
		tv.setText(bindRecord.site_nickname);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}else 
			return super.onOptionsItemSelected(item);
	}

	/**
	 * A mutable holder around a Runnable; run() does nothing while inner is unset.
	 */
	private static class InnerRunner implements Runnable{
		Runnable inner;
		@Override
		public void run() {
			if(inner != null)
				inner.run();
		}
		
	}
}
