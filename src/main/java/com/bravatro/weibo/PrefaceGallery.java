/*
 * Swipeable guide of three full-screen pictures. Tapping the last page, or pressing Back on any
 * page, leaves the guide. Unless only showing help, leaving opens the main screen when a login
 * account is saved, and the login choice screen otherwise.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.user.LoginChoiceAct;

/**
 * 新手导引：逐页翻看导引图, 点最后一页进入。
 * "Help_show_only"=true时只作帮助查看, 看完关闭; 否则有账号进入主界面, 没有则进入登录选择。
 */
public class PrefaceGallery extends Activity implements View.OnClickListener {
	/**
	 * getCount returns the length of this array, so adding a drawable here adds a page and moves
	 * the tappable last page.
	 */
	static final int[] PAGES = {R.drawable.preface_1, R.drawable.preface_2, R.drawable.preface_3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preface_gallery);
		((ViewPager) findViewById(R.id.view_pager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are the ImageViews themselves, so the page object and its view are the
				// same reference.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(PrefaceGallery.this);
				page.setScaleType(ImageView.ScaleType.FIT_XY);
				page.setImageResource(PAGES[position]);
				// Only the last page gets the click listener, so taps on earlier pages do nothing.
				if (position == PAGES.length - 1)
					page.setOnClickListener(PrefaceGallery.this);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		enter();
	}

	@Override
	public void onBackPressed() {
		// Back does not just close the guide; it goes on to the next screen exactly as a tap on
		// the last page does.
		enter();
	}

	private void enter() {
		if (!getIntent().getBooleanExtra("Help_show_only", false)) {
			String[] account = Prefers.getPrefers().getLoginAccount();
			// The saved account is a pair, and both entries must be non-null before login is
			// skipped.
			boolean hasAccount = account[0] != null && account[1] != null;
			startActivity(new Intent(this, hasAccount ? MainFragmentAct.class : LoginChoiceAct.class));
		}
		finish();
	}
}
