/*
 * Holds a user's profile fields on top of the uid, name, profile and verifyType kept by Base,
 * converts a birth date string into an age, and renders verifyType as level badges. doBirthDay
 * reads the year from birthDay and writes age, so age is only refreshed when it is called after
 * birthDay is set. drawLevelDetail fills a LinearLayout with full and partial tier icons, and
 * drawVerify sets or hides a single badge. Both pick the tier from the same resource arrays with
 * the index (verifyType-1)/50.
 */
package com.bravatro.weibo.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;

import java.util.Calendar;
import java.util.List;

public class AccountInfo extends Base {
	private static final long serialVersionUID = -4356865885907616645L;
	
	public int age = 22;
	public int sex;
	public String birthDay="1990-06-01";
	public String province;
	public String city;
	public String school;
	public String content;
	public String tag;
	public String corp;
	public String homeBannerUrl,homeBannerImgId;//首屏图片
	
	public List<VerifyPlatform> lsVerifyPlatform;
	
	public long creat_at;
	
	/**
	 * 绑定的手机号
	 */
	public String bindedPhone;
	
	public static final int SEX_ALL = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;
	
	public static final int ID_VERIFY_NO = 0;
	public static final int ID_VERIFY_OK = 1;
	public static final int ID_VERIFY_FAIL= 2;
	public static final int ID_VERIFY_WAIT = 3;
	public static final int VERIFY_GROUP = 7;
	public static final int VERIFY_DAREN_ING = 200;
	public static final int VERIFY_DAREN_ED = 220;
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_GOLD = 10;
	public static final int LEVEL_GOLD3 = 30;
	public static final int LEVEL_DIAMOND = 60;
	public static final int LEVEL_MAX = 200;
	/**
	 * Holds one of the ID_VERIFY_* values; this is separate from verifyType, which drives the
	 * level badges.
	 */
	public int identityStatus;//认证的几个状态ID_VERIFY_xx
	
	public static class VerifyPlatform{
		public String name, verifyDes;
		public int accountId;
	}
	/**
	 * 用于 生日 转换age
	 */
	public void doBirthDay(){
		// Only the first dash-separated token is used, so month and day never affect age.
		String[] token = birthDay.split("-");
		if(token.length!=3){
			birthDay = "1990-06-01";
			token = birthDay.split("-");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Age is the current calendar year minus the birth year; a result above 100 or below 0
		// falls back to 22.
		age = cal.get(Calendar.YEAR)-Helper.parseInteger(token[0]);
		if(age>100||age<0)age=22;
	}
	
	/**
	 * These three arrays are parallel and are indexed by tier: 0 gold, 1 diamond, 2 blue crown, 3
	 * crown.
	 */
	static final String[] LEVEL_DESS = {"金牌","钻石","蓝冠","金冠","金冠"};
	static final int[] LEVEL_RES_IDS = {R.drawable.lv_gold,R.drawable.lv_diamond,R.drawable.lv_blue_king,R.drawable.lv_king,R.drawable.lv_king};
	static final int[] LEVEL_ING_RES_IDS = {R.drawable.lv_gold_ing,R.drawable.lv_diamond_ing,R.drawable.lv_blue_king_ing,R.drawable.lv_king_ing,R.drawable.lv_king_ing};
	public void drawLevelDetail(LinearLayout layout){
		if(verifyType<LEVEL_GOLD||verifyType>LEVEL_MAX){
			return;
		}
		layout.removeAllViews();
		// For 10..200 this gives 0..3. For example, 73 gives 72/50 = 1 (diamond) and 200 gives
		// 199/50 = 3.
		int typeId = (verifyType-1)/50;//根据等级值看是什么冠
		// Example: 73 gives two full icons (7%5) and one partial icon for the 3 left over; a count
		// of 0 with nothing left over is shown as 5.
		int count = (verifyType/10)%5;
		// For example, 50 gives (5)%5 = 0 with no remainder, so five full icons are drawn and no
		// partial one.
		if(count==0&&verifyType%10==0)count =5;
		for(int i=0;i<count;i++){
			ImageView img = new ImageView(layout.getContext());
			img.setImageResource(LEVEL_RES_IDS[typeId]);
			layout.addView(img);
		}
		// The partial icon uses the "_ing" image of the same tier.
		if(verifyType%10>0){//不足1级
			ImageView img = new ImageView(layout.getContext());
			img.setImageResource(LEVEL_ING_RES_IDS[typeId]);
			layout.addView(img);
		}
	}
	
	public static void drawVerify(ImageView verifyView,int verifyType){
		// Under 30 the badge is hidden; above 200 the view is left unchanged.
		boolean hide = verifyType < LEVEL_GOLD3;
		
		if(hide){
			// The check avoids a setVisibility call when the view is already gone.
			if(verifyView.getVisibility()!=View.GONE)
				verifyView.setVisibility(View.GONE);
		}else if (verifyType<=LEVEL_MAX) {
			// This maps 30..50 to gold, 51..100 to diamond, 101..150 to blue crown and 151..200 to
			// crown.
			verifyView.setImageResource(LEVEL_RES_IDS[(verifyType-1)/50]);
			verifyView.setVisibility(View.VISIBLE);
		}
	}
}
