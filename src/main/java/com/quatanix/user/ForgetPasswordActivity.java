/*
 * Resets a password through an SMS code. One button sends the code to a checked phone number, and
 * the action-bar "确定" item submits phone, code and a new password entered twice. Both actions run
 * as LoaderAsyncTask and share the doingTask flag, so only one runs at a time. The activity closes
 * only after a successful reset.
 */
package com.quatanix.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.quatanix.R;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.support.BaseActivity;

/**
 * 忘记密码：以手机短信验证码重设密码
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneView, codeView, npView, rpView;
    /**
     * Set before either task starts and cleared in its onPostExecute, which also blocks sending a
     * code while a reset is running and the other way round.
     */
    private boolean doingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setTitle("找回密码");
        setActionBarBack();
        setActionBarTxtR("确定");

        phoneView = (EditText) findViewById(R.id.phone);
        codeView = (EditText) findViewById(R.id.verify_code);
        npView = (EditText) findViewById(R.id.new_p);
        rpView = (EditText) findViewById(R.id.new_p2);
        findViewById(R.id.send_sms_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_sms_btn)
            sendSms();
        else if (v.getId() == R.id.action_bar_txtR)
            submit();
    }

    /**
     * Returns the trimmed phone number. On an empty or invalid value it sets an error on the
     * field, focuses it and returns null.
     */
    private String checkedPhone() {
        String phone = phoneView.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            phoneView.setError(getString(R.string.error_field_required));
        } else if (!Signup1.isPhone(phone)) {
            phoneView.setError(getString(R.string.error_invalid_email));
        } else {
            return phone;
        }
        phoneView.requestFocus();
        return null;
    }

    private void sendSms() {
        final String phone = checkedPhone();
        // Validation runs before the busy check, so field errors still show while a task is
        // running.
        if (phone == null || doingTask)
            return;
        doingTask = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                // The first argument is passed as 2.
                return service.smsCodeSendMock(2, phone);
            }

            @Override
            public void onPostExecute(Boolean success) {
                mToastStr = success ? "验证码已发送" : "短信发送失败";
                super.onPostExecute(success);
                // The flag is cleared after the base onPostExecute, so a new request cannot start
                // during that handling.
                doingTask = false;
            }
        }.execute();
    }

    private void submit() {
        final String phone = checkedPhone();
        if (phone == null || doingTask)
            return;
        final String code = codeView.getText().toString().trim();
        // The password is not trimmed, so spaces count toward its length and must match in the
        // confirmation.
        final String nTxt = npView.getText().toString();
        if (TextUtils.isEmpty(code)) {
            codeView.setError(getString(R.string.error_field_required));
            codeView.requestFocus();
            return;
        }
        // At least five characters are needed: "1234" is rejected and "12345" passes.
        if (nTxt.length() <= 4) {
            npView.setError("错误的密码格式");
            npView.requestFocus();
            return;
        }
        // The comparison is exact and case-sensitive against the untrimmed confirmation.
        if (!nTxt.equals(rpView.getText().toString())) {
            rpView.setError("两次密码不一样");
            rpView.requestFocus();
            return;
        }
        // The flag is set only after every field check passes, so a rejected form never blocks
        // later attempts.
        doingTask = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                return service.resetPasswordWithSms(phone, code, nTxt);
            }

            @Override
            public void onPostExecute(Boolean success) {
                if (success)
                    mToastStr = "密码重置成功";
                super.onPostExecute(success);
                doingTask = false;
                // On failure the activity stays open so the user can fix the input.
                if (success)
                    finish();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
