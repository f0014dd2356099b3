/*
 * Tests the web view screen. On open, the signed-in user's id and token are joined to the URL. The
 * page reaches the app through onJsPrompt with a JSON call of method, types and args, and gets a
 * JSON reply with a code; answers that come later arrive as javascript: URLs loaded into the view.
 * call() drives that path the way a page prompt would, and the other tests cover a tapped link and
 * a refused URL.
 */
package com.quatanix.webview;

import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.user;
import static com.quatanix.user.UserScreensTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.common.TextFormater;
import com.quatanix.user.TaActivity;
import com.widget.Prefers;
import com.widget.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The web view: the session joins the URL, and the page's JS bridge calls back into the app. */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    /**
     * The client must return true, meaning it handled the prompt, and confirm a JSON string, which
     * is read back from the result.
     */
    private static JSONObject call(WebChromeClient client, WebView view, String js) throws Exception {
        JsPromptResult result = new JsPromptResult(r -> { });
        assertTrue(client.onJsPrompt(view, view.getUrl(), js, "", result));
        return new JSONObject(result.getStringResult());
    }

    @After
    public void loggedOut() {
        Session.get().logout();
    }

    @Test
    public void pageGetsTheSessionAndItsBridgeCallsTheApp() throws Exception {
        // Clears preferences and caches user 5, so the loaded URL carries that id and the token
        // the helper gives that user.
        Prefers.getPrefers().free();
        Session.get().cacheUser(user(5, "五号"));
        WebviewAct a = open(WebviewAct.class, IntentFactory.goWebview("http://m.vlook.cn/h5/topic"));
        WebView view = a.findViewById(R.id.web_view);
        // The session is appended as &user_id=…&user_token=… after a ?, even when the URL had no
        // query, which produces ?&.
        assertEquals("http://m.vlook.cn/h5/topic?&user_id=5&user_token=tok5", shadowOf(view).getLastLoadedUrl());
        WebChromeClient client = shadowOf(view).getWebChromeClient();

        // Invoking authorize with callback id 3 answers 200 at once; the data comes later as a
        // loaded callback URL, so the loop idles the main looper every 10 ms, up to 200 times,
        // until callback 3 appears.
        assertEquals(200, call(client, view, "{method:'invoke',types:['string','function'],args:['authorize',3]}").getInt("code"));
        for (int i = 0; i < 200 && !shadowOf(view).getLastLoadedUrl().startsWith("javascript:VLOOKJSBridge.callback(3,"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String back = shadowOf(view).getLastLoadedUrl();
        // Cuts everything up to the first comma and the closing bracket, leaving the JSON payload
        // that holds the token and uid.
        JSONObject auth = new JSONObject(back.substring(back.indexOf(',') + 1, back.length() - 1));
        assertEquals("tok5", auth.getJSONObject("data").getString("token"));
        assertEquals(5, auth.getJSONObject("data").getLong("uid"));

        // USER_DETAIL, whose user_id 42 is a JSON string, starts the other user's page with that
        // id; an unknown method answers 500.
        call(client, view, "{method:'invoke',types:['string','object','function'],args:['USER_DETAIL','{\"user_id\":\"42\"}',0]}");
        Intent ta = shadowOf(a).getNextStartedActivity();
        assertEquals(TaActivity.class.getName(), ta.getComponent().getClassName());
        assertEquals(42, ta.getLongExtra("user_id", 0));
        assertEquals(500, call(client, view, "{method:'nothing',types:[],args:[]}").getInt("code"));

        // Progress below 100 injects the bridge script and shows the bar; at 100 the bar is
        // hidden.
        client.onProgressChanged(view, 40);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:(function(){if(window.VLOOKJSBridge)"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        client.onProgressChanged(view, 100);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // The page title becomes the action bar title, and goBack finishes the screen.
        client.onReceivedTitle(view, "专题页");
        assertEquals("专题页", title(a));
        call(client, view, "{method:'goBack',types:[],args:[]}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTappedWebLinkOpensHere() {
        WebviewAct a = open(WebviewAct.class, IntentFactory.goWebview("http://m.vlook.cn/h5/topic"));
        TextView tv = new TextView(a);
        // A web link in formatted text, once tapped, starts another WebviewAct with the link in
        // the Url extra.
        TextFormater.formatOutput(tv, "看这里 http://www.example.com/topic2 好玩", true);
        Spanned text = (Spanned) tv.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewAct.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/topic2", web.getStringExtra("Url"));
    }

    @Test
    public void anInvalidUrlIsRefused() {
        // The URL ftp:x is refused with a toast, and the screen finishes.
        WebviewAct a = open(WebviewAct.class, IntentFactory.goWebview("ftp:x"));
        assertEquals("无效的Url访问...", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
