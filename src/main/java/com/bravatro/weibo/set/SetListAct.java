/*
 * Shows the settings menu as a pull-refresh list with its refresh view hidden, where each of eight
 * rows pairs a label from fillList with the icon at the same index in MyAdapter.iconArr. A tap
 * maps the row index to a screen to open, a confirmed cache wipe or an update check. The two
 * background tasks share mAdapter: after the wipe it redraws, and getView reads preferences and
 * services on every draw, so the cache size and version badge show current values.
 */
package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ThemeSkinAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Version;
import com.bravatro.weibo.relation.BlackListAct;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.UserManageAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.io.File;
import java.util.Arrays;

public class SetListAct extends ListActivity implements View.OnClickListener {
	/**
	 * Row indexes that get a second text in getView; they must match the order of nameArr, e.g.
	 * index 6 is the cache row.
	 */
	final int POS_THEME = 1;
	final int POS_VERSION = 7;
	final int POS_CACHE_CLEAN = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK,
				"设置");
		findViewById(R.id.back).setOnClickListener(this);
		fillList();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A header view, when present, takes position 0, so later taps shift down by one to match
		// nameArr: with one header, a tap on the theme row arrives as 2 and becomes 1.
		if (position > 0 && getListView().getHeaderViewsCount() > 0)
			position--;
		Intent intent;
		switch (position) {
		case 0:
			intent=new Intent(this, UserManageAct.class);
			AppHelper.startActivityWithPermission(this, intent);
			break;
		case 1:
			startActivity(new Intent(this, ThemeSkinAct.class));
			break;
		case 2:
			startActivity(new Intent(this, PrivateSetAct.class));
			break;
		case 3:
			startActivity(new Intent(this, ClientSetAct.class));
			break;
		case 4:
			startActivity(new Intent(this, AccountManageAct.class));
			break;
		case 5:
			startActivity(new Intent(this, BlackListAct.class));
			break;
		case 6:
			// The wipe starts only when the user confirms the dialog, and then runs in
			// AsyncCleanCache's doInBackground.
			new AlertDlg2(this, "确认 需要清除缓存吗?", true).setClickListener(new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncCleanCache().execute();
				}
			}).show();
			break;
		case 7:
			new AsyncVersionCheck().execute();
			break;
		}
	}

	private void fillList() {
		// The order fixes each row's index and must stay in step with the cases in
		// onListItemClick, the POS_ constants and iconArr.
		String[] nameArr = { "帐号管理", "主题", "隐私", "参数", "平台分享", "黑名单" , "清除缓存", "关于微录客" };
		AppHelper.defalutListView(getListView());
		((PullRefreshListView) getListView()).setRefreshViewShow(false);
		mAdapter = new MyAdapter();
		mAdapter.setListItems(Arrays.asList(nameArr));
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}

	MyAdapter mAdapter;

	/**
	 * Empties the search key completions, the VBlogDB table and four cache folders, then resets
	 * the recorded cache size to 0.
	 */
	private class AsyncCleanCache extends LoaderAsyncTask {

		public AsyncCleanCache() {
			super(SetListAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).clear();
			DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
			FileIO.clearDir(new File(MyEnvironment.PATH_PROFILE));
			FileIO.clearDir(new File(MyEnvironment.PATH_VIDEO));
			FileIO.clearDir(new File(MyEnvironment.APP_TMP_PATH));
			FileIO.clearDir(new File(MyEnvironment.PATH_XML));
			CacheService.getService().resetFileCacheSize(0);
			mToastStr = "已成功清除缓存！";
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Redraws the rows so the cache row reads its size again.
			mAdapter.notifyDataCountChanged();
		}
	}

	private class AsyncVersionCheck extends LoaderAsyncTask {

		Version version;

		public AsyncVersionCheck() {
			super(R.string.txt_checking, SetListAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			version = Upgrader.get().checkNew(true);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A newer version prompts a dialog, and the download starts through Upgrader.startDown
			// only if the user confirms.
			if (version != null) {
				new AlertDlg2(SetListAct.this, "发现新版本V" + version.ver + "，是否下载？",true)
						.setClickListener(new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Upgrader.get().startDown(version, SetListAct.this);
							}
						}).show();
			} else {
				// Without a version, the network check picks between an up-to-date message and a
				// network-off message, both set before super.onPostExecute runs.
				if (NetManager.checkNetWork())
					mToastStr = "当前已经是最新版本！";
				else
					mToastStr = "您的网络好像没有开启，请重试！";
			}
			super.onPostExecute(result);
		}
	}

	private class MyAdapter extends ListBaseAdapter<String> {

		/**
		 * Indexed by position in getView, so it must keep one icon per nameArr entry in the same
		 * order.
		 */
		final int[] iconArr = { R.drawable.more_user_manage,R.drawable.more_theme, R.drawable.set_private,
				R.drawable.set_param, R.drawable.set_account_share ,R.drawable.set_blacks ,R.drawable.set_cache,R.drawable.more_version};
		LayoutInflater mInflater;
		public MyAdapter() {
			mInflater = LayoutInflater.from(MyEnvironment.context);
			setShouldMore(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when none is recycled and stores its three views in the tag for
			// reuse.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.set_list_item, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.title = (TextView) convertView.findViewById(R.id.name);
				viewHolder.name2 = (TextView) convertView.findViewById(R.id.name2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String title = getItem(position);
			viewHolder.title.setText(title);
			viewHolder.icon.setImageResource(this.iconArr[position]);

			if (position == POS_THEME) {
				// A saved ThemeIndex of 0 shows the default label; any other index shows
				// ThemeSkinAct.getLocaleName(index).
				int index = Prefers.getPrefers().getValue("ThemeIndex", 0);
				viewHolder.name2.setText(index == 0 ? "默认" : ThemeSkinAct.getLocaleName(index));
			}else if (position == POS_VERSION) {
				String txt="V5.0.0";
				viewHolder.name2.setText(txt);
			} else if (position == POS_CACHE_CLEAN) {
				// Shown size is the stored cache file size plus
				// LoaderService.SIZE_LOADED, formatted by Helper.getSize.
				int size = Prefers.getPrefers().getValue(Prefers.IND_CACHE_FILE_SIZE, 0) + LoaderService.getService().SIZE_LOADED;
				viewHolder.name2.setTextColor(0xffff0000);
				viewHolder.name2.setText(Helper.getSize(size));
			}else
				viewHolder.name2.setText(null);
			// The new-version badge gets Integer.MAX_VALUE when Upgrader already knows a newer
			// version, otherwise 0.
			if (position == POS_VERSION)
				AppHelper.indicCount((TextView) convertView.findViewById(R.id.indi_new), Upgrader.get()
						.findNewVersion() != null ? Integer.MAX_VALUE : 0);
			return convertView;
		}
	}

	/**
	 * Inside SetListAct this nested class takes precedence over the package's top-level
	 * ViewHolder, which has different fields.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView name2;
	}
}
