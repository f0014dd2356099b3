/*
 * Drives WebviewAct through the callbacks Robolectric's WebView shadow records. A JSON call
 * through onJsPrompt is answered at once and later calls back into the page as a loaded javascript
 * URL, page titles replace the header, handled links start app screens, and downloads open the
 * player. The other tests follow the refresh pop menu through PopMenuAct's result to a browser
 * intent, and route an intent through RootAct before making it exit and kill the process. Intents
 * are read from the shadow's started-activity queue.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.user.HomePageAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The web view with its JS bridge and page commands, the pop menu it opens, and RootAct's forward and exit. */
public class WeiboWebTest extends WeiboTestBase {

    /**
     * Sends one bridge call as a page prompt would. onJsPrompt must claim it and confirm the
     * result with a JSON string, which is parsed and returned.
     */
    static JSONObject call(WebChromeClient client, WebView view, String js) throws Exception {
        JsPromptResult result = new JsPromptResult(r -> { });
        assertTrue(client.onJsPrompt(view, view.getUrl(), js, "", result));
        return new JSONObject(result.getStringResult());
    }

    @Test
    public void pageCallsTheBridgeAndRunsItsCommands() throws Exception {
        login("xiaoming@videoapp.example");
        WebviewAct a = start(WebviewAct.class, new Intent().putExtra("Url", "http://mall.app.example/vdou/log").putExtra("Title", "V豆流水")
                .putExtra("Topic", "萌宠").putExtra("TopicID", "7"));
        WebView view = a.findViewById(R.id.web_view);
        // The loaded URL gains the cached user's id as user_id.
        assertEquals("http://mall.app.example/vdou/log?user_id=" + CacheService.getUid(), shadowOf(view).getLastLoadedUrl());
        assertEquals("V豆流水", ((TextView) a.findViewById(R.id.title)).getText().toString());

        WebChromeClient client = shadowOf(view).getWebChromeClient();
        // The immediate answer only carries code 200. The authorize data arrives later, as a
        // javascript URL calling back the id 3 given in args.
        assertEquals(200, call(client, view, "{method:'invoke',types:['string','function'],args:['authorize',3]}").getInt("code"));
        waitFor(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:VLOOKJSBridge.callback(3,"));
        String back = shadowOf(view).getLastLoadedUrl();
        // Takes the text between the first comma and the final parenthesis; from
        // javascript:VLOOKJSBridge.callback(3,{...}) this yields {...}, whose data holds the
        // cached token and uid.
        JSONObject data = new JSONObject(back.substring(back.indexOf(',') + 1, back.length() - 1)).getJSONObject("data");
        assertEquals(CacheService.getToken(), data.getString("token"));
        assertEquals(CacheService.getUid(), data.getLong("uid"));
        client.onReceivedTitle(view, "V豆明细");
        assertEquals("V豆明细", ((TextView) a.findViewById(R.id.title)).getText().toString());

        // A true return means the client handled the link itself. The user_id link starts
        // HomePageAct with that id; the next one passes on the intent's TopicID and its Topic
        // wrapped in hash marks; the last is left to the WebView.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://mall.app.example/x?cmd=8&user_id=42"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomePageAct.class.getName(), next.getComponent().getClassName());
        assertEquals(42, next.getLongExtra("UId", 0));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://mall.app.example/x?cmd=2"));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("7", next.getStringExtra("Param"));
        assertEquals("#萌宠#", next.getStringExtra("Title"));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://mall.app.example/x?cmd=5"));

        // A video download starts PlayerFullAct with the URL, and the web screen stays open.
        shadowOf(view).getDownloadListener().onDownloadStart("http://v.example/a.mp4", "", "", "video/mp4", 100);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerFullAct.class.getName(), next.getComponent().getClassName());
        assertEquals("http://v.example/a.mp4", next.getStringExtra("PlayUrl"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void popMenuReturnsTheChoice() {
        login("xiaoming@videoapp.example");
        WebviewAct a = start(WebviewAct.class, new Intent().putExtra("Url", "http://mall.app.example/vdou"));
        click(a, R.id.refresh);
        Intent pop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("刷新;返回首页;用手机浏览器打开", pop.getStringExtra("Choices"));
        PopMenuAct p = start(PopMenuAct.class, pop);
        ViewGroup items = p.findViewById(R.id.layout_pop_menu);
        assertEquals(4, items.getChildCount());
        assertEquals("取消", ((TextView) items.getChildAt(3).findViewById(R.id.pop_menu_txt)).getText().toString());
        // Tapping the third choice finishes the menu with RESULT_OK. receiveResult hands that
        // result to the web screen, which opens its page, user_id included, in an ACTION_VIEW
        // intent.
        items.getChildAt(2).findViewById(R.id.pop_menu_txt).performClick();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(pop, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mall.app.example/vdou?user_id=" + CacheService.getUid(), browser.getDataString());
    }

    @Test
    public void rootForwardsAndExits() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent detail = new Intent(host, SearchAct.class);
        // forward starts RootAct rather than SearchAct. RootAct's first creation starts nothing;
        // only the new intent makes it start SearchAct.
        RootAct.forward(host, detail, false);
        Intent toRoot = shadowOf(host).getNextStartedActivity();
        assertEquals(RootAct.class.getName(), toRoot.getComponent().getClassName());
        ActivityController<RootAct> root = Robolectric.buildActivity(RootAct.class, toRoot).setup();
        assertNull(shadowOf(root.get()).getNextStartedActivity());
        root.newIntent(toRoot);
        assertEquals(SearchAct.class.getName(), shadowOf(root.get()).getNextStartedActivity().getComponent().getClassName());
        // A forward built with a null target and true finishes RootAct, and the wait ends once
        // ShadowProcess records the kill of this process.
        root.newIntent(RootAct.getForward(host, null, true));
        assertTrue(root.get().isFinishing());
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
