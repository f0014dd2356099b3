package com.quatanix.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.Film;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.quatanix.model.Topic;
import com.widget.clientservice.BeanCache;
import com.widget.extend.CountIndiImageView;
import com.widget.http.MediaHttpService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FodderScreensTest {

    static Fodder fodder(long id, String text) {
        Fodder f = new Fodder();
        f.id = id;
        f.film_title = "海边的夏天";
        f.text = text;
        f.video_url = "http://service.app.example:8080/down/servlet/clip/" + id + ".mp4";
        f.video_end = f.video_duration = 5000;
        return f;
    }

    @Test
    public void carFoddersBecomeADraft() throws Exception {
        Fodder a = fodder(81, "我喜欢你"), b = fodder(82, "夏天还没结束呢");
        FodderCar.get().addToCar(a);
        FodderCar.get().addToCar(b);
        File dir = FodderCar.getRootDir();
        Screens.waitFor(() -> new File(dir, "fod81").exists() && new File(dir, "fod82").exists());
        FodderCarAct act = Screens.open(FodderCarAct.class, null);
        RecyclerView list = act.findViewById(R.id.recycle_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() >= 3);
        Screens.draw(act);
        assertEquals("最近添加", ((TextView) list.getChildAt(0).findViewById(R.id.txt_when_add)).getText().toString());
        assertTrue(list.getChildAt(1).isSelected() && list.getChildAt(2).isSelected());
        String first = ((TextView) list.getChildAt(1).findViewById(R.id.des)).getText().toString();

        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            act.findViewById(R.id.start_create).performClick();
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("第 1个 资源文件下载失败..", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(act).getNextStartedActivity());
        } finally {
            server.stop();
        }

        for (Fodder f : new Fodder[]{a, b}) {
            File v = MediaHttpService.getCacheFile(f.video_url);
            v.getParentFile().mkdirs();
            v.createNewFile();
        }
        act.findViewById(R.id.start_create).performClick();
        assertEquals(CreateAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        Draft draft = BeanCache.get().get(Draft.class);
        assertEquals(2, draft.fodders.length);
        assertEquals("<<海边的夏天>>: " + draft.fodders[1].text, first);
        assertEquals(0, FodderCar.get().recentCount);
    }

    @Test
    public void fodderDetailPutsItIntoTheCar() throws Exception {
        Fodder f = fodder(83, "您的包裹已送达火星");
        BeanCache.get().put(f);
        FodderDetailAct act = Screens.open(FodderDetailAct.class, null);
        Screens.draw(act);
        assertEquals("<<海边的夏天>>片段", ((TextView) act.getAtionBarView().findViewById(R.id.title)).getText().toString());
        RecyclerView list = act.findViewById(R.id.recycle_view);
        View head = list.getChildAt(0);
        assertEquals("您的包裹已送达火星", ((TextView) head.findViewById(R.id.title)).getText().toString());
        int before = FodderCar.get().getCount();
        head.findViewById(R.id.add_to_car).performClick();
        assertEquals(1, FodderCar.get().countExist(83));
        assertEquals(before + 1, FodderCar.get().getCount());
        assertTrue(head.findViewById(R.id.add_to_car).isSelected());
        head.findViewById(R.id.add_to_car).performClick();
        assertEquals(0, FodderCar.get().countExist(83));
        assertFalse(head.findViewById(R.id.add_to_car).isSelected());
        act.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
        assertEquals(FodderCarAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filmAndTopicHeadersShowTheirData() throws Exception {
        Film film = new Film();
        film.id = 1;
        film.title = "海边的夏天";
        film.show_time = "2018";
        film.area_type = "中国大陆";
        film.detail = "一个关于海边小镇的夏天故事";
        film.duration = 5820;
        BeanCache.get().put(film);
        FilmFodderAct act = Screens.open(FilmFodderAct.class, null);
        Screens.draw(act);
        View head = ((RecyclerView) act.findViewById(R.id.recycle_view)).getChildAt(0);
        assertEquals("《海边的夏天》", ((TextView) head.findViewById(R.id.title)).getText().toString());
        assertEquals("2018  中国大陆", ((TextView) head.findViewById(R.id.year)).getText().toString());
        head.findViewById(R.id.timeline_toggle).performClick();
        Screens.draw(act);
        RecyclerView times = head.findViewById(R.id.recycle_view_gallery);
        assertEquals(21, times.getAdapter().getItemCount());
        assertEquals("全部时间", ((TextView) times.getChildAt(0)).getText().toString());
        assertEquals("10-15分钟", ((TextView) times.getChildAt(3)).getText().toString());

        Topic topic = new Topic();
        topic.id = 10;
        topic.name = "喜剧";
        topic.detail = "让人笑出声的片段";
        BeanCache.get().put(topic);
        TopicFodderAct tact = Screens.open(TopicFodderAct.class, null);
        Screens.draw(tact);
        View thead = ((RecyclerView) tact.findViewById(R.id.recycle_view)).getChildAt(0);
        assertEquals("喜剧", ((TextView) thead.findViewById(R.id.title)).getText().toString());
        assertEquals("让人笑出声的片段", ((TextView) thead.findViewById(R.id.des)).getText().toString());
    }
}
