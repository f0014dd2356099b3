/*
 * Shows and edits the logged-in user's profile: nickname, avatar, bio, tag, company, school,
 * birthday, gender, city, phone binding and identity verification. The account is taken from
 * BeanCache under "HostUserInfo" or, on a miss, fetched by LoadAsync, then copied into the views
 * by fillValues. Edits stay in the views, or in sexNew and mNewBitmap, until save, when submit
 * copies them into mAccountInfo and sends them to the server from the background task.
 * mOperateType tells LoadAsync whether to load (0) or save (1), so it must be set before
 * startLoadAsync.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.ImgCropSelectAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.AlertDlgCity;
import com.bravatro.weibo.widget.AlertDlgDate;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.ByteArrayOutputStream;

import widget.RadioGroup;
import widget.RadioGroupPlain;

public class AccountInfoEditAct extends Activity implements OnClickListener {
	LoadAsync mLoadAsync;
	int mOperateType;	//0-获取信息,1-编辑信息
	
	EditText mEditNick;
	TextView mTxtCity,mTxtBirthday; 
	RadioGroupPlain mGenderGroupPlain;
	/**
	 * Pending gender, compared with mAccountInfo.sex by isChanged; it is 0 until fillValues sets
	 * it from the model.
	 */
	int sexNew;
	
	Userinfo mUserinfo;
	AccountInfo mAccountInfo;
	/**
	 * Avatar picked but not yet uploaded; while non-null the screen counts as changed, and a
	 * successful upload clears it.
	 */
	Bitmap mNewBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.account_info_edit,BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,"个人信息管理");
		
		//获取加载用户信息
		mUserinfo = (Userinfo) BeanCache.get().get("HostUserInfo");
		// On a cache miss mAccountInfo stays null, and the load task started below fetches it from
		// the server.
		if(mUserinfo!=null){
			mAccountInfo = mUserinfo.accountInfo;
		}

		//各控件初始化
		loadControls();

		//加载用户数据(如果需要加载)
		startLoadAsync();
		
		//默认隐藏软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//登录判断
		if(null==CacheService.getLoginUser()){
			// Runs on every return to the screen, so a logout elsewhere closes this editor.
			finish();
		}
	}


	//按钮事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_profile_update://头像更多操作
			ImgCropSelectAct.imgSelect(this, true, profileSaveer);
			break;
		case R.id.layout_birthday:	//修改生日
			if(mAccountInfo==null)
				break;
			
			// Defaults to 1990-06-01; otherwise it parses the displayed text rather than the
			// model, so an unsaved pick is reused, e.g. "1985-03-07" gives {1985,3,7}.
			int[] date = new int[]{1990,6,1};
			if(mAccountInfo.birthDay!=null){
				String[] arr = mTxtBirthday.getText().toString().split("-");
				if(arr!=null && arr.length==3){
					date[0] = Helper.parseInteger(arr[0]);
					date[1] = Helper.parseInteger(arr[1]);
					date[2] = Helper.parseInteger(arr[2]);
				}
			}
			new AlertDlgDate(this, date, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Formats whatever the shared array holds when the listener fires, e.g.
					// {1985,3,7} becomes "1985-03-07".
					mTxtBirthday.setText(String.format("%d-%02d-%02d", date[0],date[1],date[2]));
				}
			});
			break;
		case R.id.layout_pw_modify://修改密码
			startActivity(new Intent(this, PwModifyAct.class));
			break;
		case R.id.layout_phone_bind://绑定手机
			// Opens binding only when no phone is stored or it has at most 10 characters; an
			// 11-digit bound number ignores the click, and unbinding goes through bind_cancel.
			if(mAccountInfo!=null && (mAccountInfo.bindedPhone==null||mAccountInfo.bindedPhone.length()<=10)){
				Intent intent = new Intent(this, PhoneBindAct.class);
				startActivityForResult(intent, 98);
			}
			break;
		case R.id.bind_cancel://取消绑定手机
			Intent intent = new Intent(this, PhoneBindAct.class);
			// Unbinding reuses request code 98, and onActivityResult tells the cases apart by
			// whether a "Phone" extra comes back.
			intent.putExtra("Phone", mAccountInfo.bindedPhone).putExtra("Action", PhoneBindAct.OP_CANCEL_BIND);
			startActivityForResult(intent, 98);
			break;
		case R.id.layout_real://实名认证
			if(mAccountInfo==null)
				break;
			int status = mAccountInfo.identityStatus;
			// Unverified and failed may resubmit, passed is final, and any other value is shown
			// as under review.
			if(status==AccountInfo.ID_VERIFY_NO||status==AccountInfo.ID_VERIFY_FAIL){
				startActivityForResult(new Intent(this,IDEditAct.class), 97);
			}else if(status == AccountInfo.ID_VERIFY_OK){
				Toast.makeText(this,"认证已通过,不可修改", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this,"认证正在审核中", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_des://简介
			if(mAccountInfo!=null){
				TextView editText = (TextView) findViewById(R.id.des);
				WritePublishAct.start(this, editText,"简介修改");
				mEditNick.clearFocus();
			}
			break;
		case R.id.layout_tag://标签
			if(mAccountInfo!=null){
				TextView editText = (TextView) findViewById(R.id.tag);
				WritePublishAct.start(this, editText,"标签修改");
			}
			mEditNick.clearFocus();
			break;
		case R.id.layout_corp://公司
			if(mAccountInfo!=null){
				TextView editText = (TextView) findViewById(R.id.corp);
				WritePublishAct.start(this, editText,"公司修改");
			}
			mEditNick.clearFocus();
			break;
		case R.id.layout_school://学校
			if(mAccountInfo!=null){
				TextView editText = (TextView) findViewById(R.id.school);
				WritePublishAct.start(this, editText,"学校修改");
			}
			mEditNick.clearFocus();
			break;
		case R.id.layout_area://地区选择
			// The listener reads this same two-slot array after the dialog, so the city text
			// changes only when both slots are non-null.
			final String[] arr = getCity();
			new AlertDlgCity(this, arr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(arr[0]!=null && arr[1]!=null){
						mTxtCity.setText(arr[0]+"-"+arr[1]);
					}
				}
			});
			break;
		case R.id.back:	//返回按钮
			checkExitSave();
			break;
		case R.id.submit://保存
			String nick = mEditNick.getText().toString().trim();
			String err = ValidateHelper.chceckNick(nick);
			// An invalid nickname is still accepted when it equals the current login nickname;
			// setting mOperateType to 1 makes the task save instead of load.
			if(err==null || nick.equals(CacheService.getLoginUser().nickName)){
				mOperateType = 1;
				startLoadAsync();
			}else{
				mEditNick.requestFocus();
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	//拦截Back事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is always consumed here so unsaved edits can be offered for saving first.
		if(keyCode==KeyEvent.KEYCODE_BACK){	//返回操作
			checkExitSave();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	//退出状态检查--是否将修改内容保存
	private void checkExitSave(){
		if(!isChanged()){
			finish();
		}else{
			// "Yes" replays the submit click, so the same nickname check and save path run; "No"
			// discards the edits and closes.
			AlertDlg2 alertDlg2 = new AlertDlg2(this, "个人信息已修改，是否保存?", true);
			alertDlg2.setOk("是").setCancel("否", true)
					.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==R.id.ok){
						AccountInfoEditAct.this.onClick(findViewById(R.id.submit));
					}else{
						finish();
					}
				}
			});
			alertDlg2.show();
		}
	}
	private boolean isChanged(){
		if(mAccountInfo!=null){
			// City and phone are not compared, so a city-only edit exits without the save prompt;
			// with no account loaded nothing counts as changed.
			if(mNewBitmap!=null || !isSame(R.id.nick_name,mAccountInfo.nickName) ||
					!isSame(R.id.des, mAccountInfo.content) ||
					!isSame(R.id.tag, mAccountInfo.tag) ||
					!isSame(R.id.corp, mAccountInfo.corp)||
					!isSame(R.id.school, mAccountInfo.school)||
					!isSame(R.id.birthday, mAccountInfo.birthDay)||
					sexNew!=mAccountInfo.sex){
				return true;
			}
		}
		return false;
	}
	private boolean isSame(int res, String ori){
		String txt = ((TextView)findViewById(res)).getText().toString();
		// A null model field is treated as "", so an empty view against a null field counts as
		// unchanged.
		return txt.equals(ori==null?"":ori);
	}
	
	//绑定手机和认证回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored and leave the screen as it was.
		if(resultCode==RESULT_OK){
			if(requestCode==98){	//绑定手机操作
				if(data.getStringExtra("Phone")!=null){//绑定手机号
					mAccountInfo.bindedPhone = data.getStringExtra("Phone");
					findViewById(R.id.bind_cancel).setVisibility(View.VISIBLE);
					findViewById(R.id.bind_iv).setVisibility(View.GONE);
					((TextView)findViewById(R.id.phone_binded)).setText(mAccountInfo.bindedPhone);
				}else{//取消绑定
					mAccountInfo.bindedPhone = null;
					((TextView)findViewById(R.id.phone_binded)).setText("未绑定");
					findViewById(R.id.bind_cancel).setVisibility(View.GONE);
					findViewById(R.id.bind_iv).setVisibility(View.VISIBLE);
				}
				
			}else if(requestCode==97){	//实名认证操作
				// Marks the status as pending locally, matching the "待审核" label in fillValues.
				mAccountInfo.identityStatus = AccountInfo.ID_VERIFY_WAIT;
				((TextView)findViewById(R.id.real)).setText("待审核");
			}
		}
	}
	/**
	 * Receives the cropped image, keeps it for upload at save time and previews it at once.
	 */
	ImgCropSelectAct.OnBmpPersistSave profileSaveer = new ImgCropSelectAct.OnBmpPersistSave() {
		@Override
		public void onBmpSave(Bitmap bmp) {
			if(bmp!=null){
				mNewBitmap = bmp;
				// 图片显示
				if( mNewBitmap != null ){
					ImageView userProfile = (ImageView) findViewById(R.id.user_profile);
					userProfile.setImageBitmap(mNewBitmap);
				}
			}
		}
	};
	
	//异步提交修改内容
	private boolean submit(LoadAsync loadAsync){
		// Runs on the background thread from doInBackground. View values are written into
		// mAccountInfo before the server call, so the model holds them even if the save fails.
		// Returns true only when the update and, if a new avatar exists, its upload both succeed.
		boolean ret = false;
		if(mAccountInfo!=null){
			mAccountInfo.nickName = ((TextView) findViewById(R.id.nick_name)).getText().toString().trim();
			mAccountInfo.sex = sexNew;
			mAccountInfo.content = ((TextView)findViewById(R.id.des)).getText().toString().trim();
			mAccountInfo.tag = ((TextView)findViewById(R.id.tag)).getText().toString().trim();
			mAccountInfo.corp = ((TextView)findViewById(R.id.corp)).getText().toString().trim();
			mAccountInfo.school = ((TextView)findViewById(R.id.school)).getText().toString().trim();
			mAccountInfo.birthDay = Helper.formatDate( mTxtBirthday.getText().toString());
			mAccountInfo.doBirthDay();
			//城市
			String[] arr = getCity();
			// Province and city are replaced only when the city text splits into exactly two
			// parts.
			if(arr[0]!=null && arr[1]!=null){
				mAccountInfo.province = arr[0];
				mAccountInfo.city = arr[1];
			}
			
			UserService service = new UserService();
			// Registering the service on the task lets onPostExecute read this service's error
			// text.
			loadAsync.setService(service);
			ret = service.updateAccountInfo(mAccountInfo);
			
			//头像上传
			if(ret && mNewBitmap!=null){
				ret = uploadProfile(loadAsync);
				if(ret){
					mNewBitmap = null;
				}
			}
		}
		return ret;
	}
	private String[] getCity(){
		// "A-B" gives {"A","B"}; an empty text splits to one element and is replaced by two nulls,
		// which callers test before use.
		String[] arr = mTxtCity.getText().toString().split("-");
		if(arr.length!=2){
			arr = new String[2];
		}
		return arr;
	}

	//头像上传
	private boolean uploadProfile( LoadAsync loadAsync){
		Bitmap bitmap = mNewBitmap;
		// Each side is clamped to 200 separately without keeping the aspect ratio, e.g. 400x300
		// becomes 200x200 and 150x400 becomes 150x200.
		if(mNewBitmap.getWidth()>200||mNewBitmap.getHeight()>200){
			bitmap = Bitmap.createScaledBitmap(mNewBitmap, mNewBitmap.getWidth()>200?200:mNewBitmap.getWidth(), 
					mNewBitmap.getHeight()>200?200:mNewBitmap.getHeight(), false);
		}

		boolean ret = false;
		if(bitmap != null){
			// 将图片转换为byte数组
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// JPEG at quality 100; a false result skips the upload and returns false.
			ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			if(ret){
				UserService service = new UserService();
				loadAsync.setService(service);
				
				// Three steps must all succeed: upload the bytes, read headimage_id from the reply
				// XML, then report that id to the server.
				ret = service.updateUserProfile(output.toByteArray());
				//通知服务器头像已更改
				if(ret){
					String id = Helper.getXmlContent(service.getXml(), "headimage_id");
					ret = service.notifyProfileChanged(id);
				}
			}
			
			//头像保存成功
			if(ret){
				// The local avatar copy is updated only after the server accepted it.
				LoaderService.getService().profileSave(bitmap, mAccountInfo);
			}
			// Runs whether or not the upload succeeded, so the profile field is never left null.
			if(mAccountInfo.profile==null){
				mAccountInfo.profile = "";
			}
			Helper.closeOutputStream(output);
		}
		return ret;
	}

	//加载控件
	private void loadControls(){
		mEditNick = (EditText) findViewById(R.id.nick_name);
		
		//城市
		mTxtCity = (TextView) findViewById(R.id.city);
		//生日
		mTxtBirthday = (TextView) findViewById(R.id.birthday);
		
		//点击事件
		findViewById(R.id.back).setOnClickListener(this);//返回
		TextView submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);	//保存
		submit.setText("保存");
		
		findViewById(R.id.layout_profile_update).setOnClickListener(this);//更改头像
		findViewById(R.id.layout_phone_bind).setOnClickListener(this);	//绑定手机
		findViewById(R.id.bind_cancel).setOnClickListener(this);	//取消绑定
		findViewById(R.id.layout_birthday).setOnClickListener(this);//生日选择
		findViewById(R.id.layout_des).setOnClickListener(this);//简介修改
		findViewById(R.id.layout_real).setOnClickListener(this);//实名认证
		findViewById(R.id.layout_tag).setOnClickListener(this);//标签
		findViewById(R.id.layout_corp).setOnClickListener(this);//公司
		findViewById(R.id.layout_school).setOnClickListener(this);//学校
		findViewById(R.id.layout_area).setOnClickListener(this);//地区

		//同步账号登录时隐藏密码修改
		if(Prefers.getPrefers().getValue("SyncAcc", -1)!=-1){
			findViewById(R.id.layout_pw_modify).setVisibility(View.GONE);
		}else{
			findViewById(R.id.layout_pw_modify).setOnClickListener(this);//密码修改
		}
	}

	//加载用户信息
	private void fillValues(){
		if(mAccountInfo!=null){
			//头像
			ImageView userProfile = (ImageView) findViewById(R.id.user_profile);
			LoaderService.getService().drawView(userProfile, mAccountInfo, "AccountEdit");
			//昵称
			EditText editText = (EditText) findViewById(R.id.nick_name);
			editText.setText(mAccountInfo.nickName);
			if(mAccountInfo.nickName!=null){
				// Places the cursor after the existing nickname.
				editText.setSelection(editText.getText().length());
			}
			//简介
			((TextView) findViewById(R.id.des)).setText(mAccountInfo.content);
			((TextView) findViewById(R.id.tag)).setText(mAccountInfo.tag);
			((TextView) findViewById(R.id.corp)).setText(mAccountInfo.corp);
			((TextView) findViewById(R.id.school)).setText(mAccountInfo.school);
			//生日
			mTxtBirthday.setText(mAccountInfo.birthDay);

			//性别
			TextView[] radios = new TextView[2];
			radios[0] = (TextView) findViewById(R.id.radio_girl);
			radios[1] = (TextView) findViewById(R.id.radio_boy);
			// Index 0 is girl, 1 is boy; female selects girl and any other value selects boy. The
			// listener maps back to female and male.
			mGenderGroupPlain = new RadioGroupPlain(radios, mAccountInfo.sex==AccountInfo.SEX_FEMALE?0:1);
			mGenderGroupPlain.setSelectChangeListener(new RadioGroup.RadioSelectChangeListener() {
				@Override
				public void onSelectChange(int selectIndex) {
					sexNew = selectIndex==1?AccountInfo.SEX_MALE:AccountInfo.SEX_FEMALE;
				}
			});
			// Starts equal to the model so isChanged reports no change until the user toggles
			// gender.
			sexNew = mAccountInfo.sex;
			
			//实名认证
			((TextView) findViewById(R.id.real)).setText(mAccountInfo.identityStatus==AccountInfo.ID_VERIFY_NO?"未认证":
				(mAccountInfo.identityStatus==AccountInfo.ID_VERIFY_OK?"认证通过":(mAccountInfo.identityStatus==AccountInfo.ID_VERIFY_FAIL?"认证失败":"待审核")));
			
			//手机号码检测
			if(Helper.isNullEmpty(mAccountInfo.bindedPhone)){
				((TextView) findViewById(R.id.phone_binded)).setText("未绑定");
				findViewById(R.id.bind_cancel).setVisibility(View.GONE);
				findViewById(R.id.bind_iv).setVisibility(View.VISIBLE);
			}else{
				((TextView) findViewById(R.id.phone_binded)).setText(mAccountInfo.bindedPhone);
				findViewById(R.id.bind_cancel).setVisibility(View.VISIBLE);
				findViewById(R.id.bind_iv).setVisibility(View.GONE);
			}
			//城市
			if(mAccountInfo.province!=null && mAccountInfo.city!=null){
				mTxtCity.setText(mAccountInfo.province+"-"+mAccountInfo.city);
			}
		}
	}

	private void startLoadAsync(){
		// Stops any running task first so its results do not race with the new one.
		if(mLoadAsync!=null){
			mLoadAsync.requestStop();
		}
		mLoadAsync = new LoadAsync(this);
		mLoadAsync.execute();
	}
	private class LoadAsync extends LoaderAsyncTask{
		/**
		 * Set only when the nickname differs from the login nickname; otherwise it stays false and
		 * the save goes ahead.
		 */
		boolean bExistNick;
		public LoadAsync(Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			// The load branch returns false even on success, which onPostExecute ignores for type
			// 0; a failed fetch leaves mAccountInfo null.
			if(mOperateType==0){	//请求信息
				mService = new UserService();
				if(mAccountInfo==null){
					Userinfo user = ((UserService)mService).loadUserInfo(CacheService.getUid(), null);
					if(user!=null){
						mUserinfo = user;
						mAccountInfo = mUserinfo.accountInfo;
						
						//缓存用户信息
						BeanCache.get().put("HostUserInfo", mUserinfo);
					}
				}
			}else if(mOperateType==1){
				String nick = mEditNick.getText().toString().trim();
				//校验昵称是否存在
				if(!nick.equals(CacheService.getLoginUser().nickName)){
					mService = new UserService();
					bExistNick = ((UserService)mService).checkNickExist(nick);
				}
				
				if(!bExistNick){
					result = submit(this);
				}else{
					// A taken nickname reports true so onPostExecute shows the "nickname exists"
					// notice rather than the generic failure.
					result = true;
				}
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(Boolean bo) {
			// A null result is treated as failure.
			if(bo==null) bo = false;
			
			if(mOperateType==0){
				mToast.cancel();
				// Does nothing when no account could be loaded, leaving the views empty.
				fillValues();
			}else if(mOperateType==1){
				if(bo){
					if(bExistNick){
						mToast.show(getResources().getString(R.string.notice_nick_exist), Toast.LENGTH_SHORT);
					}else{
						
						//同步本地缓存
						if(CacheService.getLoginUser()!=null){
							CacheService.getLoginUser().nickName = mAccountInfo.nickName;
						}
						// The saved login name is updated only for accounts without a "SyncAcc"
						// entry.
						if(!Prefers.getPrefers().exist("SyncAcc")){
							Prefers.getPrefers().setValue("Name", mAccountInfo.nickName);
						}
						Prefers.getPrefers().setValue(Prefers.IND_LOGIN_SIGN,mAccountInfo.content);
						
						BeanCache.get().put("HostUserInfo", mUserinfo);
						// Sets the "ViewRefresh" flag in CacheService to 1 after a successful
						// save.
						CacheService.set("ViewRefresh", 1);
						mToast.show("个人信息保存成功!", Toast.LENGTH_SHORT);
						finish();
					}
				}else{
					String err = mService.getErrDes();
					// Falls back to a generic failure message when the service gives no error
					// text.
					mToast.show(err==null?"保存失败！":err, Toast.LENGTH_LONG);
				}
			}
		}
	}
}
