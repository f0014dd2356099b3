/*
 * Shows one user's profile as a list of label and value rows. The AccountInfo comes from
 * CacheService under this class's simple name, rather than from the intent. Province and city are
 * joined into one address line. DetailAdapter draws each String[] pair into two text views. If the
 * cache returns null, no adapter is set and the back button gets no listener.
 */
package com.bravatro.weibo.user;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ViewPatten.ViewHoldre2Text;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.ArrayList;

/**
 * 用户的详细资料页面
 */
public class AccountInfoDetailAct extends ListActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull,
				BaseFrameUser.BAR_VISIBLE_BACK, "详细资料");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		}
	}

	private void loadControls() {
		// The lookup key is "AccountInfoDetailAct", the class's simple name.
		AccountInfo accountInfo = (AccountInfo) CacheService.get(
				AccountInfoDetailAct.class.getSimpleName(), true);
		if (accountInfo != null) {
			this.findViewById(R.id.back).setOnClickListener(this);
			ArrayList<String[]> list = new ArrayList<String[]>();
			list.add(new String[] { "昵称:", accountInfo.nickName });
			list.add(new String[] { "简介:", accountInfo.content });
			list.add(new String[] { "标签:", accountInfo.tag });
			list.add(new String[] { "公司:", accountInfo.corp });
			list.add(new String[] { "学校:", accountInfo.school });
			// Province "A" and city "B" give "A B"; with only a city the text starts with a space,
			// as in " B", and with neither it is empty.
			StringBuilder sBuilder = new StringBuilder();
			if (accountInfo.province != null && accountInfo.province.length() > 0)
				sBuilder.append(accountInfo.province);
			if (accountInfo.city != null && accountInfo.city.length() > 0) {
				sBuilder.append(" " + accountInfo.city);
			}
			list.add(new String[] { "地址:",  sBuilder.toString() });
			DetailAdapter adapter = new DetailAdapter();
			adapter.setListItems(list);
			getListView().setAdapter(adapter);
			((PullRefreshListView) this.getListView())
					.setRefreshViewShow(false);
		}
	}

	private class DetailAdapter extends ListBaseAdapter<String[]> {
		LayoutInflater inflater = LayoutInflater.from(AccountInfoDetailAct.this);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoldre2Text vHolder = null;
			if (convertView == null) {
				vHolder = new ViewHoldre2Text();
				convertView = inflater.inflate(R.layout.account_info_detail_item, null);
				vHolder.text1 = (TextView) convertView.findViewById(R.id.title);
				vHolder.text2 = (TextView) convertView.findViewById(R.id.des);
				// A clickable row view consumes its own taps, so they do not reach the list's item
				// click handling.
				convertView.setClickable(true);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHoldre2Text) convertView.getTag();
			}
			// Each item is a two-element array: index 0 is the label and index 1 is the value.
			String[] txt = getItem(position);
			vHolder.text1.setText(txt[0]);
			vHolder.text2.setText(txt[1]);
			return convertView;
		}
	}
}
