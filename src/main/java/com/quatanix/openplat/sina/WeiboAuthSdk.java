/*
 * Runs Weibo SSO authorization for a host activity and binds the authorized account to the current
 * user through BindTask. bind() creates the SsoHandler and starts authorization. The host must
 * pass its onActivityResult to callback() so the handler can finish the flow. After that, BindTask
 * fetches the screen name, calls the server and passes the record to the callback.
 */
package com.quatanix.openplat.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quatanix.model.BindRecord;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.rmi.UserService;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.widget.LoaderAsyncTask;

/**
 * 新浪微博授权，授权后把微博账号绑定到当前用户；授权结果由宿主 activity 的 onActivityResult 转给 callback
 */
public class WeiboAuthSdk {
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog";
    private static final String REDIRECT_URL = "http://www.app-site.example";
    private final Activity activity;
    /**
     * Stays null until bind() runs; callback() ignores results that arrive before then.
     */
    private SsoHandler ssoHandler;

    public WeiboAuthSdk(Activity activity) {
        this.activity = activity;
    }

    public void bind(final PlatHelper.BindCallback callback) {
        // The handler is rebuilt on every bind, so callback() always forwards to the latest
        // authorization.
        ssoHandler = new SsoHandler(activity, new AuthInfo(activity, PlatHelper.SINA_APP_KEY, REDIRECT_URL, SCOPE));
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("access_token");
                String uid = values.getString("uid");
                // A reply without token or uid ends the flow with no message.
                if (token == null || uid == null)
                    return;
                // refresh_token may be absent; it is passed to the server as it is.
                new BindTask(token, uid, values.getString("refresh_token"), callback).execute();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // Only an SDK exception shows a toast; a cancel is silent. Unlike the QQ flow, the
                // host activity is left open.
                Toast.makeText(activity, "授权认证出错！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void callback(int requestCode, int resultCode, Intent data) {
        // Hosts must call this from onActivityResult, or the SSO result never reaches the
        // listener.
        if (ssoHandler != null)
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    private class BindTask extends LoaderAsyncTask {
        String token, uid, refreshToken;
        PlatHelper.BindCallback callback;
        BindRecord bindRecord;

        BindTask(String token, String uid, String refreshToken, PlatHelper.BindCallback callback) {
            super(activity);
            this.token = token;
            this.uid = uid;
            this.refreshToken = refreshToken;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null screen_name ends the task with failure before the server is asked to bind.
            String nick = PlatHelper.requestJsonField("https://api.weibo.com/2/users/show.json?access_token="
                    + token + "&uid=" + uid, "screen_name");
            if (nick == null)
                return false;
            UserService service = new UserService();
            mService = service;
            // The server gets uid, token, refresh token and nickname; a null record means failure.
            bindRecord = service.bindWithWeibo(uid, token, refreshToken, nick);
            return bindRecord != null;
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                // Here the callback receives the Weibo uid as its first argument.
                callback.success(uid, bindRecord);
                mToastStr = "微博账号绑定成功";
            }
            // mToastStr is assigned before this super call.
            super.onPostExecute(success);
        }
    }
}
