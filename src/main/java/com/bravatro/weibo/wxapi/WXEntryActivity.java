/*
 * Starts a WeChat OAuth authorization from the app and, when the result comes back to this
 * activity, exchanges the authorization code for tokens and profile data on a background task. The
 * static login and bind entry points store a callback, create an IWXAPI instance and send a
 * SendAuth request whose state string marks which flow it belongs to. When the SDK delivers the
 * result, onCreate or onNewIntent hands the intent to handleIntent, which calls onResp. onResp
 * picks LoginTask or BindTask by that state. Each task calls getAccessToken and then getUserInfo
 * before calling UserService, and then runs the stored callbacks.
 */
package com.bravatro.weibo.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.quatanix.App;
import com.quatanix.model.BindRecord;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.rmi.UserService;
import com.bravatro.weibo.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.User;
import com.widget.http.HttpUrlClient;
import com.widget.support.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_SECRET = "YOUR_WX_APP_SECRET";

    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

    /**
     * Sent as the request's state and compared case-insensitively in onResp to route the response
     * to LoginTask; BIND_STATE does the same for BindTask.
     */
    private static final String LOGIN_STATE = "oauth_wechat_sdk";

    public interface LoginCallback {
        void onSuccess();
    }

    /**
     * Static so it outlives this activity, which is created only when the response arrives; the
     * two-argument login keeps a single entry here and LoginTask clears it after running it.
     */
    private static List<LoginCallback> loginCallbacks = new ArrayList<>();

    private static final String BIND_STATE = "bind_wechat_sdk";

    /**
     * Keyed by the caller's from value, so a second bind from the same caller replaces its earlier
     * callback; BindTask reports success to every entry, each with its own key.
     */
    private static Map<String, PlatHelper.BindCallback> bindCallbacks = new HashMap<>();

    // IWXAPI是第三方app和微信通信的openapi接口
    private IWXAPI api;

    /**
     * Set by getAccessToken as a side effect and read by the tasks right after it, so
     * getAccessToken must run before getUserInfo.
     */
    String accessToken;
    String openId;

    public static void bind(Context context, String from, PlatHelper.BindCallback callback) {
        // The callback is stored before the install check, so it stays registered even when WeChat
        // is missing and no request is sent.
        bindCallbacks.put(from, callback);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还没有安装微信客户端，快去下载吧！", Toast.LENGTH_SHORT).show();
            return;
        }
        // 将该app注册到微信
        api.registerApp(WX_APP_ID);

        SendAuth.Req req = new SendAuth.Req();
        // The state set below is what lets onResp tell this bind apart from a login.
        req.scope = "snsapi_userinfo";
        req.state = BIND_STATE;
        api.sendReq(req);
    }

    /**
     * Sends the same authorization request as bind but with LOGIN_STATE and without storing a
     * callback, so a successful login only caches the user unless the two-argument overload added
     * one.
     */
    public static void login(Context context) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还没有安装微信客户端，快去下载吧！", Toast.LENGTH_SHORT).show();
            return;
        }
        // 将该app注册到微信
        api.registerApp(WX_APP_ID);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = LOGIN_STATE;
        api.sendReq(req);
    }


    public static void login(Context context, LoginCallback callback) {
        // Clearing first keeps only the newest caller, so an earlier pending login is no longer
        // notified.
        loginCallbacks.clear();
        loginCallbacks.add(callback);
        login(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
        // The authorization result arrives in the launching intent; handleIntent parses it and
        // calls onResp on this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent matters because onResp reads getIntent() again; without it a reused instance
        // would parse the older intent's extras.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The SendAuth response is rebuilt from the current intent's extras to read code and
        // state, which the generic BaseResp parameter does not expose.
        final Bundle bundle = getIntent().getExtras();
        final SendAuth.Resp authResp = new SendAuth.Resp(bundle);
        // Only a successful response with a non-null code and a known state starts a task; any
        // other response just closes the activity.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = authResp.code;
            // The tasks receive BaseActivity.getTop() rather than this activity, which finishes
            // just below while they are still running.
            if (code != null)
                if (authResp.state.equalsIgnoreCase(LOGIN_STATE))
                    new LoginTask(BaseActivity.getTop(), code).execute();
                else if (authResp.state.equalsIgnoreCase(BIND_STATE))
                    new BindTask(BaseActivity.getTop(), code).execute();
        }
        // finishAndRemoveTask exists from API 21 and also removes this activity's task; older
        // versions just finish.
        if (Build.VERSION.SDK_INT >= 21) finishAndRemoveTask();
        else finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        api.handleIntent(data, this);
    }

    /**
     * Builds the authorization_code exchange URL from the app id, secret and code, and returns the
     * parsed JSON, or null when the body is not JSON or lacks access_token or openid.
     */
    private JSONObject getAccessToken(String code) {
        //get access_token
        StringBuilder url = new StringBuilder().
                append("https://api.weixin.qq.com/sns/oauth2/access_token?").
                append("appid=").
                append(WX_APP_ID).
                append("&secret=").
                append(WX_SECRET).
                append("&code=").
                append(code).
                append("&grant_type=authorization_code");
        String response = new HttpUrlClient().requestUrl(url.toString());
        try {
            JSONObject obj = new JSONObject(response);
            accessToken = obj.getString("access_token");
            openId = obj.getString("openid");
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null only when the body is not JSON; if a field is missing, the map keeps only the
     * entries put before it and can come back empty, which the tasks treat the same as null. sex
     * is stored as text, e.g. 1 becomes "1".
     */
    private Map<String, String> getUserInfo(String accessToken, String openId) {
        StringBuilder url = new StringBuilder().
                append("https://api.weixin.qq.com/sns/userinfo?").
                append("lang=zh_CN&").
                append("access_token=").
                append(accessToken).
                append("&openid=").
                append(openId);

        String response = new HttpUrlClient().requestUrl(url.toString());
        Map<String, String> map = null;
        try {
            JSONObject obj = new JSONObject(response);

            map = new HashMap<>();
            map.put("img_url", obj.getString("headimgurl"));
            map.put("nickname", obj.getString("nickname"));
            map.put("sex", obj.getInt("sex") + "");
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return map;
    }

    /**
     * Runs the token exchange and profile fetch, then binds the WeChat identity through
     * UserService; onPostExecute passes the resulting BindRecord to every stored bind callback.
     */
    private class BindTask extends LoaderAsyncTask {
        String code;
        BindRecord bindRecord;

        public BindTask(Context context, String code) {
            super(context);
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject token = getAccessToken(code);
            // accessToken and openId are the outer fields just set by getAccessToken, not values
            // read from the token object here.
            if (token != null && accessToken != null && openId != null) {
                try {
                    Map<String, String> wxInfo = getUserInfo(accessToken, openId);
                    if (wxInfo != null && !wxInfo.isEmpty()) {
                        UserService service = new UserService();
                        mService = service;
                        // getString throws JSONException if unionid or refresh_token is missing,
                        // which falls into the catch and makes the task return false.
                        bindRecord = service
                                .bindWithWeixin(
                                        openId,
                                        token.getString("unionid"),
                                        accessToken,
                                        token.getString("refresh_token"),
                                        wxInfo.get("nickname"));
                        return bindRecord != null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                for (Map.Entry<String, PlatHelper.BindCallback> callback : bindCallbacks.entrySet())
                    callback.getValue().success(callback.getKey(), bindRecord);

                mToastStr = "微信账号绑定成功";
            }
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Same exchange as BindTask, but it calls regWithPlatform with "40", the tokens, the nickname
     * and the avatar URL, and gets back a User.
     */
    private class LoginTask extends LoaderAsyncTask {
        String code;
        User user;

        public LoginTask(Context context, String code) {
            super(context);
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject token = getAccessToken(code);
            if (token != null && accessToken != null && openId != null) {
                try {
                    Map<String, String> wxInfo = getUserInfo(accessToken, openId);
                    if (wxInfo != null && !wxInfo.isEmpty()) {
                        user = new UserService()
                                .regWithPlatform(
                                        "40",
                                        openId,
                                        token.getString("unionid"),
                                        accessToken,
                                        token.getString("refresh_token"),
                                        wxInfo.get("nickname"),
                                        wxInfo.get("img_url"));
                        return user != null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            // Checks user rather than aBoolean; the two agree because doInBackground returns user
            // != null, and user stays null on every earlier return.
            if (user != null) {
                Session.get().cacheUser(user);
                for (LoginCallback callback : loginCallbacks)
                    callback.onSuccess();
            } else {
                Toast.makeText(App.get().getApplicationContext(),
                        R.string.weibo_toast_auth_failed, Toast.LENGTH_LONG).show();
            }
            // Callbacks are cleared on both success and failure, so each login call notifies at
            // most once.
            loginCallbacks.clear();
            super.onPostExecute(aBoolean);
        }
    }
}
