/*
 * Shares an opus to four external apps from a grid dialog and sends a share log to the server when
 * the send is accepted. share() maps the tapped cell to shareToWx, shareToWeibo or shareToQQ. Each
 * of these builds a link with shareUrl, attaches a cached bitmap when Gallery has one, and calls
 * logShare with its own code. requestJsonField is a shared helper that the bind flows use to read
 * one field from a platform API reply.
 */
package com.quatanix.openplat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.model.BindRecord;
import com.quatanix.model.Tutorial;
import com.quatanix.model.VOpus;
import com.quatanix.openplat.qq.LoginQQAct;
import com.quatanix.rmi.VideoService;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.widget.AlertDlg;
import com.widget.clientservice.AsyncExecutor;
import com.widget.http.HttpUrlClient;
import com.widget.image.Gallery;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 第三方平台：分享作品到微信、朋友圈、新浪微博、QQ；绑定结果回调
 */
public class PlatHelper {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";

    public interface BindCallback {
        void success(String openId, BindRecord bindRecord);
    }

    /**
     * 弹出分享平台选择框，title 为空时不显示标题，cancelable 为点框外能否取消
     */
    public static AlertDlg share(final Activity act, final VOpus opus, String title, boolean cancelable) {
        // The name array and the icon array must stay in the same order, because onClick maps the
        // index: 0 friends, 1 timeline, 2 Weibo, 3 QQ.
        AlertDlg dlg = new AlertDlg(act).setGridMenu(new String[]{"微信好友", "朋友圈", "新浪微博", "QQ"},
                new int[]{R.drawable.invite_weixin, R.drawable.invite_circlefriends, R.drawable.invite_weibo, R.drawable.account_qq}, title)
                .setCancelByOther(cancelable)
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes 0 and 1 both go to WeChat; which == 0 picks a chat session and 1
                        // picks the timeline.
                        if (which < 2) shareToWx(act, opus, which == 0);
                        else if (which == 2) shareToWeibo(act, opus);
                        else shareToQQ(act, opus);
                    }
                });
        dlg.show();
        return dlg;
    }

    private static String shareUrl(String host, VOpus opus) {
        // For example, opus id 57 gives host + "/show/weixin?bId=57". QQ sharing uses the same
        // host as WeChat.
        return host + "/show/weixin?bId=" + opus.id;
    }

    private static void shareToWx(Activity act, VOpus opus, boolean isSceneSession) {
        IWXAPI api = WXAPIFactory.createWXAPI(act, WX_APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(act, "您还没有安装微信客户端，快去下载吧！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The timeline also needs the app's supported API to reach the constant; chat sharing
        // skips this check.
        if (!isSceneSession && api.getWXAppSupportAPI() < 0x21020001) {
            Toast.makeText(act, "您的微信客户端不支持朋友圈分享，请升级到最新版！", Toast.LENGTH_SHORT).show();
            return;
        }
        api.registerApp(WX_APP_ID);
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = shareUrl(Tutorial.get().HOST_HP_WX_SHARE, opus);
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = opus.title;
        msg.description = opus.detail;
        // The thumbnail is the opus bitmap at 120 compressed to JPEG quality 80. When Gallery
        // returns null the message is sent without one.
        Bitmap bmp = Gallery.get().getBitmap(opus, 120);
        if (bmp != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
            msg.thumbData = output.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // scene is set only for the timeline; chat sharing keeps the request's default scene.
        if (!isSceneSession)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        // The timestamp suffix gives each request its own transaction string.
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        // The server log is written only when the SDK accepts the request, not when the share
        // finishes.
        if (api.sendReq(req))
            logShare(opus, "40");
    }

    private static void shareToWeibo(Activity act, VOpus opus) {
        try {
            // getPackageInfo throws NameNotFoundException when the app is absent, and that
            // exception is the installed check.
            act.getPackageManager().getPackageInfo("com.sina.weibo", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(act, "您还没有安装sina微博客户端！", Toast.LENGTH_SHORT).show();
            return;
        }
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(act, SINA_APP_KEY);
        api.registerApp();
        WeiboMultiMessage msg = new WeiboMultiMessage();
        msg.textObject = new TextObject();
        // With title "Hi" the text is "Hi " plus the link; with a null title it is just the link.
        msg.textObject.text = (opus.title == null ? "" : opus.title + " ") + shareUrl(Tutorial.get().HOST_HP_SINA_SHARE, opus);
        Bitmap bmp = Gallery.get().getBitmap(opus, 480);
        if (bmp != null) {
            msg.imageObject = new ImageObject();
            msg.imageObject.setImageObject(bmp);
        }
        SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.multiMessage = msg;
        // As with WeChat, logging depends only on sendRequest returning true.
        if (api.sendRequest(act, req))
            logShare(opus, "22");
    }

    private static void shareToQQ(Activity act, final VOpus opus) {
        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", opus.img_url);
        bundle.putString("targetUrl", shareUrl(Tutorial.get().HOST_HP_WX_SHARE, opus));
        bundle.putString("title", opus.title);
        bundle.putString("summary", opus.detail);
        bundle.putString("appName", act.getString(R.string.app_name));
        Tencent.createInstance(LoginQQAct.APP_ID, act).shareToQQ(act, bundle, new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // QQ logs only on onComplete; errors and cancels are dropped without a message.
                logShare(opus, "25");
            }

            @Override
            public void onError(UiError e) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private static void logShare(final VOpus opus, final String open) {
        // Runs on the executor so the network call stays off the calling thread; a failure there
        // is not reported back.
        AsyncExecutor.get().submit(new Runnable() {
            @Override
            public void run() {
                new VideoService().logShareAction(opus.id, open);
            }
        });
    }

    /**
     * 取开放平台接口返回的 json 中的一项，取不到时为 null
     */
    public static String requestJsonField(String url, String field) {
        String response = new HttpUrlClient().requestUrl(url);
        if (response == null)
            return null;
        try {
            // Null is returned in three cases: no response, unparsable JSON, or a missing field,
            // since optString falls back to null.
            return new JSONObject(response).optString(field, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
