/*
 * Runs the account login screen: onClick checks that an account name was entered and that the
 * password passes validation, then starts LoginTask, which logs in off the UI thread. On success
 * LoginTask caches the user, saves the account, adds the name to the login history and opens
 * HotAct with HomeAct as its redirect. loadSyncAccount shows up to two linked-account buttons;
 * tapping one stores that account in CacheService and switches to LoginSyncAccountAct.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class LoginAct extends Activity implements View.OnClickListener {
    AutoCompleteTextView mEmail;
    EditText mPw;

    LoginTask mLoginTask;
    AutoCompletion mAutoCompletion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BaseFrameVisitor(this, R.layout.login).setBar(BaseFrameUser.BAR_VISIBLE_BACK, "账号登录");

        loadControls();

        fillValues();

        LoaderAsyncTask.wishStopPrev();// 通知上一个操作停止
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sure:
                String strName = mEmail.getText().toString().trim();
                // The name is trimmed first, so input made only of spaces counts as empty and is
                // rejected.
                if (strName.length() == 0) {
                    Toast.makeText(this, "请输入登录账号!", Toast.LENGTH_SHORT).show();
                    break;
                }
                String strPw = mPw.getText().toString().trim();
                // checkPw returns null for an acceptable password; any other value is the message
                // shown to the user.
                String err = ValidateHelper.checkPw(strPw);
                if (err != null) {
                    mPw.requestFocus();
                    Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
                    break;
                }
                // A new task starts only when none exists or the last one is no longer active, so
                // repeated taps do not start overlapping logins.
                if (mLoginTask == null || !mLoginTask.isActive()) {
                    mLoginTask = new LoginTask();
                    mLoginTask.execute();
                }

                break;
            case R.id.pw_find:
                startActivity(new Intent(this, PassForgetAct.class));// 跳转到找回密码界面
                break;
            case R.id.layout_sync_login1:
            case R.id.layout_sync_login2:
                // Only buttons given an account tag by loadSyncAccount react to taps.
                if (v.getTag() != null) {
                    SyncAccount sc = (SyncAccount) v.getTag();
                    // The chosen account is handed over through CacheService under the key
                    // "SyncAccount", not through the Intent.
                    CacheService.set("SyncAccount", sc);
                    startActivity(new Intent(this, LoginSyncAccountAct.class));
                    this.finish();
                }
                break;
        }
    }

    private void loadControls() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.sure).setOnClickListener(this);
        findViewById(R.id.pw_find).setOnClickListener(this);// 找回密码
        mEmail = (AutoCompleteTextView) findViewById(R.id.email);
        mPw = (EditText) findViewById(R.id.password);
        mAutoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_LOGIN_NAME);

        //　历史登录账号
        String[] strs = mAutoCompletion.getAutos();
        // The history dropdown is attached only when stored login names exist.
        if (strs != null) {
            ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, strs);
            mEmail.setAdapter(itemAdapter);
        }

        loadSyncAccount();
    }

    private void loadSyncAccount() {
        List<SyncAccount> ls = SyncAccountService.getService().getAccounts();
        if (ls != null) {
            // The ids come in groups of three per account (row, icon, title), so account i uses
            // ids[i*3] to ids[i*3+2], e.g. i=1 uses indexes 3, 4 and 5.
            int[] ids = new int[]{R.id.layout_sync_login1, R.id.sync_icon1, R.id.sync_titel1,
                    R.id.layout_sync_login2, R.id.sync_icon2, R.id.sync_title2};
            // At most two accounts are shown, and any beyond those are ignored.
            for (int i = 0; i < ls.size() && i < 2; i++) {
                SyncAccount sc = ls.get(i);
                View btn = findViewById(ids[i * 3]);
                btn.setOnClickListener(this);
                btn.setVisibility(View.VISIBLE);
                btn.setTag(sc);

                SyncAccountService.getService().drawView((ImageView) findViewById(ids[i * 3 + 1]), sc);
                ((TextView) findViewById(ids[i * 3 + 2])).setText(sc.accountName + "账号登录");
            }
        }
    }

    /**
     * 填入上次登录的账号
     */
    private void fillValues() {
        Prefers prefers = Prefers.getPrefers();
        String[] ss = prefers.getLoginAccount();// 取上次登录账号
        // The last account name is filled in only when its first entry is set and its third entry
        // is null, and focus then moves to the password field.
        if (ss[0] != null && ss[2] == null) {
            mEmail.setText(ss[0]);
            mPw.requestFocus();
        }
    }

    private class LoginTask extends LoaderAsyncTask {
        /**
         * These fields are read when the task is created, so the task logs in with the text
         * present when the button was tapped.
         */
        String email = mEmail.getText().toString().trim();
        String pw = mPw.getText().toString().trim();

        public LoginTask() {
            super(LoginAct.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService us = new UserService();
            mService = us;// 可以终止操作
            LoginUser u = us.login(email, pw);
            // A null user means the login failed, and nothing is cached or saved in that case.
            if (u != null) {// 保存
                CacheService.getService().cacheUser(u);
                Prefers.getPrefers().saveAccount(email, pw, null, null);// 保存
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result is treated as failure.
            if (result == null) {
                result = Boolean.FALSE;
            }
            if (result) {
                // Only names that logged in successfully are added to the login history.
                mAutoCompletion.save(email);

                LoginAct.this.finish();
                Intent i = new Intent(LoginAct.this, HotAct.class);
                // HotAct receives the HomeAct Intent as "RedirectIntent" and IsFinish set to true,
                // and the flags clear any activities above an existing HotAct.
                i.putExtra("RedirectIntent", new Intent(LoginAct.this, HomeAct.class)).putExtra("IsFinish", true);
                LoginAct.this.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            super.onPostExecute(result);
        }

    }
}
