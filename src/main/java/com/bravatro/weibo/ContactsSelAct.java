/*
 * Lets the user pick phone contacts, then either texts each picked number an invite or hands the
 * picks back to the caller, depending on the "Func" extra. Rows are strings of a name followed by
 * an 11-digit mobile number. The call log fills the list first, up to 20 recent numbers. The
 * address book is added in the background when the footer is tapped or when the call log gives
 * nothing. mSetTel collects every number already listed so the two sources never repeat one.
 * mMapSel, keyed by number, holds the current picks and is seeded from the "Tels" extra in the
 * same name-plus-number form.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 联系人选择 - 邀请/分享
 * 
 */
public class ContactsSelAct extends ListActivity implements View.OnClickListener 
{
	/* ContactsContract.Contacts.CONTENT_URI    content://com.android.contacts/contacts */
	/* Phone.CONTENT_URI   content://com.android.contacts/data/phones */

	class ViewHolder {
		public TextView nickname;
		public TextView tel;
		public ImageView checkBox;
	}

	/**
	 * Adapter over name-plus-number strings; getView splits each item at its length minus 11, so
	 * every item is expected to end in exactly 11 phone digits.
	 */
	private class AdapterUser extends ListBaseAdapter<String> {
		private LayoutInflater mInflater;

		public AdapterUser() {
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.contacts_select_item, null);
				holder.nickname = (TextView) convertView.findViewById(R.id.nick_name);
				holder.tel = (TextView) convertView.findViewById(R.id.tel);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.check);
				holder.checkBox.setOnClickListener(ContactsSelAct.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String s = getItem(position);
			// The split point is the length minus 11, so "张三13800000000" (13 chars) gives i = 2,
			// name "张三" and number "13800000000".
			int i = s.length() - 11;
			holder.nickname.setText(s.substring(0, i));
			holder.tel.setText(s.substring(i));
			// Checked state comes from mMapSel rather than the recycled view, so a reused row
			// never keeps the previous row's mark.
			if (mMapSel.containsKey(s.substring(i)))
				holder.checkBox.setSelected(true);
			else
				holder.checkBox.setSelected(false);
			// The full row string rides on the check view so onClick can split it again without
			// knowing the row position.
			holder.checkBox.setTag(s);//保存数据
			return convertView;
		}
	};

	/**
	 * Every number already placed in the list, from the call log or the address book; getContacts
	 * skips anything in it and adds what it lists.
	 */
	HashSet<String> mSetTel = new HashSet<String>();
	/** 选中的手机 - 名称 */
	Map<String, String> mMapSel = new HashMap<String, String>();
	/**
	 * FUNC_CONTACT_INVITE or FUNC_CONTACT_SHARE; it chooses both the submit action and, in
	 * loadControls, the titles shown.
	 */
	int mFunc = 0;
	TextView mCount;
	AdapterUser mAdapterUser;
	View mFootView;
	TextView mFootDes;
	/**
	 * Once set it is never cleared, so the address book is read at most once per activity, whether
	 * the footer or an empty call log starts it.
	 */
	AsyncAddressBook mAsyncAddressBook;
	int mCallLogSize;// 通话记录数 - 通话记录为空时,预先加载通讯录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this , R.layout.contacts_select , BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT , "邀请好友");
		Intent it = getIntent();
		// Invite by SMS unless the caller asks for the selection back (FUNC_CONTACT_SHARE).
		mFunc = it.getIntExtra("Func", FUNC_CONTACT_INVITE);
		String sel = it.getStringExtra("Tels");
		if (sel != null)
			this.parseInputTels(sel);
		this.mAdapterUser = new AdapterUser();
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check:
			ImageView check = (ImageView) v;
			// The mark flips before the tag is checked, so a tag shorter than 11 chars still
			// toggles visually but changes no pick and no count.
			check.setSelected(!check.isSelected());
			String name = (String)check.getTag();
			if(name == null || name.length() < 11)
				break;
			int i = name.length() - 11;
			// Picks are keyed by number, so the same number under two names keeps only the name
			// put last.
			if(check.isSelected())//选中
				this.mMapSel.put(name.substring(i), name.substring(0,i));
			else
				this.mMapSel.remove(name.substring(i));
			this.mCount.setText("( "+ this.mMapSel.size() +" )");
			break;
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			if(this.mMapSel.size() == 0){
				Toast.makeText(this, "当前选定个数为 0", Toast.LENGTH_SHORT).show();
				return;
			}
			// In share mode the picks go back to the caller; otherwise AsyncSubmit texts them.
			if(this.mFunc == FUNC_CONTACT_SHARE){
				// Each pick is written as name, number, comma, e.g. "张三13800000000,", the form
				// parseInputTels reads; HashMap order means the entries come out in no fixed
				// order.
				StringBuilder sb = new StringBuilder();
				for(String key : mMapSel.keySet())
					sb.append(mMapSel.get(key)).append(key).append(',');
				setResult(RESULT_OK , new Intent().putExtra("Tels", sb.toString()));
				finish();
			}else
				new AsyncSubmit().execute();
			break;
		case R.id.footview:
			if(mAsyncAddressBook == null){
				mAsyncAddressBook = new AsyncAddressBook();
				mAsyncAddressBook.execute();
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap anywhere on a row acts like a tap on its check image; a view with no check child
		// does nothing.
		ImageView check = (ImageView)v.findViewById(R.id.check);
		if(check != null)
			this.onClick(check);
	}

	/**
	 * Reads "name+number,name+number,..." input; a piece keeps its last 11 chars as the key only
	 * when ValidateHelper.checkTel returns null for them, and pieces shorter than 11 chars are
	 * dropped.
	 */
	private void parseInputTels(String s){
		String[] as = s.split(",");
		int j = as.length;
		for(int i = 0 ; i < j ; i++)
		{
			if(as[i].length() < 11)
				continue;
			int k = as[i].length() - 11;
			if(null == ValidateHelper.checkTel(as[i].substring(k)))
				mMapSel.put(as[i].substring(k), as[i].substring(0,k));
		}
	}

	private void loadControls() {
		mFootView = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_foot, null);
		// The footer's text view serves as the "load more" button that starts the address-book
		// read.
		getListView().addFooterView(mFootView);
		this.setListAdapter(mAdapterUser);
		mFootDes = (TextView) mFootView.findViewById(R.id.footview);
		mFootDes.setOnClickListener(this);
		mFootDes.setText("点击查看更多...");
		mFootDes.setVisibility(View.VISIBLE);
		
		findViewById(R.id.back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.submit);
		tv.setText("确定");
		tv.setOnClickListener(this);
		mCount = (TextView) findViewById(R.id.count);
		if (mFunc==FUNC_CONTACT_SHARE){
			((TextView)findViewById(R.id.title)).setText("联系人选择");	
			((TextView)findViewById(R.id.title2)).setText("选择您要短信分享的朋友:");
			findViewById(R.id.annotate).setVisibility(View.GONE);
		}
		
		// The scroll bar stays hidden until the list holds 20 or more rows.
		this.getListView().setVerticalScrollBarEnabled(false);
		this.loadCallLog();
	}
	
	private void loadCallLog()
	{
		String[] projecting = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
		// Only calls with a cached name are read, newest first, so the most recent contacts head
		// the list.
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, projecting, CallLog.Calls.CACHED_NAME + " is not null", null, CallLog.Calls.DATE + " desc");
		if(c == null)
			return;
		List<String> ls = new ArrayList<String>(20);
		while(c.moveToNext())
		{
			String s = c.getString(0);
			if(s == null || s.length() < 11)
				continue;
			// "+8613800000000" becomes "13800000000"; other country codes keep a leading '+' or
			// the wrong length and the next check drops them.
			if(s.charAt(0) == '+')// 去掉国家码 +86
				s = s.replace("+86", "");
			if(s.length() != 11 || s.charAt(0)!='1')
				continue;
			// Repeated calls to one number list it once, under the name from its newest call.
			if(mSetTel.contains(s))
				continue;
			mSetTel.add(s);
			ls.add(c.getString(1)+s);
			// Stops at 20 distinct numbers even when the log holds more.
			if(ls.size() >= 20)
				break;
		}
		c.close();
		mAdapterUser.setListItems(ls);
		mAdapterUser.notifyDataSetChanged();
		if(mAdapterUser.getCount() >= 20)
			this.getListView().setVerticalScrollBarEnabled(true);
		this.mCallLogSize = ls.size();
		if(mCallLogSize == 0 ){//没有通话记录时,取通讯录
			if( this.mAsyncAddressBook == null){
				mAsyncAddressBook = new AsyncAddressBook();
				mAsyncAddressBook.execute();
			}
		}
	}
	
	private class AsyncAddressBook extends AsyncTask<Void, Void, Void>
	{
		List<String> lsNew;
		
		public AsyncAddressBook(){
			// The task is built on the UI thread, so the footer text can be set here before the
			// background work starts.
			mFootDes.setText("正在加载中...");
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Passes mSetTel so numbers already shown from the call log are skipped and new ones
			// are added to the set.
			lsNew = getContacts(ContactsSelAct.this, ContactsSelAct.this.mSetTel);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(lsNew != null && lsNew.size() > 0 ){
				// Only the new address-book rows are sorted, by Chinese collation, and appended
				// after the call-log rows, which keep their date order.
				Collections.sort(lsNew, Collator.getInstance(Locale.CHINESE));
				mAdapterUser.addItems(lsNew);
				mAdapterUser.notifyDataSetChanged();
			}
			// The footer is hidden even when nothing new came back, so it cannot start the
			// address-book read again.
			mFootDes.setVisibility(View.GONE);
			if(mAdapterUser.getCount() >= 20)
				getListView().setVerticalScrollBarEnabled(true);
		}
	}

	/**
	 * Returns name-plus-number strings for each address-book mobile number not already in tels,
	 * adding each to tels; returns null when the contacts URIs cannot be found by reflection or
	 * the contacts query gives no cursor.
	 */
	public static List<String> getContacts(Context context, HashSet<String> tels) {
		Uri contacturi = null;// 联系人Uri
		Uri phonesUri = null;// 联系方式Uri 
		try {
			// The URIs are read by reflection, so a missing class or field ends in the catch and
			// then in a null return.
			contacturi = (Uri) Class.forName("android.provider.ContactsContract$Contacts").getField("CONTENT_URI").get(null);
			phonesUri = (Uri)Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone").getField("CONTENT_URI").get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (contacturi == null || phonesUri == null)
			return null;

		String contact_id;
		String contact_name;
		int have_phone_number;
		List<String> result = null;
		String[] projecting = {"_id", "display_name", "has_phone_number" };
		Cursor cursor = context.getContentResolver().query(contacturi, projecting, null, null, null);
		if (cursor != null) {
			result = new ArrayList<String>(50);
			while (cursor.moveToNext()) {
				contact_id = cursor.getString(0);
				contact_name = cursor.getString(1);
				have_phone_number = cursor.getInt(2);
				if(contact_name==null || contact_name.length()==0 || have_phone_number<1)
					continue;
				// One phone query per contact, filtered by that contact's id.
				Cursor phones = context.getContentResolver().query(
						phonesUri, new String[]{"data1"}, "contact_id="+contact_id, null, null);
				if (phones != null) {
					while (phones.moveToNext()) {
						String tel = phones.getString(0);
						if(tel == null || tel.length() < 11)
							continue;
						if(tel.charAt(0) == '+')
							tel = tel.replace("+86", "");
						// Trimming runs only after the +86 strip and only on lengths above 11;
						// numbers with inner spaces or dashes stay longer than 11 and are dropped.
						if(tel.length() > 11)
							tel = tel.trim();
						if(tel.length() != 11 || tel.charAt(0)!='1' || tels.contains(tel))
							continue;
						tels.add(tel);
						result.add(contact_name+tel);
					}
					phones.close();
				}
			} 
			cursor.close();
		}
		return result;
	}

	private class SmsThread extends Thread
	{
		@Override
		public void run()
		{
			Radix64 r64 = new Radix64();
			Iterator<String> it = ContactsSelAct.this.mMapSel.keySet().iterator();
			// The invite text ends with the encoded uid and a colon, and each SMS then appends
			// that recipient's encoded number.
			StringBuilder sb = new StringBuilder("我正在使用“微录客”手机视频微博。它能用手机拍视频，实时分享到新浪微博和人人网。你也来下载吧！地址：http://mo.share.example/vs/i/?p=")
							   .append(r64.parse(CacheService.getUid())).append(":");
			String s;
			StringBuilder sbl = new StringBuilder();
			while(it.hasNext()){
				s = it.next();
				// Only keys that Helper.isInteger accepts are texted, with a one-second pause
				// after each send.
				if(Helper.isInteger(s)){
					Helper.sendSms(s, sb.toString() + r64.parse(Long.parseLong(s)));
					Helper.threadSleep(1000);
					sbl.append(r64.parse(Long.parseLong(s))).append(",");
				}
			}
			// Drops the trailing comma before logging the encoded numbers.
			if(sbl.length() > 0){
				sbl.setLength(sbl.length() - 1);
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_INVITE_FRIEND, sbl.toString());
			}
		}
	}

	/**
	 * The SMS thread starts as soon as the task is built, and doInBackground only waits 500 ms, so
	 * the screen closes with the success toast while sending may still be running.
	 */
	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit(){
			super(ContactsSelAct.this);
			SmsThread st = new SmsThread();
			st.start();
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Helper.threadSleep(500);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result){
			if(result == null)
				result = false;
			if(result){
				mToastStr = "已为您发送好友短信邀请";
				ContactsSelAct.this.finish();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * FUNC_CONTACT_INVITE texts the picks; FUNC_CONTACT_SHARE returns them as the "Tels" result.
	 */
	public static final int FUNC_CONTACT_INVITE = 0;
	public static final int FUNC_CONTACT_SHARE = 1;
}
