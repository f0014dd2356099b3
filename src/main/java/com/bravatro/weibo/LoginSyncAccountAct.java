/*
 * Lets the user sign in with a third-party account, or bind that account to the current login,
 * depending on whether a token is cached. The account being authorised is read from the cache
 * under "SyncAccount" in onCreate; without it the screen closes at once. onClick checks the inputs
 * and starts AsyncLogin, which either logs in or binds in the background. On success,
 * onPostExecute updates the account's widgets or opens the hot list, and may show InviteToAccount
 * first. The Sina registration link sends an SMS, and onActivityResult then explains how the
 * credentials arrive.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class LoginSyncAccountAct extends Activity implements View.OnClickListener{
	BaseFrame mBaseFrame;
	AsyncLogin mLoginTask;
	EditText mAccount,mPw;
	SyncAccount syncAccount;
	AutoCompletion mAutoCompletion;
	
	//若没有token,则此处需要用第三方账号登陆, 否则,登陆后仅需将第三方账号绑定到本应用账号
	boolean loginByOther = CacheService.getToken()==null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cached SyncAccount also carries the checkbox and unbind image that onPostExecute
		// updates after a successful bind.
		syncAccount=(SyncAccount) CacheService.get("SyncAccount",true);
		if(CacheService.getToken()==null)
			mBaseFrame = new BaseFrameVisitor(this,R.layout.login_sync_account);
		else
			mBaseFrame = new BaseFrameUser(this,R.layout.login_sync_account,0);
		if(syncAccount!=null){
			mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_BACK,syncAccount.accountName+"授权");
			loadControls();
			fillValues();
		}else{
			// Without a cached account there is nothing to authorise, so loadControls and
			// fillValues are skipped.
			this.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Shown for any request and result code. The SMS intent with request code 100 is the only
		// activity started for a result here.
		String msg="用户名和密码将在1分钟内以短信形式发送到您的手机,请注意查收，" +
				"如一分钟内未收到短信下行,请使用手机号码作为用户," +
				"手机号码后六位作为密码尝试登录。";
		new AlertDialog.Builder(this)
		.setTitle("注册微博")
		.setMessage(msg)
		.setPositiveButton("确定",null)
		.show();
	}
	
	@Override
	protected void onDestroy() {
		// Asks a running login to stop so the background work is not left going after the activity
		// is gone.
		if(mLoginTask!=null&&mLoginTask.isActive())
			mLoginTask.requestStop();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
		case R.id.cancel:finish();break;
		case R.id.sure:
			// Ignores taps while a login is in progress, so only one AsyncLogin runs at a time.
			if(mLoginTask!=null&&mLoginTask.isActive())
				break;
			if(mAccount.getText().toString().trim().length()==0||
					mPw.getText().toString().trim().length()==0){
				Toast.makeText(this, "请输入您的账号和密码!", Toast.LENGTH_SHORT).show();
				break;
			}
			mLoginTask = new AsyncLogin(this);
			mLoginTask.execute();
			break;
		case R.id.layout_sina_regist:
			String msg="发短信注册新浪微博,费用0.1元,由运营商收取。\n" +
					"1.发送注册短信新浪不收取任何费用,您仅需支付由运营商收取的标准短信费。\n" +
					"2.手机号仅用于个人登录，其他用户不可见。";
			new AlertDialog.Builder(this)
			.setTitle("注册微博")
			.setMessage(msg)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String sms="我正在使用#示例视频#手机客户端分享视频到新浪微博,简单方便,节省流量。你也一起来玩吧！@示例视频";
					// The recipient number depends on the phone's operator; see getSinaSmsRegist.
					Intent intentSms=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+getSinaSmsRegist()));
					intentSms.putExtra("sms_body", sms);
					startActivityForResult(intentSms, 100);
				}
			})
			.setNegativeButton("取消",null)
			.show();
			break;
		}
	}

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mAccount = (AutoCompleteTextView)findViewById(R.id.account);
		mPw = (EditText)findViewById(R.id.password);
		mAccount.setHint("请输入您的"+syncAccount.accountName+"账号");
		mPw.setHint("请输入您的"+syncAccount.accountName+"密码");
		// The SMS registration link only applies to accounts whose name contains the Sina name, so
		// it is hidden for all others.
		if(syncAccount.accountName.indexOf("新浪")==-1)
			findViewById(R.id.layout_sina_regist).setVisibility(View.GONE);
		else
			findViewById(R.id.layout_sina_regist).setOnClickListener(this);
		
		//设置自动完成账号名称
		mAutoCompletion = AutoCompletion.getInstance(0);
		String[]values = mAutoCompletion.getAutos();
		if (values != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, values);
			mAccount.setAdapter(adapter);
		}
	
	}
	
	private void fillValues(){
		String[] values=Prefers.getPrefers().getLoginAccount();
		// Saved credentials hold the account name at index 0 and the account id as a string at
		// index 2. The name is prefilled only when that id matches this account, for example id 22
		// compared with "22".
		if(values[0]!=null&&values[2]!=null&&values[2].equals(syncAccount.accoutId+""))
		{
			mAccount.setText(values[0]);
			mPw.requestFocus();
		}
	}

	private class AsyncLogin extends LoaderAsyncTask{
		String name,pw;
		public AsyncLogin(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService=new UserService();
			mService=userService;
			// The trimmed name is kept in a field so that onPostExecute can add it to the
			// autocomplete list after a success.
			name=mAccount.getText().toString().trim();
			pw=mPw.getText().toString().trim();
			Boolean b;
			if(loginByOther){ //登陆
				LoginUser loginUser=userService.login(name, pw,syncAccount.accoutId+"");
				if(loginUser!=null){
					CacheService.getService().cacheUser(loginUser);
					Prefers.getPrefers().saveAccount(name,pw, syncAccount.accoutId+"");
					// Records whether the server wants an invite offered; onPostExecute reads it
					// for account 22.
					syncAccount.inviteMe=loginUser.inviteToAccount; 
					b=true;
				}else
					b=false;
			}
			else
				b=userService.addBindingAccount(syncAccount, name, pw);
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result, for example from an interrupted task, is treated as failure.
			if(result==null)
				result=false;
			if(result){
				// Reloads the bound-account list so that other screens see the new login or
				// binding.
				SyncAccountService.getService().AsyncLoadSyncAcc();
				//成功之后进入到热门
				if(loginByOther){
					Intent intent=new Intent(LoginSyncAccountAct.this,HotAct.class);
					intent.putExtra("RedirectIntent", new Intent(LoginSyncAccountAct.this, HomeAct.class));
					intent.putExtra("IsFinish", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if(syncAccount.accoutId==22 && syncAccount.inviteMe){
						(new InviteToAccount()).show(LoginSyncAccountAct.this, true, intent);
						// The progress toast is cancelled so it does not sit over the invite
						// dialog; the dialog then finishes this screen and starts the intent
						// itself.
						mToast.cancel();
					}else 
						startActivity(intent);
				}
				else{
					// Set before super.onPostExecute, which runs for every outcome.
					mToastStr=syncAccount.accountName+"授权成功!";
					syncAccount.binded=1;
					syncAccount.checkBox.setChecked(true);
					syncAccount.unbindImageView.setVisibility(View.VISIBLE);
					if(syncAccount.accoutId==22 && syncAccount.inviteMe){
						(new InviteToAccount()).show(LoginSyncAccountAct.this, true, null);
						mToast.cancel();
					}else 
						finish();
				}
				mAutoCompletion.save(name);
			}
			
			super.onPostExecute(result);
		}
	}
	
	public static class InviteToAccount{
		/**
		 * Shows a dialog that cannot be dismissed and that offers to post an editable invite
		 * message for account type 22. Both buttons finish the activity when finish is true and
		 * then start intent when it is non-null. The post runs on a new thread, and the thanks
		 * toast appears without waiting for its result.
		 */
		public void show(final Activity context, final boolean finish,final Intent intent){
			View view = LayoutInflater.from(context).inflate(R.layout.invite_to_account, null);
			final EditText msg=(EditText)view.findViewById(R.id.invite_msg);
			msg.setText("我正在使用#示例视频#手机视频分享应用，可以用手机发布视频微博，感觉还不错，大家快来体验吧。 官方网址：http://www.video.example/idx/sina @示例视频");
			AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle("推荐给新浪微博好友").setView(view)
			.setNegativeButton("发布到新浪微博", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					(new Thread(){public void run() {
						new UserService().inviteByOtherAccount(22, msg.getText().toString());
					};}).start();
					Toast.makeText(context, "已发送, 感谢您对示例视频的支持！", Toast.LENGTH_SHORT).show();
					if(finish)
						context.finish();
					if(intent!=null)
						context.startActivity(intent);
				}
			})
			.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(finish)
						context.finish();
					if(intent!=null)
						context.startActivity(intent);
				}
			}).create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	private String getSinaSmsRegist(){
		String op = NetManager.getOperator();
		String ret = null;
		// Chooses the registration number from the operator prefix: 186 gives the Unicom constant,
		// 189 gives the Telecom constant, and anything else gives the Mobile constant. A fixed
		// number is used if the chosen constant is null.
		if(op.startsWith("186")){
			ret = ServerConst.SINA_UNICOM;
		}else if(op.startsWith("189")){
			ret = ServerConst.SINA_CT;
		}else{
			ret = ServerConst.SINA_CMCC;
		}
		if(ret==null)
			ret="123987651032";
		return ret;
	}
}
