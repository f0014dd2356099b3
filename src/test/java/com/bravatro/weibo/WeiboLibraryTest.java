/*
 * Drives the library screens against the server: creating and editing a library, committing videos
 * from a video's detail and from a user's own videos, approving pending videos, admins and video
 * edits, search and the square, following, and the group chat. Most checks read the server back
 * through LibraryService or VBlogService after a screen acts. Tests switch users with login()
 * partway through, so each step runs as the user who logs in last before it. The helpers find a
 * library by name, wait for a list to load and tap a row by its index below the headers.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.library.*;
import com.bravatro.weibo.model.GroupChat;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** The libraries (视频筒): create and edit one, commit videos, approve them, members and settings, search, the square, the group chat. */
public class WeiboLibraryTest extends WeiboTestBase {

    static Library lib(String name) {
        // Returns the first search hit for the name, so the name must match at least one library
        // or get(0) throws.
        return new LibraryService().search(false, name, 0).get(0);
    }

    /** The list's adapter once its load has shown at least n rows. */
    static ListBaseAdapter<?> rows(ListActivity a, int n) {
        // Waits until the list has at least n rows, not exactly n; more rows still pass.
        waitFor(() -> a.getListAdapter().getCount() >= n);
        return (ListBaseAdapter<?>) a.getListAdapter();
    }

    /** Taps row i (the list's own headers not counted) once the list has laid it out. */
    static void clickRow(ListActivity a, int i) {
        ListView l = a.getListView();
        int p = i + l.getHeaderViewsCount();
        // Lets the main looper run for 50 ms so the list has laid out its children before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The child view is found by the row's position minus the first visible position; the same
        // position is passed as both position and id.
        l.performItemClick(l.getChildAt(p - l.getFirstVisiblePosition()), p, p);
    }

    @Test
    public void createsAndEditsALibrary() {
        login("xiaoming@videoapp.example");
        LibraryEditAct a = start(LibraryEditAct.class);
        type(a, R.id.library_title, "猫咪日常");
        type(a, R.id.tag, "猫 萌宠");
        type(a, R.id.des, "每天的猫");
        click(a, R.id.submit);
        // Submitting without a cover shows the toast and opens the default cover chooser; the
        // second child in the chooser's first row is picked.
        assertEquals("您还没有确定视频筒封面", toast());
        ViewGroup covers = (ViewGroup) dialogWith(d -> texts(d.getWindow().getDecorView()).contains("选择默认封面")).findViewById(android.R.id.custom);
        ((ViewGroup) ((ViewGroup) covers.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        click(a, R.id.submit);
        waitFor(a::isFinishing);
        assertEquals("视频筒创建成功！", toast());
        Library made = lib("猫咪日常");
        assertEquals("每天的猫", made.ldes);
        // The space-separated tags are stored joined by ";", and manual review ("man") is the pass
        // style of a new library.
        assertEquals("猫;萌宠", made.tag);
        assertEquals("man", made.passStyle);
        assertNotNull(made.lSplash);

        // Caching the library under "Library" opens the edit screen in edit mode, where the submit
        // button reads "保存".
        CacheService.set("Library", made);
        a = start(LibraryEditAct.class);
        assertEquals("猫咪日常", ((TextView) a.findViewById(R.id.library_title)).getText().toString());
        assertEquals("保存", ((TextView) a.findViewById(R.id.submit)).getText().toString());
        type(a, R.id.des, "每天的猫和狗");
        click(a, R.id.radio_deliver_topic);
        type(a, R.id.tag_auto_pass, "猫");
        click(a, R.id.radio_pass_auto);
        click(a, R.id.submit);
        waitFor(a::isFinishing);
        assertEquals("视频筒修改成功！", toast());
        // The cached object itself carries the new description after saving, along with the
        // server's copy read below.
        assertEquals("每天的猫和狗", made.ldes);
        Library saved = lib("猫咪日常");
        assertEquals("每天的猫和狗", saved.ldes);
        assertEquals("auto", saved.passStyle);
        assertEquals("auto", saved.deliverStyle);
        assertEquals("猫", saved.deliverTopic);
    }

    static Intent lib(String key, long id) {
        return new Intent().putExtra(key, id);
    }

    @Test
    public void commitsAVideoFromItsDetailAndFromMyVideos() {
        login("xiaoming@videoapp.example");
        long lid = lib("萌宠集合").lid;
        // The first of the user's videos not yet in this library is the one committed from its
        // detail screen.
        VBlog street = new VBlogService().loadUncommitBlogs(lid, 0).get(0);
        LibraryCommitAct a = start(LibraryCommitAct.class, new Intent().putExtra("BlogID", street.vId));
        ListBaseAdapter<?> libs = rows(a, 1);
        View row = libs.getView(0, null, a.getListView());
        assertEquals("未投", ((TextView) row.findViewById(R.id.status)).getText().toString());
        row.findViewById(R.id.img_action).performClick();
        // Committing runs in the background and sets the library row's commited flag; the row is
        // redrawn afterwards to check its new status.
        waitFor(() -> ((Library) libs.getItem(0)).commited);
        assertEquals("已投", ((TextView) libs.getView(0, null, a.getListView()).findViewById(R.id.status)).getText().toString());

        login("xiaohong@videoapp.example");
        LibraryCommitMyVideosAct b = start(LibraryCommitMyVideosAct.class, lib("LibraryID", lid).putExtra("LibraryName", "萌宠集合"));
        assertEquals("向'萌宠集合'投视频", ((TextView) b.findViewById(R.id.title)).getText().toString());
        click(b, R.id.submit);
        // Submitting with no video chosen only shows the toast.
        assertEquals("还没有选择的视频", toast());
        rows(b, 1);
        clickRow(b, 0);
        click(b, R.id.submit);
        waitFor(b::isFinishing);
        assertEquals("已成果投送选择的视频", toast());
        List<VBlog> in = new LibraryService().loadBlogs(lid, false, 0, true);
        // The library then holds three videos, newest first: the second user's commit, then the
        // video committed from its detail screen.
        assertEquals(3, in.size());
        assertEquals("小红", in.get(0).nickName);
        assertEquals(street.vId, in.get(1).vId);
    }

    @Test
    public void approvesPendingVideos() {
        login("xiaoming@videoapp.example");
        Library l = lib("萌宠集合");
        // Setting the pass style to "man" makes new commits wait for the owner's review.
        l.passStyle = "man";
        assertTrue(new LibraryService().editLibrary(l, false));
        login("xiaohong@videoapp.example");
        LibraryCommitMyVideosAct b = start(LibraryCommitMyVideosAct.class, lib("LibraryID", l.lid).putExtra("PassStyleMan", true));
        rows(b, 1);
        clickRow(b, 0);
        click(b, R.id.submit);
        waitFor(b::isFinishing);
        assertEquals("已投送，将会在创建者审核后采用", toast());
        // Only the library's existing video is listed; the commit waits in the pending list.
        assertEquals(1, new LibraryService().loadBlogs(l.lid, false, 0, true).size());

        login("xiaoming@videoapp.example");
        LibraryVideoPendingAct p = start(LibraryVideoPendingAct.class, lib("LibraryID", l.lid));
        assertEquals("小红", ((VBlog) rows(p, 1).getItem(0)).nickName);
        LibVideoManageAct m = start(LibVideoManageAct.class, lib("LibraryID", l.lid));
        ListBaseAdapter<?> pending = rows(m, 1);
        clickRow(m, 0);
        dialogItem("通过");
        // Approving removes the video from the pending list and makes it the newest of the
        // library's two videos.
        waitFor(() -> pending.getCount() == 0);
        List<VBlog> in = new LibraryService().loadBlogs(l.lid, false, 0, true);
        assertEquals(2, in.size());
        assertEquals("小红", in.get(0).nickName);
    }

    @Test
    public void passesAPendingVideoFromItsRow() {
        login("xiaoming@videoapp.example");
        Library l = lib("萌宠集合");
        l.passStyle = "man";
        assertTrue(new LibraryService().editLibrary(l, false));
        login("xiaohong@videoapp.example");
        long vId = new VBlogService().loadUncommitBlogs(l.lid, 0).get(0).vId;
        // Here the commit goes straight through the service, without a screen.
        assertTrue(new LibraryService().commit(l.lid, vId));

        login("xiaoming@videoapp.example");
        LibraryVideoPendingAct p = start(LibraryVideoPendingAct.class, lib("LibraryID", l.lid));
        ListBaseAdapter<?> pending = rows(p, 1);
        View row = pending.getView(0, null, p.getListView());
        assertEquals("采用", text(row, R.id.imgActR));
        // The row's right-hand action approves the video in place, with no dialog.
        row.findViewById(R.id.imgActR).performClick();
        waitFor(() -> pending.getCount() == 0);
        List<VBlog> in = new LibraryService().loadBlogs(l.lid, false, 0, true);
        assertEquals(2, in.size());
        assertEquals(vId, in.get(0).vId);
    }

    @Test
    public void managesAdminsVideosAndCommits() {
        login("aqiang@videoapp.example");
        long lid = lib("萌宠集合").lid;
        // A third user follows the library so that it appears as a second row in the member list.
        assertTrue(new LibraryService().follow(lid));
        login("xiaoming@videoapp.example");
        LibManagerSetAct a = start(LibManagerSetAct.class, lib("LibraryID", lid));
        ListBaseAdapter<?> users = rows(a, 2);
        clickRow(a, 1);
        dialogItem("添加为管理员");
        // Type 0 marks an admin; the row's type changes once the server has accepted the change.
        waitFor(() -> ((UserGeneral) users.getItem(1)).type == 0);
        List<UserGeneral> admins = new LibraryService().loadManager(lid, false, null, 0, true);
        assertEquals("阿强", admins.get(1).nickName);
        assertEquals(0, admins.get(1).type);

        VBlog v = new LibraryService().loadBlogs(lid, false, 0, true).get(0);
        CacheService.set("VBlog", v);
        // The edit screen reads the video and the list adapter from the cache, so both are set
        // before it starts.
        CacheService.set("LibVideoAdapter", new LibraryVideoAdapter(a, 0));
        LibVideoEditAct e = start(LibVideoEditAct.class, lib("LibId", lid));
        click(e, R.id.check_elite);
        type(e, R.id.content, "镇筒之宝");
        click(e, R.id.sure);
        waitFor(e::isFinishing);
        // Only the bits worth 2 and 4 of gene are checked: after marking the video elite, gene & 6
        // must be 2, so 6, with both set, would fail.
        assertEquals(2, v.gene & 6);
        // Loading with the second argument true returns the edited description.
        v = new LibraryService().loadBlogs(lid, true, 0, true).get(0);
        assertEquals("镇筒之宝", v.desEdit);

        LibraryVideoAct b = start(LibraryVideoAct.class, lib("LibraryID", lid));
        waitFor(() -> b.findViewById(R.id.layout_bar).getVisibility() == View.VISIBLE);
        // The owner sees the library bar without the follow button.
        assertEquals(View.GONE, b.findViewById(R.id.layout_bar_follow).getVisibility());
        click(b, R.id.layout_bar_stop);
        dialogClick("关闭投放后", R.id.ok);
        waitFor(() -> "开启投放".equals(((TextView) ((ViewGroup) b.findViewById(R.id.layout_bar_stop)).getChildAt(1)).getText().toString()));
        // Stopping commits asks for confirmation, relabels the button to reopen commits and clears
        // ableCommit on the server.
        assertFalse(lib("萌宠集合").ableCommit);
    }

    @Test
    public void searchesLibrariesAndShowsTheSquare() {
        login("xiaohong@videoapp.example");
        LibrarySearchAct a = start(LibrarySearchAct.class, new Intent().putExtra("SearchKey", "萌宠"));
        Library l = (Library) rows(a, 1).getItem(0);
        assertEquals("萌宠集合", l.lname);
        clickRow(a, 0);
        // A search hit opens the library's home with its id as the "LibraryID" extra.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LibraryHomeAct.class.getName(), next.getComponent().getClassName());
        assertEquals(l.lid, next.getLongExtra("LibraryID", 0));

        LibrarySquareAct b = start(LibrarySquareAct.class);
        assertEquals("萌宠集合", ((Library) rows(b, 1).getItem(0)).lname);
        click(b, R.id.tab1);
        // Tab 1 of the square lists nothing for this user, and the wait ends on an empty list.
        waitFor(() -> b.getListAdapter().getCount() == 0);
        type(b, R.id.edit_key, "萌宠");
        click(b, R.id.btn_search);
        // The square's search hands the typed key on as "SearchKey" to the screen it starts.
        assertEquals("萌宠", shadowOf(b).getNextStartedActivity().getStringExtra("SearchKey"));
        click(b, R.id.submit);
        assertEquals(LibraryEditAct.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        LibraryUserAct c = start(LibraryUserAct.class, lib("Uid", l.uid));
        assertEquals("萌宠集合", ((Library) rows(c, 1).getItem(0)).lname);
    }

    @Test
    public void followsALibraryFromItsHome() {
        login("xiaohong@videoapp.example");
        long lid = lib("萌宠集合").lid;
        LibraryHomeAct a = start(LibraryHomeAct.class, lib("LibraryID", lid));
        waitFor(() -> "萌宠集合".equals(((TextView) a.findViewById(R.id.title)).getText().toString()));
        // The video tab's label carries the library's video count, here one.
        assertEquals("视频  (1)", ((TextView) a.findViewById(R.id.tab0)).getText().toString());
        assertEquals("小明", ((TextView) a.findViewById(R.id.author)).getText().toString());
        TextView follow = a.findViewById(R.id.attention_add);
        assertEquals("加关注", follow.getText().toString());
        follow.performClick();
        // Following is done in the background; the button relabels once it succeeds.
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        assertEquals("萌宠集合", new LibraryService().loadList("follow", -1, -1, 0).get(0).lname);
        click(a, R.id.tab2);
        // Tab 2 lists the members, where the new follower comes first.
        assertEquals("小红", ((UserGeneral) rows(a, 1).getItem(0)).nickName);
    }

    @Test
    public void chatsInTheLibraryGroup() {
        login("xiaoming@videoapp.example");
        long lid = lib("萌宠集合").lid;
        LibGroupChatAct a = start(LibGroupChatAct.class, lib("LibraryId", lid));
        type(a, R.id.content, "大家好");
        click(a, R.id.send);
        ListBaseAdapter<?> chats = rows(a, 1);
        // Sending clears the input box, and the message is the newest one the server returns for
        // the group.
        assertEquals("", ((TextView) a.findViewById(R.id.content)).getText().toString());
        assertEquals("大家好", new LibraryService().loadGroupChats(lid, 0, true, 0, false).get(0).txt);

        login("xiaohong@videoapp.example");
        LibGroupChatAct b = start(LibGroupChatAct.class, lib("LibraryId", lid));
        assertEquals("小明", ((GroupChat) rows(b, 1).getItem(0)).nickName);
        type(b, R.id.content, "我也来");
        click(b, R.id.send);
        // For this second user, sending is expected to end in the failure toast.
        waitFor(() -> "发送失败".equals(toast()));
    }
}
