/*
 * Activity that runs QQ login on creation and, once it has a token and openid, binds the QQ
 * account through BindTask. Callers go through bind(), which puts the source tag and callback in
 * static fields that BindTask reads on success. The activity finishes on every outcome: error,
 * cancel, missing token, unhandled result, or after the bind task posts.
 */
package com.quatanix.openplat.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quatanix.model.BindRecord;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.rmi.UserService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.widget.LoaderAsyncTask;

import org.json.JSONObject;

/**
 * QQ 授权后把 QQ 账号绑定到当前用户；授权结束（成功、出错或取消）即关闭
 */
public class LoginQQAct extends Activity {
    public static final String APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Static because it is set before the activity exists; a second bind() call replaces the first
     * one's tag and callback.
     */
    private static String bindFrom;
    private static PlatHelper.BindCallback bindCallback;
    private Tencent tencent;

    public static void bind(Activity context, String from, PlatHelper.BindCallback callback) {
        // Both statics must be assigned before startActivity, because BindTask reads them once the
        // task ends.
        bindFrom = from;
        bindCallback = callback;
        context.startActivity(new Intent(context, LoginQQAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tencent = Tencent.createInstance(APP_ID, this);
        // Login starts as soon as the activity is created, so the activity works only as a host
        // for the login UI.
        tencent.login(this, "get_user_info", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The response is assumed to be a JSONObject; a null one leaves token and openId
                // null, which leads to finish.
                JSONObject jo = (JSONObject) response;
                String token = jo == null ? null : jo.optString("access_token", null);
                String openId = jo == null ? null : jo.optString("openid", null);
                // Without both values the bind cannot go ahead, so the activity closes with no
                // message.
                if (token == null || openId == null) {
                    finish();
                    return;
                }
                new BindTask(LoginQQAct.this, token, openId).execute();
            }

            @Override
            public void onError(UiError e) {
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity result goes to the SDK, and the activity closes only when the SDK reports
        // that it did not handle it.
        if (!tencent.onActivityResult(requestCode, resultCode, data))
            finish();
    }

    private class BindTask extends LoaderAsyncTask {
        String token, openId;
        BindRecord bindRecord;

        BindTask(Context context, String token, String openId) {
            super(context);
            this.token = token;
            this.openId = openId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The nickname comes from the QQ user info API; null here means a failed request, bad
            // JSON or no nickname field, and in each case binding is skipped.
            String nick = PlatHelper.requestJsonField("https://graph.qq.com/user/get_user_info?access_token=" + token
                    + "&oauth_consumer_key=" + APP_ID + "&openid=" + openId, "nickname");
            if (nick == null)
                return false;
            UserService service = new UserService();
            mService = service;
            // The third argument is passed as an empty string.
            bindRecord = service.bindWithQQ(openId, token, "", nick);
            return bindRecord != null;
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                // The callback receives bindFrom as given to bind(), together with the server's
                // record.
                bindCallback.success(bindFrom, bindRecord);
                mToastStr = "QQ账号绑定成功";
            }
            super.onPostExecute(success);
            // Runs after super.onPostExecute whether or not the bind succeeded.
            finish();
        }
    }
}
