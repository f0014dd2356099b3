package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.square.SquareFrg;
import com.bravatro.weibo.widget.ListBaseAdapter;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The weibo client's start: its splash InitialAct from its manifest entry, then its main screen's tabs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboStartTest extends WeiboTestBase {
	@Test
	public void initialShowsPosterLogsInAndOpensMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The guide gallery was seen on an earlier start; no account is saved, so the splash logs in as a visitor.
		Prefers.getPrefers().setValue("71", 2);
		Intent start = new Intent().setClassName(app, "com.bravatro.weibo.InitialAct");
		assertTrue(app.getPackageManager().getActivityInfo(start.getComponent(), 0).exported);
		InitialAct initial = Robolectric.buildActivity(InitialAct.class, start).setup().get();
		ImageView poster = initial.findViewById(R.id.initial_poster);
		assertEquals(R.drawable.poster, shadowOf(poster.getDrawable()).getCreatedFromResId());
		ProgramStartTest.show(initial, "weibo-initial");
		waitFor(() -> CacheService.getUid() > 0);
		assertTrue(CacheService.isGuestLogin());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(initial).getNextStartedActivity();
		assertEquals(MainFragmentAct.class.getName(), next.getComponent().getClassName());
		assertTrue(initial.isFinishing());
		MainFragmentAct main = Robolectric.buildActivity(MainFragmentAct.class, next).setup().get();
		// The visitor follows nobody: the home tab loads an empty timeline and says so.
		TextView foot = main.findViewById(R.id.footview);
		waitFor(() -> "暂无数据, 再刷新看看...".equals(foot.getText().toString()));
		assertTab(main, HomeFrg.class, R.id.bar_main_index);
		ProgramStartTest.show(main, "weibo-main");
	}

	@Test
	public void mainTabsOpenWhenTapped() throws Exception {
		login("xiaoming@videoapp.example");
		MainFragmentAct main = Robolectric.buildActivity(MainFragmentAct.class).setup().get();
		HomeFrg home = (HomeFrg) main.mFrgs[MainFragmentAct.TAB_HOME];
		waitFor(() -> home.mAdapter.getDataSize() > 0);
		int[] bars = {R.id.bar_main_square, R.id.bar_main_info, R.id.bar_main_more, R.id.bar_main_index};
		Class<?>[] tabs = {SquareFrg.class, InfoFrg.class, MoreFrg.class, HomeFrg.class};
		for (int i = 0; i < bars.length; i++) {
			main.findViewById(bars[i]).performClick();
			Fragment tab = main.mFrgs[main.mIndex];
			// Each tab shows what it loaded: the square's cells, the message groups, the menu, the blogs.
			waitFor(() -> tab.getView() != null && (tab instanceof SquareFrg ? ((ViewGroup) tab.getView().findViewById(R.id.layout_square)).getChildCount() > 0
					: ((ListBaseAdapter<?>) ((ListFragment) tab).getListAdapter()).getDataSize() > 0));
			ProgramStartTest.show(main, "weibo-tab-" + tabs[i].getSimpleName());
			assertTab(main, tabs[i], bars[i]);
		}
	}

	/** Exactly the tab's fragment is visible, inside the main screen's container, with its bar button selected. */
	static void assertTab(MainFragmentAct main, Class<?> tab, int bar) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.isVisible()) {
				assertEquals(null, shown);
				shown = f;
			}
		assertEquals(tab, shown.getClass());
		assertSame(main.findViewById(R.id.container_view), shown.getView().getParent());
		assertTrue(main.findViewById(bar).isSelected());
	}
}
