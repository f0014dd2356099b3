/*
 * Login screen offering account-and-password sign-in plus a grid of third-party sync accounts.
 * onCreate first lets redirectIntent act on the IsFinish and RedirectIntent extras. Only when not
 * finishing does it record the login mode in CacheService and build the views. Password sign-in
 * runs LoginTask, which calls UserService.login in the background and, on success, saves the name
 * for autocompletion and calls loginPost. Tapping a grid account caches it as SyncAccount and
 * opens that account's login activity with AsUser set; LoginOathWebAct reads both back.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class LoginChoiceAct extends Activity implements View.OnClickListener {

	/**Login模式，值为1则增加帐号，2则保存LOGIN_FOR_INTENT。否则为普通登录*/
	int mLoginFor;
	EditText mPw;
	AutoCompleteTextView mEmail;
	AutoCompletion mAutoCompletion;
	/**
	 * Last started login task; onClick checks it so two logins never run at once.
	 */
	LoginTask mLoginTask;
	
	/**
	 * Accounts from SyncAccountService, shared by the grid adapter and the lookup in accountLogin.
	 */
	List<SyncAccount> mListAccount;
	GridAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.login_choice, BaseFrameUser.BAR_VISIBLE_BACK, "登录");
		Intent getedIntent = getIntent();
		if(!redirectIntent(getedIntent)){
			// A missing LOGIN_FOR extra defaults to LOGIN_FOR_LOGIN, and the mode is cached for
			// other screens to read.
			mLoginFor = getedIntent.getIntExtra("LOGIN_FOR", LoginUser.LOGIN_FOR_LOGIN);
			// Guest-switch mode also caches the intent carried in "LOGIN_FOR_INTENT".
			CacheService.set("LOGIN_FOR", mLoginFor);
			if(mLoginFor==LoginUser.LOGIN_FOR_GUEST_SWITCH){
				CacheService.set("LOGIN_FOR_INTENT", getedIntent.getParcelableExtra("LOGIN_FOR_INTENT"));	
			}
			
			loadControls();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		// A new intent delivered to this running instance can also finish it or launch its
		// redirect target. Its LOGIN_FOR is not read again.
		super.onNewIntent(intent);
		redirectIntent(intent);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Only emptiness is checked, and the same variable is then reused for the password.
			String email = mEmail.getText().toString().trim();
			if(email.length()==0){
				Toast.makeText(this, "请输入登录账号!", Toast.LENGTH_SHORT).show();	
				break;			
			}
			email = mPw.getText().toString().trim();
			if(email.length()==0){
				mPw.requestFocus();
				Toast.makeText(this, "请输入登录密码!", Toast.LENGTH_SHORT).show();	
				break;			
			}
			// Taps while the previous task is still active are ignored.
			if(mLoginTask!=null &&mLoginTask.isActive())
				break;
			mLoginTask = new LoginTask();
			mLoginTask.execute();
			
			// The keyboard is hidden after the task starts, using the password field's window
			// token.
			AppHelper.hideSoftInput(this, mPw.getWindowToken());
			break;
		case R.id.regist://用户注册
			startActivity(new Intent(this, RegistAct.class));
			break;
		case R.id.pw_find:
			startActivity(new Intent(this, PwForgetAct.class));
			break;
		}
	}
	
	/**
	 * Finishes when IsFinish is true and, separately, starts any Intent found under
	 * RedirectIntent, so both can happen together. The return value tells onCreate to skip setup
	 * for a finishing instance.
	 */
	private boolean redirectIntent(Intent intent){
		boolean isFinish = intent.getBooleanExtra("IsFinish", false);
		if(isFinish)
			finish();
		Parcelable intentParcel = intent.getParcelableExtra("RedirectIntent");
		if(intentParcel!=null)
			startActivity((Intent)intentParcel);
		return isFinish;
	}
	
	/**
	 * An accountId other than -1 replaces act with the listed account whose accoutId matches, if
	 * there is one. The grid passes -1, so its own item is used as is. A null act does nothing.
	 */
	private void accountLogin(SyncAccount act, int accountId){
		if(accountId!=-1 && mListAccount!=null){
			for(SyncAccount ac: mListAccount){
				if(ac.accoutId==accountId){
					act = ac;
					break;
				}
			}
		}
		if(act!=null){
			CacheService.set("SyncAccount", act);
			// The account is cached before the start so the launched activity can read it back
			// under SyncAccount.
			startActivity(new Intent(this, act.getLoginActClass()).putExtra("AsUser", true));
		}
	}
	
	

	private void loadControls(){
		int[] arrId = {R.id.back, R.id.sure, R.id.regist, R.id.pw_find};
		for(int id : arrId){
			findViewById(id).setOnClickListener(this);
		}
		mEmail = (AutoCompleteTextView)findViewById(R.id.email);
		mPw = (EditText)findViewById(R.id.password);
		TextView titleMain =(TextView)findViewById(R.id.title);		
		titleMain.setText("登录");
		// Only the add-account mode changes the title; every other mode keeps the default login
		// title.
		if(mLoginFor==LoginUser.LOGIN_FOR_USER_GROUP)
			titleMain.setText("添加账号");
		else if(mLoginFor==LoginUser.LOGIN_FOR_GUEST_SWITCH)
			titleMain.setText("登录");
		
		
		mListAccount = SyncAccountService.getService().getAccounts();		
		GridView gridView = (GridView)findViewById(R.id.grid);
		mAdapter = new GridAdapter();
		mAdapter.setListItems(mListAccount);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SyncAccount act = mAdapter.getItem(position);
				accountLogin(act, -1);	
			}
		});
		
		fillDefaultUser();
	}
	
	/**
	 * Prefills the account name only when the saved entry has a first element, a null third
	 * element, and a first element that is not the literal Visitor*User. A null autocompletion
	 * array leaves the field without a dropdown.
	 */
	private void fillDefaultUser(){
		String[] loginInfo = Prefers.getPrefers().getLoginAccount();
		if(loginInfo[0]!=null&&loginInfo[2]==null && !loginInfo[0].equals("Visitor*User")){
			mEmail.setText(loginInfo[0]);
		}
		
		mAutoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_LOGIN_NAME);
		String[] array = mAutoCompletion.getAutos();
		if(array!=null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginChoiceAct.this,	android.R.layout.simple_dropdown_item_1line, array);
			mEmail.setAdapter(adapter);
		}
	}
	
	private class GridAdapter extends ListBaseAdapter<SyncAccount>{
		LayoutInflater mInflater;		
		public GridAdapter(){
			mInflater = LayoutInflater.from(LoginChoiceAct.this);
		}		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView==null){
				convertView = mInflater.inflate(R.layout.account_share_grid_item, null);				
				viewHolder =new ViewHolder();					
				viewHolder.logo =(ImageView)convertView.findViewById(R.id.logo);
				viewHolder.title =(TextView)convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);					
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			SyncAccount act = getItem(position);
			SyncAccountService.getService().drawLogo(viewHolder.logo, act);
			viewHolder.title.setText(act.accountName);			
			return convertView;
		}		
		private class ViewHolder{
			ImageView logo;
			TextView title;
		}
		
	}
	
	/**
	 * The field initialisers capture email and password when the task is built on the UI thread.
	 * The background login therefore works on plain strings, and later edits do not affect it.
	 */
	private class LoginTask extends LoaderAsyncTask{
		
		String email = mEmail.getText().toString().trim();
		String pw = mPw.getText().toString().trim();
		LoginUser loginUser;
	    public LoginTask() {
			super(LoginChoiceAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			loginUser = ((UserService)mService).login(email, pw);
			// A non-null LoginUser means success.
			return loginUser!=null? true:false;
		}
		
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure before it is unboxed.
			if(result==null) result = false;
			if(result){
	            // The name is saved for autocompletion only after a successful login.
	            mAutoCompletion.save(email);
	            loginUser.loginPost(Long.MAX_VALUE, LoginChoiceAct.this);
			}
			
			super.onPostExecute(result);
		}

		
	}
}
