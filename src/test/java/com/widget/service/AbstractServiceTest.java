package com.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.widget.crypt.CryptMeta;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.app.StubServer;

/**
 * The services' paging, cache and error rules against the app's server stand-in. The app's own GenericService
 * (AppGenericService) first fetches the URL salt through the native library's RSA key, which does not exist
 * here; these requests go out as the library sends them without a salt.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractServiceTest {
    static final String API = "http://api.movieapp.example:8080/";
    StubServer server;

    static class Hooks extends GenericService {
        int logins, forwards;

        protected CryptMeta getUrlSalt() { return null; }
        protected void forwardLoginActivity() { forwards++; }
        protected boolean aotoRefreshAesKey() { return false; }
        protected boolean autoLogin() { logins++; return true; } // says it signed in; the server still says no
        protected void forceUpgrade() { }
    }

    static class Svc extends AbstractService {
        protected GenericService generateGenericService() { return new Hooks(); }
    }

    @Before
    public void start() throws Exception {
        server = StubServer.start(0).useAsProxy();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    List<JSONObject> page(Svc s, String path, int offset, boolean refresh, String tag) {
        return s.invoke(new StringBuilder(API + path), offset, refresh, tag, JSONObject.class);
    }

    @Test
    public void onlyTheFirstPageIsCachedAndServedWhenTheNetworkFails() {
        Svc s = new Svc();
        String topics = GenericService.getCacheTag(JSONObject.class, 7, "s"); // as the comment list names its cache
        List<JSONObject> all = page(s, "topic/list?", 0, false, topics);
        assertEquals(3, all.size());
        assertTrue(s.listAfresh());
        assertTrue(new File(GenericService.getCachePath(topics)).exists());
        List<JSONObject> from2 = page(s, "topic/list?", 2, false, topics); // offset=2&size=16
        assertEquals(List.of(all.get(2)), from2);
        assertFalse(s.listAfresh());
        assertEquals(List.of(), page(s, "film/search?word=nothing", 0, false, "nothing"));
        assertFalse(new File(GenericService.getCachePath("nothing")).exists()); // an empty first page is not kept
        server.stop();
        assertEquals(all, page(s, "topic/list?", 0, false, topics));
        assertEquals(all, page(s, "topic/list?", 0, true, topics)); // a refresh that fails falls back to the cache
        assertNull(page(s, "topic/list?", 2, false, topics));
        GenericService.expireCache(JSONObject.class, 7, "s"); // as a new comment expires it
        assertNull(page(s, "topic/list?", 0, false, topics));
    }

    @Test
    public void anObjectFallsBackToItsCacheWhateverItsAgeAndAnUnreadableOneIsDropped() {
        Svc s = new Svc();
        String[] areas = s.invoke(new StringBuilder(API + "film/define_areas?"), false, 60000L, "areas", String[].class);
        assertEquals(List.of("中国大陆", "美国", "香港"), List.of(areas).stream().sorted().toList());
        File cache = new File(GenericService.getCachePath("areas"));
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 3600000L)); // long expired
        server.stop();
        assertEquals(List.of(areas), List.of(s.invoke(new StringBuilder(API + "film/define_areas?"), false, 60000L, "areas", String[].class)));
        assertNull(s.invoke(new StringBuilder(API + "film/define_areas?"), false, 60000L, "areas", Long.class));
        assertFalse(cache.exists());
    }

    @Test
    public void serverErrorsRecoverAtMostThriceThenSendToLogin() throws Exception {
        Hooks g = new Hooks();
        assertFalse(g.invoke(API + "notice/unread?", null, null));
        assertEquals(3, g.logins);
        assertEquals(1, g.forwards);
        assertTrue(g.isErr("990090"));
        assertEquals("请先登录", g.getErrDes());
        Hooks h = new Hooks();
        assertFalse(h.invoke(API + "no/such_api?", null, null)); // a 404 whose body still carries code and msg
        assertEquals(0, h.logins);
        assertEquals(100404, h.getErrCode());
        assertEquals("接口不存在", h.getErrDes());
        server.stop();
        Hooks d = new Hooks();
        assertFalse(d.invoke(API + "topic/list?", null, null));
        assertEquals("连接服务出现错误 ！", d.getErrDes());
    }
}
