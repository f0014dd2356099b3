package com.quatanix.show;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.common.IntentFactory;
import com.quatanix.model.Topic;
import com.quatanix.model.VOpus;
import com.widget.clientservice.BeanCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowScreensTest {

    @Test
    public void specialShowsItsTopic() throws Exception {
        Topic topic = new Topic();
        topic.id = 11;
        topic.name = "爱情";
        topic.detail = "心动的台词都在这里";
        BeanCache.get().put(topic);
        SpecialActivity act = Screens.open(SpecialActivity.class, null);
        View head = ((RecyclerView) act.findViewById(R.id.recycle_view)).getChildAt(0);
        assertEquals("爱情", ((TextView) head.findViewById(R.id.topic_title)).getText().toString());
        assertEquals("心动的台词都在这里", ((TextView) head.findViewById(R.id.topic_desc)).getText().toString());
        assertFalse(act.isFinishing());
        assertTrue(Screens.open(SpecialActivity.class, null).isFinishing());
    }

    @Test
    public void workRefusesAnEmptyCommentAndShares() throws Exception {
        VOpus opus = new VOpus();
        opus.id = 3;
        opus.title = "海边的告白";
        opus.detail = "用海边的片段拼了一段告白";
        OpusDetailAct act = Screens.open(OpusDetailAct.class, IntentFactory.goOpusDetail(opus, 0));
        assertEquals("海边的告白", ((TextView) act.getAtionBarView().findViewById(R.id.title)).getText().toString());
        View head = ((RecyclerView) act.findViewById(R.id.recycle_view)).getChildAt(0);
        assertEquals("用海边的片段拼了一段告白", ((TextView) head.findViewById(R.id.des)).getText().toString());

        ((EditText) act.findViewById(R.id.comment_content)).setText("   ");
        act.findViewById(R.id.comment_send).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        head.findViewById(R.id.share).performClick();
        GridView grid = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());
        head.findViewById(R.id.share).performClick();
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 2, 2);
        assertEquals("您还没有安装sina微博客户端！", ShadowToast.getTextOfLatestToast());
    }
}
