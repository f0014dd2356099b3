/*
 * Runs a phone verification-code flow in one of three modes taken from the "Action" extra: binding
 * a phone, cancelling the binding, or recovering a password. The send-code button runs LoadAsync
 * with OP_CODE_SEND. That asks UserService to send a code for the current mode and, on success,
 * locks the button for a 60-second countdown. Submit runs LoadAsync with the mode itself to verify
 * the typed code. On success, binding and cancelling return RESULT_OK and invalidate the
 * "HostUserInfo" cache entry, while recovery opens PwResetAct.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PhoneBindAct extends Activity implements OnClickListener {
	/**
	 * OP_CODE_SEND is used as a task action, while the other three codes serve both as screen
	 * modes and as the action that verifies a code in that mode.
	 */
	public static final int OP_CODE_SEND = 0;
	public static final int OP_BIND = 1;
	public static final int OP_CANCEL_BIND = 2;
	public static final int OP_PW_FORGET = 3;
	EditText mEditPhone, mEditVerifyCode;
	/**
	 * Number from the "Phone" extra: cancel mode sends it to cancelBindPhone and names it in the
	 * success toast, and recovery mode prefills the phone field with it.
	 */
	String mPhoneOldBind;

	int mViewOp = OP_BIND;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = "绑定手机号";
		mPhoneOldBind = getIntent().getStringExtra("Phone");
		// Without the extra the screen binds; any value other than the three modes keeps the
		// binding title but is handled like recovery by loadControls and by the code-sending
		// branch of the task.
		mViewOp = getIntent().getIntExtra("Action", OP_BIND);
		if (mViewOp == OP_CANCEL_BIND)
			title = "取消绑定手机号";
		else if (mViewOp == OP_PW_FORGET)
			title = "手机找回密码";

		new BaseFrameHead(this, R.layout.phone_bind, BaseFrameUser.BAR_VISIBLE_BACK, title);
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.btn_submit:
			// Only the code is checked for emptiness here; the phone field is read again by the
			// task when it runs.
			if(mEditVerifyCode.getText().toString().trim().length() == 0){
				Toast.makeText(this, "请输入您手机接收到的验证码", Toast.LENGTH_SHORT).show();
				mEditVerifyCode.requestFocus();
				return;
			}
			// Passing the mode as the action makes doInBackground pick verifyPhone,
			// verifyCancelPhone or verifyPwGetCode.
			new LoadAsync(mViewOp).execute();

			return;
		case R.id.btn_send_code:
			mEditVerifyCode.setText("");
			// Cancel mode hides the phone field and sends mPhoneOldBind instead, so the number is
			// only validated in bind and recovery modes.
			if (mViewOp == OP_BIND || mViewOp == OP_PW_FORGET) {
				String err = ValidateHelper.checkTel(mEditPhone.getText()
						.toString());
				if (err != null) {
					Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
					mEditPhone.requestFocus();
					return;
				}
			}
			new LoadAsync(OP_CODE_SEND).execute();
			return;
		}
	}

	/**
	 * Returns RESULT_OK with the bound number in "Phone" and "刷新" in "Choice", drops the cached
	 * "HostUserInfo" entry, then closes the screen.
	 */
	public void bindOkOut(String phone) {
		Intent intent = new Intent();
		intent.putExtra("Phone", phone);
		intent.putExtra("Choice", "刷新");
		setResult(RESULT_OK, intent);
		BeanCache.get().invalidCache("HostUserInfo");
		finish();
	}

	/**
	 * Same result code and cache invalidation as bindOkOut, but the result intent carries no
	 * extras.
	 */
	public void cancelOut() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		BeanCache.get().invalidCache("HostUserInfo");
		finish();
	}

	private void loadControls() {
		findViewById(R.id.btn_send_code).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.btn_submit);
		mEditPhone = (EditText) findViewById(R.id.phone);
		mEditVerifyCode = (EditText) findViewById(R.id.verify_code);

		if (mViewOp == OP_BIND)
			btn.setText("绑定手机");
		else if (mViewOp == OP_CANCEL_BIND)
			btn.setText("取消绑定");
		else {
			btn.setText("提交");
			mEditPhone.setHint("输入已绑定的手机");
		}
		btn.setOnClickListener(this);
		// With the phone field gone, the code field's top margin is set to 0; the cast requires
		// its parent to be a LinearLayout.
		if (mViewOp == OP_CANCEL_BIND) {
			mEditPhone.setVisibility(View.GONE);
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) mEditVerifyCode
					.getLayoutParams();
			layout.topMargin = 0;
			mEditVerifyCode.setLayoutParams(layout);
		} else if (mViewOp == OP_PW_FORGET) {
			mEditPhone.setText(this.mPhoneOldBind);
			resend();
		}
	}

	/**
	 * Removes the send-code click listener for 60 s; onTick shows whole seconds left, e.g. 45300
	 * ms gives "45S重新获取验证码", and onFinish restores colors, text and listener.
	 */
	private void resend() {
		final TextView txt = (TextView) this.findViewById(R.id.btn_send_code);
		txt.setTextColor(MyEnvironment.getColor(R.color.C1));
		txt.setBackgroundResource(R.drawable.regist_bg);
		txt.setOnClickListener(null);
		new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				 txt.setText(millisUntilFinished / 1000 + "S重新获取验证码");
			}

			@Override
			public void onFinish() {
				txt.setText("重新获取验证码");
				txt.setTextColor(MyEnvironment.getColor(R.color.B12));
				txt.setBackgroundResource(R.drawable.bg_unit_red);
				txt.setOnClickListener(PhoneBindAct.this);
			}
		}.start();
	}

	private class LoadAsync extends LoaderAsyncTask {
		int opAction;

		public LoadAsync(int what) {
			super(PhoneBindAct.this);
			opAction = what;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean bRet = false;
			UserService service = new UserService();
			mService = service;
			if (opAction == OP_CODE_SEND) {
				if (mViewOp == OP_CANCEL_BIND)
					bRet = service.cancelBindPhone(mPhoneOldBind);
				else if (mViewOp == OP_BIND) {
					String phone = mEditPhone.getText().toString().trim();
					bRet = service.bindPhone(phone);
				} else
					bRet = service.recoverPassword(mEditPhone.getText()
							.toString().trim());
			} else if (opAction == OP_BIND) {
				String code = mEditVerifyCode.getText().toString().trim();
				bRet = service.verifyPhone(code);
			} else if (opAction == OP_CANCEL_BIND) {
				String code = mEditVerifyCode.getText().toString().trim();
				bRet = service.verifyCancelPhone(code);
			} else if (opAction == OP_PW_FORGET) {
				String code = mEditVerifyCode.getText().toString().trim();
				String phone = mEditPhone.getText().toString().trim();
				bRet = service.verifyPwGetCode(phone, code);
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			if (bRet == null)
				bRet = false;
			if (bRet) {
				if (opAction == OP_CODE_SEND) {
					mToastStr = "验证码已向绑定的手机发送";
					resend();
				} else if (opAction == OP_BIND) {
					mToastStr = "手机号码已经绑定成功";
					String phone = mEditPhone.getText().toString().trim();
					// When the phone field is hidden or empty, the number is read from the
					// "bind_number" element of the reply XML.
					if (phone.length() == 0)
						phone = Helper.getXmlContent(mService.getXml(),
								"bind_number");
					bindOkOut(phone);
				} else if (opAction == OP_CANCEL_BIND) {
					mToastStr = "已成功取消绑定手机号:" + mPhoneOldBind;
					cancelOut();
				}else if(opAction == OP_PW_FORGET){
					// The reply carries the account name and an authcode, which PwResetAct sends
					// along with the new password.
					String xml = mService.getXml();
					String name = Helper.getXmlContent(xml, "name");
					String authcode = Helper.getXmlContent(xml, "authcode");
					startActivity(new Intent(PhoneBindAct.this, PwResetAct.class).putExtra("name", name).putExtra("authcode", authcode));
					finish();
				}
			}
			super.onPostExecute(bRet);
		}

	}
}
