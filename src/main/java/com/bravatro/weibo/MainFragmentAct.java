/*
 * Main screen holding four tab fragments (home, square, messages, more) in one container, switched
 * from the bottom bar. Each fragment is created on first use and added under the tag "tab"+index;
 * after that it is hidden and shown, never replaced. Intents pick a tab through a bar view id in
 * "BarIndex", or through the intent type set by notices. Title bar clicks that are not tab clicks
 * go to the current fragment, which must implement View.OnClickListener. The activity registers
 * itself with BaseFrameUser as the main screen while alive, refreshes the unread badges on resume,
 * and shows a pending upgrade prompt there.
 */
package com.bravatro.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.square.SquareFrg;

/**
 * 主界面：底部tab(首页/广场/消息/更多)切换各Fragment。
 * "BarIndex"指定打开的tab; 通知的类型(intent type)9打开首页并刷新, 其它打开消息页。
 */
public class MainFragmentAct extends FragmentActivity implements View.OnClickListener {
	/**
	 * Array index equals the tab index (TAB_HOME..TAB_MORE), so a bar view id maps to its tab by
	 * its position here.
	 */
	static final int[] BAR_IDS = {R.id.bar_main_index, R.id.bar_main_square, R.id.bar_main_info, R.id.bar_main_more};
	static final int TAB_HOME = 0, TAB_SQUARE = 1, TAB_INFO = 2, TAB_MORE = 3;
	/**
	 * Slots stay null until their tab is first shown, or until a fragment restored by the system
	 * is found again by tag.
	 */
	Fragment[] mFrgs = new Fragment[4];
	/**
	 * -1 means no tab shown yet, and onComeIntent uses it to choose the home tab on first start.
	 */
	int mIndex = -1;
	TextView mTitle;
	/**
	 * Set from the background and checked on the next onResume, so the upgrade prompt appears only
	 * while this screen is in front.
	 */
	boolean mCheckUpgrade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseFrameUser.themeSwitch(this, MyEnvironment.themeLocale);
		setContentView(R.layout.main_fragment);
		// Registers as the main screen so LoadImgHandler can reach unreadShow; onDestroy clears it
		// only if it still points here.
		BaseFrameUser.setBaseMainAct(this);
		if (!CacheService.logined())
			CacheService.getService().cacheDefaultUser();
		mTitle = (TextView) findViewById(R.id.title);
		for (int id : BAR_IDS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		// Fragments restored by the system are found again by tag, not added twice.
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < mFrgs.length; i++)
			mFrgs[i] = fm.findFragmentByTag("tab" + i);
		onComeIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the latest intent, not the one that first created the activity.
		setIntent(intent);
		onComeIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseFrameUser.onResume(this);
		CheckService.getThis().setActive();
		// Image load messages are routed to the shared main-thread handler again whenever this
		// screen resumes.
		LoaderService.getService().setHandler(LoadImgHandler.get());
		unreadShow();
		if (mCheckUpgrade) {
			mCheckUpgrade = false;
			Upgrader.get().checkUpgradeNotice(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (BaseFrameUser.getBaseMainAct() == this)
			BaseFrameUser.setBaseMainAct(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The square tab may consume Back first; otherwise Back leaves the app through
		// BaseFrameUser.exit rather than just finishing.
		if (mIndex == TAB_SQUARE && ((SquareFrg) mFrgs[TAB_SQUARE]).onBackPressed())
			return;
		BaseFrameUser.exit();
	}

	/** 升级包在后台下载完成时, 回到主界面再提示安装 */
	public void setCheckUpgrade() {
		mCheckUpgrade = true;
	}

	/** 各tab的未读提示 */
	public void unreadShow() {
		DynamicInfo info = CheckService.getThis().getDynamicInfo();
		findViewById(R.id.indi_home).setVisibility(info.isExistBlog() ? View.VISIBLE : View.GONE);
		int count = info.countInMsg();
		TextView indiInfo = (TextView) findViewById(R.id.indi_info);
		// The message badge shows the total unread count and is hidden at 0.
		indiInfo.setText(String.valueOf(count));
		indiInfo.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.indi_more).setVisibility(info.isExistInMore() ? View.VISIBLE : View.GONE);
		if (mFrgs[TAB_MORE] != null)
			((MoreFrg) mFrgs[TAB_MORE]).unreadShow();
	}

	private void onComeIntent(Intent intent) {
		// "BarIndex" holds a bar view id, not a tab index, so 0 or an unknown id matches no tab.
		int bar = intent.getIntExtra("BarIndex", 0);
		String type = intent.getType();
		// Any intent type overrides BarIndex. For example, type "9" gives R.id.bar_main_index,
		// which is tab 0; type "3" gives the message tab, 2.
		if (type != null)
			bar = "9".equals(type) ? R.id.bar_main_index : R.id.bar_main_info;
		int index = -1;
		for (int i = 0; i < BAR_IDS.length; i++)
			if (BAR_IDS[i] == bar)
				index = i;
		// Without a named tab the shown one stays; the first start opens the home tab.
		if (index == -1)
			index = mIndex == -1 ? TAB_HOME : mIndex;
		// showTab runs only on a change, so an intent for the tab already shown does not rebuild
		// it.
		if (index != mIndex)
			showTab(index);
		// A notice reloads its tab; a tab added just now loads by itself.
		if (type != null)
			dbclickRefresh();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		for (int i = 0; i < BAR_IDS.length; i++) {
			if (BAR_IDS[i] == id) {
				// Tapping the tab already shown reloads it.
				if (i == mIndex)
					dbclickRefresh();
				else
					showTab(i);
				return;
			}
		}
		((View.OnClickListener) mFrgs[mIndex]).onClick(v);
	}

	/**
	 * Reloads the current tab only when its fragment is resumed. A fragment added in this same
	 * transaction is not resumed yet and loads by itself. The more tab has no case and is never
	 * reloaded.
	 */
	private void dbclickRefresh() {
		Fragment f = mFrgs[mIndex];
		if (!f.isResumed())
			return;
		switch (mIndex) {
		case TAB_HOME:
			((HomeFrg) f).dbclickRefresh();
			break;
		case TAB_SQUARE:
			((SquareFrg) f).dbclickRefresh();
			break;
		case TAB_INFO:
			((InfoFrg) f).dbclickRefresh();
			break;
		}
	}

	/**
	 * Creates the fragment on first use, marks the matching bar button selected, hides every other
	 * added fragment, then shows or adds this one in one transaction. mIndex and the title bar are
	 * updated after the commit is queued.
	 */
	private void showTab(int index) {
		if (mFrgs[index] == null) {
			switch (index) {
			case TAB_HOME:
				mFrgs[index] = new HomeFrg();
				break;
			case TAB_SQUARE:
				mFrgs[index] = new SquareFrg();
				break;
			case TAB_INFO:
				mFrgs[index] = new InfoFrg();
				break;
			default:
				mFrgs[index] = new MoreFrg();
			}
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFrgs.length; i++) {
			findViewById(BAR_IDS[i]).setSelected(i == index);
			// Only fragments already added can be hidden; slots still null are skipped.
			if (i != index && mFrgs[i] != null && mFrgs[i].isAdded())
				ft.hide(mFrgs[i]);
		}
		if (mFrgs[index].isAdded())
			ft.show(mFrgs[index]);
		else
			ft.add(R.id.container_view, mFrgs[index], "tab" + index);
		ft.commit();
		mIndex = index;
		setBar(index);
	}

	/** 标题栏: back和refresh按钮的作用由当前Fragment处理 */
	private void setBar(int index) {
		ImageView back = (ImageView) findViewById(R.id.back);
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
		// Home and square use the back slot as a search button; the messages and more tabs hide
		// it.
		boolean search = index == TAB_HOME || index == TAB_SQUARE;
		back.setVisibility(search ? View.VISIBLE : View.GONE);
		back.setImageResource(R.drawable.search_selector);
		// The refresh slot shows on home (as a more-menu icon) and on the more tab (as an invite
		// icon); the submit button is always hidden when tabs change.
		refresh.setVisibility(index == TAB_HOME || index == TAB_MORE ? View.VISIBLE : View.GONE);
		findViewById(R.id.submit).setVisibility(View.GONE);
		switch (index) {
		case TAB_HOME:
			refresh.setImageResource(R.drawable.navigator_more);
			((HomeFrg) mFrgs[index]).refreshTitle(mTitle);
			break;
		case TAB_SQUARE:
			mTitle.setText(R.string.bar_square_name);
			((SquareFrg) mFrgs[index]).onShowThisFrg();
			break;
		case TAB_INFO:
			mTitle.setText("消息");
			break;
		default:
			refresh.setImageResource(R.drawable.invite_user);
			mTitle.setText("更多");
		}
	}
}
