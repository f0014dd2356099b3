/*
 * Lists three themes and switches the app between them, each theme tied by index to a Locale in
 * LOCALES. Tapping a row applies that locale through BaseFrameUser.themeSwitch and restarts this
 * screen. The new index is written to the "ThemeIndex" preference only on leaving, when back is
 * pressed. If it differs from the stored value, the screen clears history, opens MainFragmentAct
 * on the "more" tab and, on API 14 and above, kills the process. The static helpers map theme
 * indexes, locales and names for use by other code.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.ViewPatten.ViewHolderImgTitle;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.Arrays;
import java.util.Locale;

public class ThemeSkinAct extends ListActivity implements View.OnClickListener {
	/**
	 * Must match the position of the black theme in THEME_NAMES, which is 2.
	 */
	final static int INDEX_THEME_BLACK_ = 2; // 黑色主题序号
	final static String[] THEME_NAMES_EN = { "classic", "pink", "black" };
	final static String[] THEME_NAMES = { "经典主题", "粉蔻年华", "简约黑色" };
	/**
	 * The three arrays are parallel. Index i names theme i, and LOCALES[i] is the locale applied
	 * for it, so they must be reordered together.
	 */
	final static Locale[] LOCALES = { Locale.SIMPLIFIED_CHINESE, Locale.US, Locale.TRADITIONAL_CHINESE };
	/**
	 * Taken from THEME_NAMES; the other arrays must have the same length.
	 */
	final static int COUNT_THEME = THEME_NAMES.length;

	public static Locale getLocale(int index) {
		// Wraps the index by the theme count, e.g. 4 gives LOCALES[1]; a negative index gives a
		// negative remainder and throws.
		return LOCALES[index % COUNT_THEME];
	}

	/**
	 * Wraps the same way as getLocale, e.g. 5 gives THEME_NAMES[2].
	 */
	public static String getLocaleName(int index) {
		return THEME_NAMES[index % COUNT_THEME];
	}
	
	/**
	 * Finds the current theme locale in LOCALES and falls back to index 0, "classic", when there
	 * is no match or it is null. For example, Locale.US gives "pink".
	 */
	public static String getThemeNameEn() {
		Locale locale = MyEnvironment.themeLocale;
		int index = 0;
		for (int i = 0; i < COUNT_THEME; i++) {
			if (LOCALES[i].equals(locale)) {
				index = i;
				break;
			}
		}
		return THEME_NAMES_EN[index];
	}
	
	// 当前是否是黑色主题
	public static boolean isBlackTheme() {
		Prefers prefers = Prefers.getPrefers();
		//主题切换标志:0经典主题 1粉色风格 2简约黑色
		int index = prefers.getValue("ThemeIndex", 0);
		// Reads the stored index, not the one currently highlighted on screen.
		return index == INDEX_THEME_BLACK_;
	}

	AdapterTheme mAdapter;
	/**
	 * Index of the highlighted theme. It defaults to 0 and is set from the current locale in
	 * loadControls.
	 */
	int mSelectIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "主题");
		loadControls();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			checkThemeSwitch();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Removes the header rows so the index lines up with THEME_NAMES.
		int index = position - getListView().getHeaderViewsCount();
		// Tapping the theme already selected does nothing.
		if (index == mSelectIndex) {
			return;
		}

		mSelectIndex = index;//mSelectIndex取值为 {0,1,2}

		// 清空浏览列表,起到刷新界面语言中文英文的作用
		switchTheme(mSelectIndex);
	}

	// 后退时要检测是否有切换主题
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the default finish is skipped; checkThemeSwitch decides where
		// to go.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkThemeSwitch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void switchTheme(int themeIndex ) {
		mSelectIndex = themeIndex;
		// Applies the locale now, but the preference is not written until checkThemeSwitch runs.
		BaseFrameUser.themeSwitch(this, getLocale(mSelectIndex));
		mAdapter.notifyDataSetChanged();
		// 刷新本页面
		Intent intent = new Intent(this, ThemeSkinAct.class);
		// Restarts this screen with no transition. The new instance finds its index again from the
		// current locale in loadControls.
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
		BaseFrameUser.clearHistoryAct();
	}

	// 检验是否有切换主题, 结束或者主题切换后回退到需要的界面
	private void checkThemeSwitch() {
		Prefers prefers = Prefers.getPrefers();
		// Compares against the stored index, so a theme tapped and then tapped back to the
		// original counts as no change.
		if (mSelectIndex != prefers.getValue("ThemeIndex", 0)) {
			prefers.setValue("ThemeIndex", mSelectIndex);
			themeSwitch();
		} else {
			// Nothing changed, so it just leaves, going to the main console first if this is the
			// root screen.
			BaseFrameUser.goMainConsoleIfRoot(this, R.id.bar_main_more);
			finish();
		}
	}

	private void themeSwitch() {
		Logger.w("switch theme...........");
		// Stores "1" under "CookieClear" before the restart.
		Prefers.getPrefers().setValue("CookieClear", "1");
		BaseFrameUser.clearHistoryAct();

		finish();
		// Reopens the main screen on the "more" tab.
		Intent i = new Intent(this, MainFragmentAct.class).putExtra("BarIndex", R.id.bar_main_more);
		startActivity(i);
		overridePendingTransition(0, 0);
		// 需要实体退出程序重新运行
		if (MyEnvironment.API_LEVEL >= 14) {
			// Below API 14 the process stays alive after the restart.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		// When no theme locale is set, the highlighted index stays 0.
		if (MyEnvironment.themeLocale != null) {
			int i, count;
			for (i = 0, count = LOCALES.length; i < count; i++) {
				if (LOCALES[i].equals(MyEnvironment.themeLocale)) {
					mSelectIndex = i;
					break;
				}
			}
		}

		PullRefreshListView prlv = (PullRefreshListView) getListView();
		// The list is fixed, so the pull-refresh view is hidden.
		prlv.setRefreshViewShow(false);

		mAdapter = new AdapterTheme();
		// Rows are the Chinese theme names in array order, so a row's position is its theme index.
		mAdapter.setListItems(Arrays.asList(THEME_NAMES));
		mAdapter.setView(getListView());
		getListView().setAdapter(mAdapter);
	}

	private class AdapterTheme extends ListBaseAdapter<String> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			View v;
			ViewHolderImgTitle viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolderImgTitle();
				v = mInflater.inflate(R.layout.theme_item, null);
				viewHolder.icon = (ImageView) v.findViewById(R.id.check);
				viewHolder.title = (TextView) v.findViewById(R.id.title);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolderImgTitle) v.getTag();
			}
			String data = getItem(position);
			viewHolder.title.setText(data);
			// The adapter position has no headers in it, so it compares directly with
			// mSelectIndex.
			viewHolder.icon.setVisibility(mSelectIndex == position ? View.VISIBLE : View.GONE);
			return v;
		}

	}

}
