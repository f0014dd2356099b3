/*
 * Static helpers shared by the app's screens: they style count badges and list views, show and
 * hide the soft keyboard, read contacts and media records, load photos upright, gate guest users,
 * open the blog, player, home page, letter, ad, store and browser screens, decorate play URLs,
 * post notifications and read media durations. The class keeps no state of its own; it reads
 * shared values from CacheService, MyEnvironment and NetManager. Several navigation helpers put
 * objects into CacheService under fixed keys before calling startActivity, so a new caller must
 * keep that set-then-start order.
 */
package com.bravatro.weibo.common;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.video.CameraAct;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppHelper{
	/**
	 * Integer.MAX_VALUE shows "New" and counts above 99 are capped at "99". Zero hides the badge,
	 * and a negative count leaves the view as it was, because no branch matches it.
	 */
	public static void indicCount(TextView cnt,int nCount){
		if(nCount == Integer.MAX_VALUE){
			cnt.setText("New");
			cnt.setVisibility(View.VISIBLE);
		}
		else if(nCount > 99){
			cnt.setText("99");
			cnt.setVisibility(View.VISIBLE);
		}
		else if(nCount > 0){
			cnt.setText(String.valueOf(nCount));
			cnt.setVisibility(View.VISIBLE);
		}
		else if(nCount == 0)
			cnt.setVisibility(View.GONE);
	}
	
	/**
	 * Sizes above 9 become a blank dot, the same as Integer.MAX_VALUE. Any other positive size
	 * shows its number. The view is resized only when it is in the other shape, so repeated calls
	 * in the same state do not touch its layout.
	 */
	public static void unreadViewSet(TextView unreadView,int size){
		if(size > 9){
			size = Integer.MAX_VALUE;
		}
		if(size == 0){
			unreadView.setVisibility(View.GONE);
		}else if(size == Integer.MAX_VALUE){
			ViewGroup.LayoutParams lp = unreadView.getLayoutParams();
			// The dot shrinks to three fifths of PxDip10 only when the badge is still wider than
			// PxDip10, that is, when it was last sized for a number.
			if(lp.width > MyEnvironment.PxDip10){
				lp.width = MyEnvironment.PxDip10*3/5;
				lp.height = MyEnvironment.PxDip10*3/5;
				unreadView.setLayoutParams(lp);
			}
			unreadView.setText("");
			unreadView.setVisibility(View.VISIBLE);
		}else{
			unreadView.setText(""+size);
			ViewGroup.LayoutParams lp = unreadView.getLayoutParams();
			// A badge still at dot size is enlarged to twice PxDip10 so the digits fit.
			if(lp.width <= MyEnvironment.PxDip10){
				lp.width = MyEnvironment.PxDip10*2;
				lp.height = MyEnvironment.PxDip10*2;
				unreadView.setLayoutParams(lp);
			}
			unreadView.setVisibility(View.VISIBLE);
		}
	}

	public static void showDlg(Context c, String title, String msg,String btnSure,String btnCancle,DialogInterface.OnClickListener listener) {
		// A null button label falls back to the default Chinese text. The negative button has no
		// listener, so it only closes the dialog.
		new AlertDialog.Builder(c)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(btnSure==null?"确定":btnSure, listener)
        .setNegativeButton(btnCancle==null?"取消":btnCancle, null)
        .show();
	}
	/**
	 * 图片按指定角度旋转
	 * @param id
	 * @param degree
	 */
	public static void RoateImage(int id,float degree,ImageView iv) {
		Matrix mRotate = new Matrix();
		mRotate.setRotate(degree);

		Bitmap bmpA = BitmapFactory.decodeResource(iv.getResources(), id);
		Bitmap bmpB = Bitmap.createBitmap(bmpA, 0, 0, bmpA.getWidth(), bmpA.getHeight(), mRotate, true);  
		iv.setImageBitmap(bmpB);
		// Bitmap.createBitmap may return its source when the matrix changes nothing. The source is
		// recycled only when a new bitmap was made, so the bitmap on screen is never recycled.
		if(bmpB != bmpA) bmpA.recycle();
	}

	public static void defalutListView(ListView lv){
		if(lv!=null){
			lv.setDivider(MyEnvironment.getDrawable(R.drawable.divider));
			lv.setBackgroundColor(MyEnvironment.getColor(R.color.B1));
			lv.setSelector(MyEnvironment.getDrawable(R.drawable.list_item_selector));
			// The match is case-sensitive on MyEnvironment.MANUFACTURER, so over-scroll is left on
			// only where that string contains lowercase "samsung".
			if(!MyEnvironment.MANUFACTURER.contains("samsung")){
				lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			lv.setOverscrollFooter(null);
		}
	}
	
	/**
	 * Applies the same styling as defalutListView, and also removes the fading edge and turns off
	 * the scrolling cache.
	 */
	public static void defalutListViewFull(ListView lv){
		if(lv!=null){
			lv.setDivider(MyEnvironment.getDrawable(R.drawable.divider));
			lv.setBackgroundColor(MyEnvironment.getColor(R.color.B1));
			lv.setSelector(MyEnvironment.getDrawable(R.drawable.list_item_selector));
			lv.setFadingEdgeLength(0);
			lv.setScrollingCacheEnabled(false);
			if(!MyEnvironment.MANUFACTURER.contains("samsung")){
				lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			lv.setOverscrollFooter(null);
		}
	}
	
	public static void closeOverScrollMode(ScrollView scrollView){
		if(scrollView!=null && MyEnvironment.API_LEVEL>=9){			//version9
			try {
				// The method is looked up by reflection, so the call is resolved at run time on
				// API level 9 and above. Any failure is printed and ignored.
				Method method = ScrollView.class.getMethod("setOverScrollMode",new Class[]{int.class});
				method.invoke(scrollView, new Object[]{View.OVER_SCROLL_NEVER});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void hideSoftInput(Activity activity,IBinder wt){
		// 隐藏软键盘 
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// HIDE_NOT_ALWAYS leaves the keyboard open when the user explicitly forced it to show.
			imm.hideSoftInputFromWindow(wt, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Same as the Activity variant, but it takes the input service from the application context
	 * held in MyEnvironment, for callers that have no Activity.
	 */
	public static void hideSoftInput(IBinder wt){
		// 隐藏软键盘 
		InputMethodManager imm = (InputMethodManager) MyEnvironment.context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(wt, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public static void showSoftInput(Activity activity,View et){
		// 显示软键盘 
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(et, 0);
		}
	}


	public static List<String> getContacts(Context ctxt) {
		String[] projecting=new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
		Cursor contactCursor=ctxt.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projecting, null, null, null);

		if (contactCursor!=null) {
			// Each entry is the trimmed display name followed directly by the number, with no
			// separator. A contact with several valid numbers yields several entries.
			List<String> retList = new ArrayList<String>(50);
			while(contactCursor.moveToNext()){
				String contactId = contactCursor.getString(0);
				String displayName = contactCursor.getString(1);
				int counts = contactCursor.getInt(2);
				// Contacts with no name, or with no phone number flagged, are skipped before the
				// per-contact phone query.
				if (displayName==null || displayName.length()==0 || counts<1) {
					continue;
				}
				Cursor phones=ctxt.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"="+contactId, null, null);
				if(phones!=null){
					while (phones.moveToNext()) {
						String phoneNumber = phones.getString(0);
						if (phoneNumber==null || phoneNumber.length()<11) {
							continue;
						}
						// For example "+8613812345678" becomes "13812345678", which has 11 digits,
						// starts with 1 and is kept. trim only removes the ends, so "138 1234
						// 5678" stays 13 characters long and is dropped.
						if (phoneNumber.charAt(0)=='+'){
							phoneNumber = phoneNumber.replace("+86", "");
						}
						if (phoneNumber.length()>11) {
							phoneNumber = phoneNumber.trim();
						}
						if (phoneNumber.length()==11 && phoneNumber.charAt(0)=='1') {
							retList.add(displayName.trim() + phoneNumber);
						}
					}
					phones.close();
				}
			}
			contactCursor.close();
			// The list is sorted with a Chinese-locale Collator. The method returns null only when
			// the contacts query gives no cursor.
			Collections.sort(retList, Collator.getInstance(Locale.CHINESE));
			return retList;
		}
		return null;

	}

	/**
	 * Looks up the video whose stored DATA path equals filePath exactly and returns its _ID, or -1
	 * when no such row exists.
	 */
	public static int getMediaID(Context context, String filePath) {
		String[] projection = new String[]{ 
				MediaStore.Video.Media._ID 
		}; 
		String[] mediaPathes={filePath};
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Video.Media.DATA + "=?", mediaPathes, null); 
		int ret = -1;
		if (cursor!=null) {
			if (cursor.moveToNext()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * For content URIs the path is read from the DATA column of the first row. For file URIs it is
	 * the URI path. Any other scheme, or a missing column, yields null.
	 */
	public static String getMediaPath(Uri uri,ContentResolver contentResolver){
		String path = null;
		String scheme = uri.getScheme();
		if(scheme.equals("content")){
			Cursor c = contentResolver.query(uri, null, null, null, null);
			if(c!=null){
				if (c.moveToFirst()) {
					int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
					if(dataIndex >= 0) path = c.getString(dataIndex);
				}
				c.close();
			}
		}else if(scheme.equals("file")){
			path = uri.getPath();
		}
		return path;
	}

	public static Bitmap getOrientationNormalBmp(Uri uri, ContentResolver contentResolver) {
		String mediaPath = getMediaPath(uri, contentResolver);
		try {
			// Without a file path, the stream is decoded at full size and no EXIF rotation is
			// applied.
			if(mediaPath==null){
				return BitmapFactory.decodeStream(contentResolver.openInputStream(uri));
			}
			ExifInterface exif = new ExifInterface(mediaPath);
			int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);		//角度
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so the sample size can be chosen before
			// any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mediaPath, options);
			int sampleSize = 1;
			// A 3000x2000 photo uses sample size 4 and decodes to 750x500. A 1200x800 photo uses 2
			// and gives 600x400. Anything smaller than 1000 on both sides loads at full size.
			if(options.outHeight >= 2400 || options.outWidth >= 2400)
				sampleSize = 4;
			else if(options.outHeight >= 1000 || options.outWidth >= 1000)
				sampleSize = 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap localBmp = BitmapFactory.decodeFile(mediaPath, options);
			int orientationAngle = 0;
			// Only the three pure rotations are handled. A missing tag (-1), normal orientation
			// and mirrored orientations all leave the angle at 0.
			switch (tag) {
			case ExifInterface.ORIENTATION_ROTATE_90:{
				orientationAngle = 90;
			}
			break;
			case ExifInterface.ORIENTATION_ROTATE_180:{			//翻转180度
				orientationAngle = 180;
			}
			break;
			case ExifInterface.ORIENTATION_ROTATE_270:{
				orientationAngle = 270;
			}
			break;
			}
			if(orientationAngle != 0){
				Matrix mRotate = new Matrix();
				mRotate.setRotate(orientationAngle);
				Bitmap bmpB = Bitmap.createBitmap(localBmp, 0, 0, localBmp.getWidth(), localBmp.getHeight(), mRotate, false);  
				// The unrotated bitmap is recycled as soon as the rotated copy exists, which keeps
				// two full bitmaps from staying in memory.
				localBmp.recycle();
				localBmp = bmpB; 
			}
			return localBmp;
		}catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		return null;
	}
	
	
	/**
	 * Measures a view that has not been laid out yet, so its measured size can be read right
	 * afterwards. A view without layout params is treated as fill-width, wrap-height.
	 */
	public static void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // Only a positive fixed height is measured exactly. WRAP_CONTENT and FILL_PARENT are
        // negative constants, so both measure with no height limit and report the natural height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
	
	/**权限验证. 可设置登录的目标 Activity 类  
	 */
	public static boolean checkGuestPermission(Activity activity, SyncAccount s){
		// Returns true for logged-in users. A guest gets the login purpose and the account stored
		// in CacheService, is sent to that account's own login screen, and the method returns
		// false so the caller stops.
		if(CacheService.isGuestLogin()){
			CacheService.set("LOGIN_FOR", LoginUser.LOGIN_FOR_GUEST_SWITCH);
			CacheService.set("SyncAccount", s);
			activity.startActivity(new Intent(activity, s.getLoginActClass()).putExtra("AsUser", true));
		}
		else
			return true;
		return false;
	}
	
	/**权限验证. 游客登录默认跳往 LoginChoiceAct  
	 */
	public static boolean checkGuestPermission(Activity activity){
		// Returns true for logged-in users. A guest is sent to LoginChoiceAct with the
		// guest-switch purpose, and the method returns false.
		if(CacheService.isGuestLogin()){
			activity.startActivity(new Intent(activity, LoginChoiceAct.class).putExtra("LOGIN_FOR", LoginUser.LOGIN_FOR_GUEST_SWITCH));
		}
		else return true;
		return false;
	}

	/**
	 *  使用权限验证启动Activity
	 */
	public static void startActivityWithPermission(Activity cur, Intent intent){
		// For a guest the requested intent is not started; it travels as the LOGIN_FOR_INTENT
		// extra of the login choice screen instead.
		if(CacheService.isGuestLogin()){
			cur.startActivity(new Intent(cur, LoginChoiceAct.class).putExtra("LOGIN_FOR", LoginUser.LOGIN_FOR_GUEST_SWITCH).putExtra("LOGIN_FOR_INTENT", 
					intent));
		}
		else
			cur.startActivity(intent);
	}
	
	public static int dip2px(float dipValue){
		// Adding 0.5 rounds to the nearest pixel: 7 dip at density 1.5 gives 10.5 + 0.5 = 11 px.
		return (int) (dipValue * MyEnvironment.Density + 0.5f);
	}
	
	public static int px2dip(float pxValue){
		// Rounds the same way: 11 px at density 1.5 gives 7.33 + 0.5, truncated to 7 dip.
		return (int) (pxValue / MyEnvironment.Density + 0.5f);
	}
	
	public static void refreshLocation(Context context){
		LocationManager mLocManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if(mLocManager != null){
			// Only the last location known to the network provider is used. No new fix is
			// requested, and without a cached location nothing happens.
			Location location = mLocManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			if(location != null){
				String url = String.format("http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=%s,%s", location.getLatitude(),location.getLongitude());
				// The HTTP request runs on the calling thread, and the method waits for its reply.
				String resultJson = new HttpClientManager().requestUrl(url);
				if(resultJson != null){
					String retList[] = resultJson.split(",");
					// The CSV reply is kept only when its first field is "200" and it has at least
					// three fields. The third field, with its quotes removed, is saved under
					// preference key "1".
					if(retList.length > 2 && "200".equals(retList[0])){
						String addr = retList[2].replace("\"", "");
						Prefers.getPrefers().setValue("1", addr);
					}
				}
			}
		}
	}
	
	/**
	 * The status is returned in every case. Connecting shows a toast, and disconnected shows a
	 * dialog whose positive button opens the wireless settings screen.
	 */
	public static int checkNetWork(final Context context){
		int nStatus = NetManager.checkNetState();
		if(nStatus == NetManager.NET_STATUS_CONNING){
			Toast.makeText(context, "网络连接中...,请稍后重试!", Toast.LENGTH_LONG).show();
		}
		else if(nStatus == NetManager.NET_STATUS_DISCONN){
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("网络提示:")
			.setMessage("当前需要网络接入,请启用移动网络或无线局域网络！")
			.setPositiveButton("检查设置", new DialogInterface.OnClickListener() {
              	public void onClick(DialogInterface dialog, int whichButton) {
              		AppHelper.openNetSetAction(context, Settings.ACTION_WIRELESS_SETTINGS, 0);
              	}
			})
			.setNegativeButton("取消", null)
			.show();
		}
		return nStatus;
	}
	
	public static void detailAd(final AdItem adItem,Activity activity){
		if(adItem!=null && adItem.url!=null){
			String insertByUrl;
			String url = adItem.url;
			// The current uid is inserted after each "user_id=" in the URL when that URL does not
			// already carry it. With uid 42, "a?x=1&user_id=" becomes "a?x=1&user_id=42&".
			if(!url.contains("user_id="+CacheService.getUid()) && url.contains("user_id=")){
				 insertByUrl = "user_id=";
				 url = url.replace(insertByUrl, insertByUrl+CacheService.getUid() + "&");
			}
			Intent i = new Intent(activity,WebviewAct.class);
			i.putExtra("Url", url);
			i.putExtra("Topic", adItem.topic).putExtra("TopicID", adItem.topicID);
			activity.startActivity(i);
		}
	}
	
	public static void letterSB(long toId,String toNick,String toProfile,Activity activity){
		activity.startActivity(new Intent(activity, LetterAct.class)
		.putExtra("Uid", toId)
		.putExtra("Nick", toNick)
		.putExtra("Profile", toProfile));
	}
	
	public static void letterCamera(long toId,String toNick,String toProfile,Activity activity){
		MsgGroup toSend = new MsgGroup();
		toSend.nickName = toNick;
		toSend.uid = toId;
		toSend.profile = toProfile;
		// Type 5 marks a camera letter. The recipient is handed over through the "LetterCamera"
		// cache key, not through intent extras.
		toSend.type = 5;		//Camera
		CacheService.set("LetterCamera", toSend);
		activity.startActivity(new Intent(activity, CameraAct.class));
	}
	
	public static void goHomePage(Activity activity,long uid,String nick){
		activity.startActivity(new Intent(activity, HomePageAct.class)
		.putExtra("UId", uid)
		.putExtra("Nick",nick)
		);
	}
	
	public static void goHomePage(Activity activity,Base user){
		activity.startActivity(new Intent(activity, HomePageAct.class)
		.putExtra("UId", user.uid)
		.putExtra("Nick", user.nickName)
		);
	}
	
	public static void detailBlog(VBlog vBlog,Adapter adapter,Activity activity){
		// Blogs at or beyond VISIBILITY_DEL open nothing. Otherwise the blog is cached under the
		// key "VBlog" and the adapter under "AdapterHome" before the screen starts.
		if(vBlog.visibility < VBlog.VISIBILITY_DEL){
			CacheService.set(VBlog.class.getSimpleName(), vBlog);
			if(adapter!=null){
				CacheService.set("AdapterHome", adapter);
			}
			activity.startActivity(new Intent(activity, BlogDetailAct.class));
		}
	}
	
	/**
	 * With anyway true the video player opens directly instead of the detail screen. The blog and
	 * adapter are cached the same way in both cases.
	 */
	public static void detailBlog(VBlog vBlog,Adapter adapter,Activity activity,boolean anyway){
		if(vBlog.visibility < VBlog.VISIBILITY_DEL){
			CacheService.set(VBlog.class.getSimpleName(), vBlog);
			if(adapter!=null){
				CacheService.set("AdapterHome", adapter);
			}
			if(anyway){
				startPlayer(vBlog,activity);
			}else{
				Intent i = new Intent(activity, BlogDetailAct.class);
				activity.startActivity(i);
			}
		}
	}
	
	/**视频播放
	 * @param blog
	 */
	public static void startPlayer(VBlog blog,Activity activity){
		if(blog==null || blog.videoUrl==null || blog.videoUrl.length()==0){
			Toast.makeText(activity, "原视频已删除或取消公开权限.", Toast.LENGTH_LONG).show();
			return;
		}
		VBlog srcBlog = blog.blogSrc==null?blog:blog.blogSrc;
		String playInfo = blog.videoUrl;		//默认播放网络server地址
		// The author of a blog that has not passed audit plays the local recording, but only when
		// that file is larger than 50*1024 = 51200 bytes. Otherwise the server URL is used.
		if(blog.audit!=VBlog.AUDIT_OK && CacheService.isSelf(blog.uid)){
			String dbFileName = new ModelVideoDB().getVideoPathyByBlogID(blog.vId);
			if(dbFileName != null){
				File file = new File(dbFileName);
				if(file.length() > 50*1024){
					playInfo = dbFileName;
				}
			}
		}
		// The title comes from the first 20 characters of the description, taken from the
		// forwarded source blog when there is one. A null result becomes an empty title.
		String subTitle = Helper.getStartSub(20, blog.blogSrc==null?blog.des:blog.blogSrc.des);
		String title = subTitle==null?"":subTitle;
		PlayItemInfo itemInfo = new PlayItemInfo(title,playInfo);
		itemInfo.duration = blog.duration;
		if(srcBlog.linkTxt != null){
			itemInfo.linkTxt = srcBlog.linkTxt;
			itemInfo.linkUrl = srcBlog.linkUrl;
		}
		itemInfo.blogCarrier = blog.carrier;
		itemInfo.blogId = blog.vId;

		Intent intent = new Intent(activity,PlayerFullAct.class).putExtras(itemInfo.getBundle());
		// The Rotate extra is sent only for non-zero rotations.
		if(blog.rotate!=0){
			intent.putExtra("Rotate", blog.rotate);
		}
		activity.startActivity(intent);
		
		// The play log is queued only after the player has been started, and only when the current
		// dynamic config enables play logging.
		if(CheckService.getThis().mDynamicProcessor.getCurDynamicInfo().isSubmitPlayLog){
			AsyncRLogger.getLogger().put(AsyncRLogger.ACT_VIDEO_PLAYED, ""+blog.vId);
		}
	}
	

	/**
	 * @param origVideoUrl 视频播放地址
	 * @param netTypeDes 网络类型描述, 为null时自动获取
	 */
	public static String formatPlayUrl(String origVideoUrl, String netTypeDes){
		String videoUrl = origVideoUrl;
		// Local files and localhost URLs are returned unchanged. Network URLs get client, optional
		// token, imei and net parameters appended in that order.
		if(Helper.isNetFile(videoUrl) && !videoUrl.startsWith("http://localhost")){
			if (videoUrl.indexOf("?") == -1) {
				videoUrl += "?";
			}
			
			if (!videoUrl.endsWith("client=")) {
				videoUrl += "&client=";
			}
			
			videoUrl += URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER);
			if (CacheService.logined()) {
				videoUrl += "&user_tocken=";
				videoUrl += CacheService.getToken();
			}
			videoUrl += "&imei=";
			videoUrl += URLEncoder.encode(SkinDef.IMEI);
			// A null network description is filled in from NetManager at call time.
			if(netTypeDes == null)	netTypeDes = NetManager.getTelNetWrokType();
			videoUrl += "&net=" + netTypeDes;
		}
		return videoUrl;
	}
	
	public static void apkDownload(Context c,String pkg){
		// Goes through startActivity(Uri, String, Context), so a device without a store app only
		// prints the exception.
		startActivity(Uri.parse("market://details?id="+pkg),null,c);
	}
	public static void startApkDownload(Activity activity,String url){
		// When the config flag is set and the URL has a pkg parameter, the store page is tried
		// first. If no app can open it, the method falls through to the browser.
		if(Config.APK_FROM_MARKET_FIRST){                               //先用market下载
			String pkg = Helper.getUrlParam(url, "pkg");
			if(pkg != null){
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkg)));
					return;
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		startBrowser(activity, url);
	}
	
	public static void startBrowser(Activity activity,String url){
		// URLs that Helper.isValidUrl rejects are ignored silently.
		if(Helper.isValidUrl(url)){
			Intent intent=new Intent();
			intent.setAction("android.intent.action.VIEW");   
			Uri content_url = Uri.parse(url);   
			intent.setData(content_url);   
			activity.startActivity(intent);
		}
	}

	public static void startActivity(Uri uri,String mime,Context c){
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			if(!(c instanceof Activity))				//非acticitiy运行时需要FLAG_ACTIVITY_NEW_TASK
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(mime!=null) intent.setDataAndType(uri, mime);
			else intent.setData(uri);
			// Any exception, including a missing target activity, is printed and not rethrown.
			c.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void startActivity(Intent intent,Context c){
		try {c.startActivity(intent);} 
		catch (ActivityNotFoundException e) {e.printStackTrace();}
	}
	
	/** 启动系统网络配置
	 * @param c 
	 * @param action
	 * @param nDestType
	 */
	public static void openNetSetAction(Context c, String action,int nDestType) {
		try{
			Intent setIntent = new Intent(action);
			// If the settings screen cannot be found, the user is told to check the network by
			// hand.
			c.startActivity(setIntent);
		}catch (ActivityNotFoundException e) {
			Toast.makeText(c, "请手动检查网络及配置!", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	

	/**
	 * An instance method, unlike the rest of the class. It opens an existing file with a viewer
	 * chosen by its lowercase extension.
	 */
	public void runFile(Activity curActivity,File aFile)  {
		if(!aFile.exists()){
			Toast.makeText(curActivity, "目标文件不存在!", Toast.LENGTH_SHORT).show();
			return;
		}

		String fileName = aFile.getName();
		String endString = Helper.getUrlSuffix(fileName);
		if(endString!=null){
			endString = endString.toLowerCase();
			int nIndex = Define.FILE_ENDING.indexOf(endString);
			if(nIndex==-1){
				Toast.makeText(curActivity, "不支持的文件类型!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Define.FILE_ENDING is read as a row of five-character slots, so a match at position
			// 10 selects entry 2 of FILE_ENDING_MIMETYPE. Indexes past the end of that array do
			// nothing.
			nIndex /= 5;
			if(nIndex < Define.FILE_ENDING_MIMETYPE.length){
				Intent intent = new Intent("android.intent.action.VIEW");  
				intent.setDataAndType(Uri.fromFile(aFile), Define.FILE_ENDING_MIMETYPE[nIndex]);
				try {
					curActivity.startActivity(intent);  
				} catch (ActivityNotFoundException e) {
					Toast.makeText(curActivity, "没有可用程序打开当前文件类型!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} 
			}
		}
	}
	
	

	/**
	 *  Notification
	 * @param context
	 * @param noticeType				通知业务type
	 * @param intent
	 * @param tickerText
	 * @param contentText
	 */
	public static void sendNotify(Context context, int noticeType, Intent intent,String tickerText, String contentText) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.notice_icon, tickerText,System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Every call uses request code 0 with FLAG_UPDATE_CURRENT, so an equal intent reuses the
		// existing PendingIntent with its extras replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name_cn), contentText, contentIntent);
		
		// noticeType is the notification id, so a new notice of the same type replaces the one
		// already shown. FLAG_AUTO_CANCEL removes it when tapped.
		mNM.notify(noticeType, notification);
	}
	
	public static int getDuration(String path){
		Logger.d("getDuration="+path);
		MediaPlayer media = new MediaPlayer();
		media.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try{
			media.setDataSource(path);
			// prepare blocks until the source is read. The duration is in milliseconds, 0 on any
			// failure, and the player is released on every path.
			media.prepare();
			return media.getDuration();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			media.release();
		}
		return 0;
	}
}
