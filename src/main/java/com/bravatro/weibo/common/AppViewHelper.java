/*
 * Maps a numeric follow-relation code onto the label, text color and background of a follow
 * button, so one TextView shows the current relation.
 */
package com.bravatro.weibo.common;

import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;

/**
 * 关联按钮的显示变化
 */
public class AppViewHelper {
	/** 根据relation值设置文本、文本颜色和背景 */
	public static void onUserRelation(TextView textView,int relation){
		// Codes 1, 3 and 4 share color C1 and the regist_bg background and differ only in their
		// label; any other value, including 0 or a negative one, falls to the add-follow style
		// with color C4.
		if (relation == 1) {//已关注
			textView.setText(R.string.btn_follow_ed);
			textView.setTextColor(MyEnvironment.getColor(R.color.C1));
			textView.setBackgroundResource(R.drawable.regist_bg);
		} else if (relation == 3) {//互相关注
			textView.setText(R.string.btn_follow_both);
			textView.setTextColor(MyEnvironment.getColor(R.color.C1));
			textView.setBackgroundResource(R.drawable.regist_bg);
		} else if (relation == 4) {//和我是关注
			textView.setText(R.string.btn_follow_friend);
			textView.setTextColor(MyEnvironment.getColor(R.color.C1));
			textView.setBackgroundResource(R.drawable.regist_bg);
		} else {//显示加关注按钮
			textView.setText(R.string.btn_follow_add);
			textView.setTextColor(MyEnvironment.getColor(R.color.C4));
			textView.setBackgroundResource(R.drawable.b12_selector);
		}
	}
}
