/*
 * Runs the second registration screen: nickname, gender, province and city, plus a password in one
 * mode only. loadControls picks the mode from CacheService.getToken(). With a token, the password
 * row is hidden and submitting calls registUserInfo, then opens RegistCAct. Without one,
 * mSmsRegist is set, the password is required, and submitting calls registSms, stores the token,
 * user id and credentials, may send an SMS, and opens ContactsSelAct. The nickname is checked
 * locally on focus loss and in the background for existence, and AsyncSubmit checks it on the
 * server again before registering. Choosing a province reloads the city spinner from AreaDB, and
 * both spinners are preselected by matching a saved location string.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.AreaDB;
import com.bravatro.weibo.widget.CheckImage;
import com.bravatro.weibo.widget.ItemClickedListener;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.MySpiner;

import java.util.List;

public class RegistBAct extends Activity implements View.OnClickListener,ItemClickedListener{
	
	EditText mEditNick;
	ImageView mNickIndicator;
	TextView mNickNotice;
	
	EditText mEditPw;
	ImageView mPwIndicator;
	TextView mPwNotice;
	
	/**
	 * Set only in loadControls, when no token is cached. It chooses both the password requirement
	 * and the submit path.
	 */
	boolean mSmsRegist;//判断是否通过手机方式来注册用户
	
	MySpiner spinner_province;
	Spinner  spinner_city;
	/**
	 * The province position last handled by onClick(int); it starts at 0. The preselection in
	 * loadSpinner does not update it: if position 5 is preselected, spinner_index stays 0, so a
	 * later report of position 5 still reloads the cities once.
	 */
	int spinner_index;//定义spinner中的条目值。
	
	NickExistCheck mNickExistCheck;
	FocusChangeListener mFocusChangeListener;
	
	AsyncSubmit mAsyncSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_b);
		
		mFocusChangeListener = new FocusChangeListener();
		loadControls();
		// Relies on loadControls having set mSmsRegist. In SMS mode, recommended users are loaded
		// only after a successful submit.
		if(!mSmsRegist)
			new LoadRecommendThread().start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks a pending submit to stop when the screen is destroyed.
		if(mAsyncSubmit != null)
			mAsyncSubmit.requestStop();
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.next_step:
			// Ignores presses while a submit is active.
			if(mAsyncSubmit == null || !mAsyncSubmit.isActive()){
				if(checkNick() == null
				&& (findViewById(R.id.layout_pw).getVisibility() != View.VISIBLE || checkPwd() == null)){
					mAsyncSubmit=new AsyncSubmit();
					mAsyncSubmit.execute(new Void[]{});
				}else  
					findViewById(R.id.linearLayout_focus).requestFocus();
			}
		}
	}
	/**
	 * Province callback from MySpiner; it reloads the cities only when the position actually
	 * changes.
	 */
	public void onClick(int position) {
		if(spinner_index!=position){
			spinner_index=position;
			onChangeProvince();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a token is cached, the back key is swallowed. In that mode the back view is also
		// never made visible, so this step can only be left by submitting.
		if(keyCode == KeyEvent.KEYCODE_BACK && CacheService.getToken() != null){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadControls(){
		mEditNick = (EditText)findViewById(R.id.nick_name);
		mEditPw = (EditText)findViewById(R.id.password);
		
		mPwNotice = (TextView)findViewById(R.id.pwd_notice);
		mNickNotice = (TextView)findViewById(R.id.nick_notice);
		
		mPwIndicator = (ImageView)findViewById(R.id.pw_indicator);
		mNickIndicator = (ImageView)findViewById(R.id.nick_indicator);
		
		findViewById(R.id.next_step).setOnClickListener(this);
		
		// Mode switch: a cached token means only profile details are still needed; otherwise the
		// password and back button are enabled and the button text changes.
		if(CacheService.getToken() != null){
			findViewById(R.id.layout_pw).setVisibility(View.GONE);
			findViewById(R.id.pwd_notice).setVisibility(View.GONE);
		}else{ 
			mSmsRegist  = true;
			View view = findViewById(R.id.back);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
			
			mEditPw.setOnFocusChangeListener(mFocusChangeListener);
			mPwNotice.setText(R.string.notice_pw);
			
			((Button)findViewById(R.id.next_step)).setText("立即注册");
		}
		mEditNick.setOnFocusChangeListener(mFocusChangeListener);
		mNickNotice.setText(R.string.notice_nick);
		
		((CheckImage)findViewById(R.id.gender)).setText("美女", "帅哥", getResources().getColor(R.color.black), getResources().getColor(R.color.white));
		((CheckImage)findViewById(R.id.gender)).setBitmap(R.drawable.check_left, R.drawable.check_right);
		((CheckImage)findViewById(R.id.gender)).setLeftCheck(true);
		spinner_province=(MySpiner)findViewById(R.id.spinner_province);
		spinner_city=(Spinner)findViewById(R.id.spinner_city);
		spinner_province.setItemClickListener(this);//设置Spinner的监听事件。
		
		// When no provinces come back, both spinners stay empty and AsyncSubmit leaves province
		// and city unset.
		String[] provinces = new UserService().getLocation();
		if(provinces != null && provinces.length > 0)
			loadSpinner(provinces);
	}

	// 加载保存的省市信息。
	private void loadSpinner(String[] provinces) {
		if(provinces!=null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					RegistBAct.this,android.R.layout.simple_spinner_item, provinces);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_province.setAdapter(adapter);

			// The string stored under this key is searched for each province name; a missing value
			// leaves the default selection.
			String location = Prefers.getPrefers().getValue("1");
			if (location != null) {
				
				// Searches from the last index down and stops at the first hit. If the saved text
				// contains the names at indices 2 and 7, index 7 is selected.
				for (int i = provinces.length - 1; i > -1; i--) {
				if (location.indexOf(provinces[i]) != -1) {
					spinner_province.setSelection(i);
						break;
					}
				}
			}
			// Runs whether or not a province matched, so the city list always follows the current
			// selection.
			onChangeProvince();//加载相关城市信息
		}
	}
	private void onChangeProvince(){
		Object ob = spinner_province.getSelectedItem();
		if (ob != null) {
			String province = ob.toString();
			AreaDB db=new AreaDB();
			// Cities come back as one semicolon-separated string: "A;B;C" gives three entries. A
			// null or blank value returns early and keeps the previous city adapter.
			String citys=db.getCitys(province);
			if(citys==null||citys.trim().length()==0)
				return;
			String[]cityArr=citys.split(";");
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityArr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_city.setAdapter(adapter);			
			// Uses the same saved string and last-match-wins search as the province list.
			String location = Prefers.getPrefers().getValue("1");
			
			if(location!=null){
				int i;
				for (i = cityArr.length - 1; i > -1; i--) {
					if (location.indexOf(cityArr[i]) != -1) {
						spinner_city.setSelection(i);
						break;
					}
				}
			}
		}
	}
	
	private String checkPwd(){
		String err = ValidateHelper.checkPw(mEditPw.getText().toString());
		if(err != null)
			displayNotice(mPwNotice, mPwIndicator, false, err, 0);
		else 
			displayNotice(mPwNotice, mPwIndicator, true, null, R.string.notice_pw);
		return err;
	}
	
	/**
	 * Like the email check on the first screen, this returns only the local rule error. The
	 * existence result from NickExistCheck is shown but never returned.
	 */
	private String checkNick(){
		String err = ValidateHelper.chceckNick(mEditNick.getText().toString());
		if(err != null)
			displayNotice(mNickNotice,mNickIndicator, false, err, 0);
		else{
			displayNotice(mNickNotice,mNickIndicator,true,null,R.string.notice_nick);
			
			// Starts a fresh existence check when there is none or the nickname changed, and
			// cancels the outdated one.
			if(mNickExistCheck == null || !mNickExistCheck.isValidCheck()){
				if(mNickExistCheck != null)
					mNickExistCheck.cancel(true);
				
				mNickExistCheck = new NickExistCheck();
				mNickExistCheck.execute(new Void[]{});
			}else if(mNickExistCheck.mExist && mNickExistCheck.isValidCheck()){
				displayNotice(mNickNotice, mNickIndicator, false, null, R.string.notice_nick_exist);
			}
		}
		return err;
	}
	
	/**
	 * Same contract as on the first screen: the indicator may be null only when right is true.
	 */
	private void displayNotice(TextView notice,ImageView indicator,boolean right,String err,int noticeRes){
		if(right){
			if(indicator != null){
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageResource(R.drawable.indicator_right);
			}
			notice.setText(noticeRes);
			notice.setTextColor(getResources().getColor(R.color.notice_txt));
		}else{
			indicator.setVisibility(View.VISIBLE);
			indicator.setImageResource(R.drawable.indicator_err);
			notice.setTextColor(getResources().getColor(R.color.red));
			if(err != null)
				notice.setText(err);
			else
				notice.setText(noticeRes);
		}
	}
	
	private class AsyncSubmit extends LoaderAsyncTask{
		/**
		 * Read when the click builds the task, so later typing does not change the submitted
		 * values.
		 */
		String nickChecking = mEditNick.getText().toString().trim();
		String pw = mEditPw.getText().toString().trim();
		boolean bExistNick;
		AccountInfo mAccountInfo = new AccountInfo();
		
		public AsyncSubmit(){
			super(RegistBAct.this);
			
			//基本信息。
			mAccountInfo.nickName = nickChecking;
			// Passes SEX_FEMALE then SEX_MALE, in the same left/right order in which loadControls
			// set the gender labels and bitmaps.
			mAccountInfo.sex = ((CheckImage)findViewById(R.id.gender)).getValue(AccountInfo.SEX_FEMALE, AccountInfo.SEX_MALE);
			Object province = spinner_province.getSelectedItem();
			Object city = spinner_city.getSelectedItem();
			// Province and city stay unset when the spinners have no selection.
			if(province != null)
				mAccountInfo.province = province.toString();
			if(city != null)
				mAccountInfo.city = city.toString();
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			UserService service = new UserService();
			mService = service;
			// Returning true with bExistNick set marks a taken nickname, so onPostExecute shows
			// the error instead of moving on.
			bExistNick = service.checkNickExist(nickChecking);
			if(bExistNick)
				return true;

			// SMS mode registers the full account with the password; the other mode only adds
			// profile details to the account behind the cached token.
			if(mSmsRegist){
				if(service.registSms(pw,mAccountInfo)){
					String xml = service.getXml();
					CacheService.getService().userToken = Helper.getXmlContent(xml, ConstService.ELE_USER_TOKEN);
					CacheService.getService().userId = Long.parseLong(Helper.getXmlContent(xml, ConstService.ELE_USER_ID));
					
					Prefers.getPrefers().saveAccount(nickChecking, pw, null, null);
					
					// The response may name a number and a text to send. The SMS goes out only
					// when both are non-empty and the text is under 65 characters, and "+86" is
					// removed, so "+86123" becomes "123".
					String smsNum = Helper.getXmlContent(xml, "sms_number");
					String smsTxt = Helper.getXmlContent(xml, "sms_text");
					if(!Helper.isNullEmpty(smsNum) && !Helper.isNullEmpty(smsTxt) && smsTxt.length() < 65){
						smsNum = smsNum.replace("+86", "");
						Helper.sendSms(smsNum, smsTxt);
					}
					return true;
				}else
					return false;
			}else
				return service.registUserInfo(mAccountInfo);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result == null)
				result = false;
			
			if(result){
				if(!bExistNick){
					if(mSmsRegist){
						// The "Registing" extra goes to ContactsSelAct, and recommended users are
						// fetched now because onCreate skipped them in this mode.
						startActivity(new Intent(RegistBAct.this, ContactsSelAct.class).putExtra("Registing", true));
						//加载推荐的用户。
						new LoadRecommendThread().start();
					}else
						startActivity(new Intent(RegistBAct.this, RegistCAct.class));
				}else if(bExistNick && nickChecking.equals(mEditNick.getText().toString().trim())){
					// The taken-nickname error is shown only if the field still holds the
					// submitted nickname.
					displayNotice(mNickNotice, mNickIndicator, false, null, R.string.notice_nick_exist);
				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	private class FocusChangeListener implements View.OnFocusChangeListener{

		public void onFocusChange(View v, boolean hasFocus) {
			int id = v.getId();
			if(id == R.id.password){
				if(hasFocus){
					mPwIndicator.setVisibility(View.INVISIBLE);
					displayNotice(mPwNotice, null, true, null, R.string.notice_pw);
				}
				else checkPwd();
			}else if(id == R.id.nick_name){
				if(hasFocus){
					mNickIndicator.setVisibility(View.INVISIBLE);
					displayNotice(mNickNotice, null, true, null, R.string.notice_nick);
				}
				else checkNick();
			}
		}
	}
	
	/**
	 * Background existence check for one nickname snapshot; checkNick reuses it while the text is
	 * unchanged.
	 */
	private class NickExistCheck extends AsyncTask<Void, Void, Void>{
		public boolean mExist;
		public String mNickChecking = mEditNick.getText().toString().trim();
		
		@Override
		protected Void doInBackground(Void... arg0) {
			mExist = new UserService().checkNickExist(mNickChecking); 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Reports a taken name only when the field is not focused and still matches, so
			// outdated results are dropped.
			if(mExist && !mEditNick.isFocused() && mNickChecking.equals(mEditNick.getText().toString().trim()))
				displayNotice(mNickNotice, mNickIndicator, false, null, R.string.notice_nick_exist);
		}
		
		public boolean isValidCheck(){
			return mEditNick.getText().toString().trim().equals(mNickChecking);
		}
		
	}
	
	/**
	 * Fetches recommended users off the UI thread and stores the list in CacheService under
	 * "RecommendUsers".
	 */
	private class LoadRecommendThread extends Thread{
		@Override
		public void run() {
			//处理推荐的用户
			List<UserGeneral> ls = new UserService().loadRecomUser();
			CacheService.set("RecommendUsers", ls);
		}
	}
}
