/*
 * Logs in with account and password, or through WeChat, and on success hands off to
 * IntentFactory.goMainActivitysAfterLogin. The account field is prefilled from the starting intent
 * or from the last saved login, and offers completions from AutoCompletion. A password login
 * caches the user in Session on the worker thread. It then saves the account for completion and
 * moves on, guarded by the logining flag.
 */
package com.quatanix.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.bravatro.weibo.wxapi.WXEntryActivity;
import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.rmi.UserService;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.User;
import com.widget.ViewHelper;
import com.widget.support.AutoCompletion;
import com.widget.support.BaseActivity;

/**
 * 账号密码登录，或微信登录；登录成功后按来源回到主界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private AutoCompleteTextView accountView;
    private EditText passwordView;
    private AutoCompletion autoCompletion;
    /**
     * Set while a password login is running so repeated taps do not start a second task; it is
     * cleared in onPostExecute.
     */
    private boolean logining;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The caller's class name travels as "CallActivity" so later code can tell where login
        // began.
        intent.putExtra("CallActivity", context.getClass().getName());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBarBack();
        setTitle("登录");

        accountView = (AutoCompleteTextView) findViewById(R.id.account);
        passwordView = (EditText) findViewById(R.id.password);
        autoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_LOGIN_NAME);
        autoCompletion.initKeyContainer(accountView);
        // 注册页转来时带入注册的账号，否则填入上次登录的账号
        String account = getIntent().getStringExtra("account");
        // The intent's "account" extra wins; otherwise the first element of the stored login
        // account is used.
        if (account == null)
            account = Prefers.getPrefers().getLoginAccount()[0];
        if (account != null) {
            accountView.setText(account);
            // With an account already filled in, focus moves to the password field.
            passwordView.requestFocus();
        }
        // The four ids are looked up under the decor view, and all of them go to onClick.
        ViewHelper.setClickListener(getWindow().getDecorView(),
                new int[]{R.id.login_btn, R.id.signup_btn, R.id.pw_find, R.id.m_wx_btn}, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.signup_btn:
                SignupActivity.start(this);
                break;
            case R.id.pw_find:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.m_wx_btn:
                WXEntryActivity.login(this, new WXEntryActivity.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        IntentFactory.goMainActivitysAfterLogin();
                    }
                });
                break;
        }
    }

    private void login() {
        // Returns before the fields are checked, so no errors are shown while a login is running.
        if (logining)
            return;
        // The account is trimmed and the password is not, so spaces inside a password are kept.
        final String account = accountView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        if (account.length() == 0) {
            accountView.setError(getString(R.string.error_field_required));
            accountView.requestFocus();
            return;
        }
        if (password.length() == 0) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
            return;
        }
        logining = true;
        new LoaderAsyncTask(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserService service = new UserService();
                mService = service;
                // A null user means the login failed; Session is left untouched in that case.
                User user = service.login(account, password);
                if (user == null)
                    return false;
                // The user is cached on the worker thread before onPostExecute, so Session is
                // filled by the time the main screen opens.
                Session.get().cacheUser(user);
                return true;
            }

            @Override
            public void onPostExecute(Boolean success) {
                // The base result handling runs first, then the flag is cleared, and only on
                // success is the account saved and the main screen opened.
                super.onPostExecute(success);
                logining = false;
                if (success) {
                    // Only accounts that logged in successfully are added to the completion list.
                    autoCompletion.save(account);
                    IntentFactory.goMainActivitysAfterLogin();
                }
            }
        }.execute();
    }
}
