/*
 * Runs the search screen: one list switches between a two-column grid of search history and
 * suggested keys and the result lists for videos, users or video notes, picked by the selected
 * tab. Each LoadAsync is built on the UI thread. It first sets mSearView, creates and installs
 * that view's adapter on first use, and captures the trimmed query, then fills the inherited
 * mListData in the background. Clicks on keys, tabs, the search button and list rows each start a
 * new LoadAsync, and the back key on a result list reloads the key grid. SearchModule wires the
 * same edit box and delete button into other activities.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibrarySquareAdapter;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.relation.AttentionAsyncClick;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

import widget.TabGroupPanel;
import com.widget.extend.TextCountExistWatcher;

/**
 * 搜索界面
 * */
public class SearchAct extends ListActivity implements View.OnClickListener {
	/**
	 * One adapter per view, indexed by the SEARCH_VIEW_* constants; a slot stays null until
	 * LoadAsync first shows that view, then it is reused, so list state survives switching views.
	 */
	ListBaseAdapter<?>[] adapters = new ListBaseAdapter[4];
	/**
	 * Which of the four views the list shows now; written by the LoadAsync constructor before its
	 * task runs.
	 */
	int mSearView = SEARCH_VIEW_KEY;
	public static final int SEARCH_VIEW_KEY = 0;
	public static final int SEARCH_VIEW_BLOG = 1;
	public static final int SEARCH_VIEW_USER = 2;
	public static final int SEARCH_VIEW_LIB = 3;
	public static final int VIEW_COUNT = 4;
	final String CleanHistLabel = "清空搜索记录  >>";
	/**
	 * Indexed by searchIndex (0..2), one hint per tab; the result view for tab i is the
	 * SEARCH_VIEW_* value i + 1.
	 */
	final int[] HintIds = { R.string.search_video_hint, R.string.search_user_hint, R.string.search_videolib_hint };
	/** 当前选中的搜索标签 */
	int  searchIndex = 0;
	/**
	 * Number of leading key-list entries that belong to history, including the two nulls for the
	 * clear row and any padding null; even once loaded, so history fills whole rows, and zero when
	 * there is none.
	 */
	int countHistoryKey;
	/** 自动补全功能 */
    AutoCompletion mAutoCompletion;
	AutoCompleteTextView mEditText;
	String mContent;
	LoadImgHandler mImgHandler = new LoadImgHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    new BaseFrameHead(this, R.layout.search,
	            BaseFrameUser.BAR_VISIBLE_BACK, "搜索");
	      // Controls are built first because LoadAsync reads mEditText and searchIndex; the first
	      // load shows the key grid.
	      loadControls();
        new LoadAsync(R.id.refresh, 0).execute();
	}


	@Override
	protected void onResume() {
		// Registers this screen's image handler with the shared loader service each time the
		// screen comes to the front.
		LoaderService.getService().setHandler(mImgHandler);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 存储搜索标签
		Prefers.getPrefers().setValue("702", searchIndex);
		// The saved index is read back by loadControls, which reduces it modulo 3 so it always
		// indexes HintIds.
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		    finish();
			break;
		case R.id.footview:
		case R.id.headview:
			// A pull or load-more on the key grid reloads the grid; on a result list, -1 reloads
			// or pages the current tab's results.
			if (mSearView == SEARCH_VIEW_KEY)
				new LoadAsync(v.getId(), 0).execute();
			else
				new LoadAsync(v.getId(), -1).execute();
			break;
		case R.id.tv_left:
		case R.id.tv_right: {
			// 搜索
			String str = ((TextView) v).getText().toString();
			// The left cell of row 0 shows this label when history exists, so a click on it clears
			// history instead of searching.
			if (CleanHistLabel.equals(str)) {
				AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).clear();//清空记录
			   // Removes the history entries, padding nulls included, from the front of the shown
			   // list in reverse order so indices stay valid; the hot keys after them remain.
			   // Example: countHistoryKey 6 removes indices 5 down to 0.
			   List<?> ls = adapters[SEARCH_VIEW_KEY].getListItems();
                if (ls.size() >= countHistoryKey) {
                        for(int i=countHistoryKey-1;i>-1;i--) ls.remove(i);
                }
                // Reset so getView no longer draws the clear label or history colour.
                countHistoryKey = 0;
                adapters[SEARCH_VIEW_KEY].notifyDataSetChanged();
						break;
			}
			// 搜索标签
			mEditText.clearFocus();
			// Any other cell is a key: it goes into the edit box, which LoadAsync then reads as
			// the query for the current tab.
			mEditText.setText(str);
            new LoadAsync(R.id.refresh,-1).execute();
			break;
		}
		case R.id.input_del:
			mEditText.setText(null);
			break;
		case R.id.btn_search:
			if (AppHelper.checkGuestPermission(this)) {
				// With an empty box the button reads cancel (see the text watcher in
				// loadControls), so it closes the screen.
				if (Helper.isNullEmpty(mEditText.getText().toString())) {
					finish();
					return;
				}
				new LoadAsync(R.id.refresh,-1).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			break;
		// 以下为标签点击事件！！！
		case R.id.tab0:
		case R.id.tab1:
		case R.id.tab2:
			int id = v.getId();
			if (id == R.id.tab0)
				searchIndex = 0;
			else if (id == R.id.tab1) searchIndex = 1;
			else searchIndex = 2;			
			// Switching tabs with a query in the box reruns it on the new tab; with an empty box
			// only the hint changes.
			if (mEditText.getText().toString().trim().length() != 0) {
				// 切换选项卡并刷新列表数据
				new LoadAsync(R.id.refresh,-1).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			mEditText.setHint(HintIds[searchIndex]);
			break;
		case R.id.button_op:// 关注
			if (AppHelper.checkGuestPermission(this)) {
				// The follow button's tag must hold the Integer row position in the user adapter.
				AttentionAsyncClick clk = new AttentionAsyncClick(this,
						(ListBaseAdapter<UserGeneral>) adapters[SEARCH_VIEW_USER],
						(Integer) v.getTag());
				clk.execute();
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions count the pull-refresh header views, so they are subtracted before indexing
		// the adapter; key-grid rows fall through untouched because their cells have their own
		// click listeners.
		position -= l.getHeaderViewsCount();
		if (mSearView == SEARCH_VIEW_BLOG) {
			AppHelper.detailBlog((VBlog) adapters[mSearView].getItem(position),adapters[mSearView], this);
		} else if (mSearView == SEARCH_VIEW_USER) {
			UserGeneral user = (UserGeneral) adapters[SEARCH_VIEW_USER]
					.getItem(position);
			Intent i = new Intent(this, HomePageAct.class).putExtra(
					"UId", user.uid);
			startActivity(i.putExtra("Nick", user.nickName));
		} else if (mSearView == SEARCH_VIEW_LIB) {
			LibraryHomeAct.startAct((Library) adapters[mSearView]
					.getItem(position), adapters[mSearView], this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back on a result list returns to the key grid instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && (mSearView != SEARCH_VIEW_KEY)) {
			back();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/** 加载界面，并置好各种事件的侦听器 */
	private void loadControls() {
		final int[] SEARCH_EVENTS = { R.id.back, R.id.refresh, R.id.btn_search, R.id.input_del };
		for (int i = SEARCH_EVENTS.length - 1; i > -1; i--) {
			findViewById(SEARCH_EVENTS[i]).setOnClickListener(this);
		}
		mEditText = (AutoCompleteTextView) findViewById(R.id.edit_key);
		// Modulo 3 keeps a stored value inside the tab range 0..2.
		searchIndex = Prefers.getPrefers().getValue("702", 0)% 3;
		mEditText.setHint(HintIds[searchIndex]);
		// 输入有内容时改变“取消”为“搜索”
		mEditText.addTextChangedListener(new TextCountExistWatcher() {
			// Fires when the box goes between empty and non-empty: the delete icon shows, and the
			// button reads search, only while there is text.
			public void onExistChanged(boolean exist) {
				findViewById(R.id.input_del).setVisibility(exist ? View.VISIBLE: View.GONE);
				TextView tv = (TextView) findViewById(R.id.btn_search);
				tv.setText(exist ? "搜索" : "取消");
			}
		});
		// 自动补齐的KEY
		mAutoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY);
		mAutoCompletion.initKeyContainer(mEditText);
		// 后初始化标签按钮
		TabGroupPanel panel = new TabGroupPanel(
				(LinearLayout) findViewById(R.id.tab_group), new String[] {
						"找视频", "找朋友", "找视频笺" }, this, null);
		// The panel's tab clicks reach this activity's onClick as tab0..tab2.
		panel.setInitialSelectIndex(searchIndex);
		panel.initView();
		// 设置侦听器并显示搜索标签
		((PullRefreshListView) getListView()).setOutterClickListener(this);
	}

	private void back() {
		new LoadAsync(0, 0).execute();
	}

	private class LoadAsync extends LoaderAsyncTask {
		int searchObject;
		public LoadAsync(int viewSrc,int searchView) {
			super(SearchAct.this, viewSrc);
			// Any non-zero searchView selects the current tab's result view: tabs 0..2 map to
			// views 1..3.
			if (searchView == 0) mSearView = SEARCH_VIEW_KEY;
			else mSearView = 1 + searchIndex;
			final String[] EMPTY_STRS = { "搜搜...", "没有找到相关视频", "没有找到相关用户", "没有找到相关视频笺" };
			// Kept per task so the background step uses the view chosen here, even if mSearView
			// changes before it runs.
			searchObject = mSearView;
			if ((searchObject==SEARCH_VIEW_BLOG)&&adapters[searchObject] == null) {
				adapters[searchObject] = new BlogListAdapterSquare(SearchAct.this);
				adapters[searchObject].setView(getListView());
			} else if ((searchObject==SEARCH_VIEW_USER) && adapters[searchObject] == null) {
				adapters[searchObject] = new AdapterAttention(SearchAct.this, SearchAct.this);
				adapters[searchObject].setView(getListView());
			} else if ((searchObject==SEARCH_VIEW_KEY) && adapters[searchObject] == null) {
				adapters[searchObject] = new AdapterSearch();
				adapters[searchObject].setView(getListView());
				adapters[searchObject].setShouldMore(false);// 不需要更多
			} else if ((searchObject==SEARCH_VIEW_LIB) && adapters[searchObject] == null) {
				adapters[searchObject] = new LibrarySquareAdapter();
				adapters[searchObject].setView(getListView());
			}
			mListAdapter = adapters[searchObject];
			// Adapters are swapped only when the view changes, so paging within one view keeps the
			// same adapter and its items.
			if (getListAdapter() != adapters[searchObject]) {
				setListAdapter(adapters[searchObject]);
				if (searchObject < EMPTY_STRS.length) {
					((PullRefreshListView) getListView()).setEmptyStr(EMPTY_STRS[searchObject]);
				}
			}
			// Read here on the UI thread, since doInBackground should not touch the edit box.
			mContent = mEditText.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// Result searches page through getPageRowIndex and save the query for autocompletion.
			if (searchObject ==SEARCH_VIEW_BLOG) {
				mListData = service.searchBlogs(mContent, getPageRowIndex());
				// 保存记录
				mAutoCompletion.save(mContent);
			} else if (searchObject == SEARCH_VIEW_USER){
				mListData = service.searUsers(mContent, getPageRowIndex());
				// 保存记录
				mAutoCompletion.save(mContent);
			} else if (searchObject == SEARCH_VIEW_LIB){
				// Video-note search uses its own service, which replaces the blog service in
				// mService.
				mService = new LibraryService();
				mListData = ((LibraryService)mService).search(false,mContent, getPageRowIndex());
				// 保存记录
				mAutoCompletion.save(mContent);
			} else {
				//加载搜索标签
				int []n = new int[1];
				// Returns history followed by suggested keys; n[0] receives how many leading
				// entries are history.
				List<String> ls = service.loadSearchKeys(false, n);//加载搜索记录或标签
				countHistoryKey = n[0];
				// Two nulls at the front form row 0, whose left cell becomes the clear label and
				// whose right cell is hidden.
				if (countHistoryKey > 0) {
					ls.add(0, null);
					ls.add(0, null);
					countHistoryKey += 2;
				}
				//保持双数，最后一个显示为空
				if (countHistoryKey%2!=0) {
					ls.add(countHistoryKey, null);
					countHistoryKey++;
				}
				mListData = ls;
			}
			return true;
		}

	}

	private class AdapterSearch extends ListBaseAdapter<String> {
		LayoutInflater mInflater = LayoutInflater.from(SearchAct.this);
		int listCount ;
		int colorHot = getResources().getColor(R.color.C1);
		int colorHist = getResources().getColor(R.color.C2);
		public int getCount() {
			// Two keys per row, rounded up: 7 items give 4 rows.
			if ((mData.size()%2)==0) {
				listCount = (mData.size()/2);
			} else {
				listCount = (mData.size()/2) + 1;
			}
			return listCount;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_hotkey, null);
				holder.left = (TextView)((ViewGroup)convertView).getChildAt(0);
				holder.right = (TextView)((ViewGroup)convertView).getChildAt(1);
				holder.left.setOnClickListener(SearchAct.this);
				holder.right.setOnClickListener(SearchAct.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String left = getItem(position*2);
			holder.left.setText(left);
			String right = null;
			// The right cell is filled only when index 2p+1 exists; with 7 items, row 3 has none
			// and its right cell is hidden.
			if ((listCount-1) > position) {
				right = getItem(position*2+1);
			} else if ((position*2+1)<mData.size()) {
				right = getItem(position*2+1);
			}
			// 清空记录
			if(position == 0 && countHistoryKey > 0){
				holder.right.setVisibility(View.GONE);
				holder.left.setText(CleanHistLabel);
			} else {
				holder.right.setVisibility(right == null ? View.GONE: View.VISIBLE);
				if (right != null) {
					holder.right.setText(right);
				}
			}

			// 搜索记录 
			if(position < countHistoryKey/2){
				holder.right.setTextColor(colorHist);
				holder.left.setTextColor(colorHist);
			} else { // 搜索标签
				holder.right.setTextColor(colorHot);
				holder.left.setTextColor(colorHot);
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's two cells in the row's tag so recycled rows skip the child lookups.
	 */
	private class ViewHolder {
		TextView left;
		TextView right;
	}


	/**
	 * 搜索按钮模块设置方法
	 */
	public static class SearchModule implements View.OnClickListener
	{
		AutoCompleteTextView ediText;
		/**
		 * Set in init, so init must run before getSearchKey.
		 */
		AutoCompletion autoCompletion;
		View.OnClickListener clickListener;
		TextCountExistWatcher textCountExistWatcher;
		Activity curActivity;

		/**
		 * 带搜索按钮搜索模型构造方法
		 * @param curActivity 当前搜索视图所在activity
		 * @param hintString 提醒用户搜索关键字
		 * @param textWatcher 可选的搜索编辑框内容监测监听器TextCountExistWatcher
		 * */
		public SearchModule(Activity curActivity,String hintString,TextCountExistWatcher textWatcher){
			this.curActivity = curActivity;
			// The activity must implement View.OnClickListener or this cast throws; it receives
			// the search button's clicks.
			clickListener = (View.OnClickListener) curActivity;
			textCountExistWatcher = textWatcher;
			ediText = (AutoCompleteTextView)curActivity.findViewById(R.id.edit_key);
			ediText.setHint(hintString);
		}

		public void init()
		{
			TextView viewSearch = (TextView)curActivity.findViewById(R.id.btn_search);
			// The button starts hidden and appears only while the box has text.
			viewSearch.setVisibility(View.GONE);
			viewSearch.setText("搜索");
			autoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY);
			autoCompletion.initKeyContainer(ediText);
			ediText.addTextChangedListener(new TextCountExistWatcher(){
				@Override
				public void onExistChanged(boolean isContentExist) {
					View viewDel = curActivity.findViewById(R.id.input_del);
					viewDel.setVisibility(isContentExist ? View.VISIBLE:View.GONE);
					TextView viewSearch = (TextView)curActivity.findViewById(R.id.btn_search);
					viewSearch.setVisibility(isContentExist ? View.VISIBLE:View.GONE);
					if (isContentExist) {
						// Listeners are attached once text exists: the delete view goes to this
						// module's onClick, the search button to the activity.
						viewDel.setOnClickListener(SearchModule.this);
						viewSearch.setOnClickListener(clickListener);
					}
					// Passes the change on to the optional watcher given to the constructor.
					if (textCountExistWatcher!=null) {
						textCountExistWatcher.onExistChanged(isContentExist);
					}
				}
			});
		}

		public String getSearchKey()
		{
			String key = ediText.getText().toString().trim();
			// One-character keys are returned but not saved to history.
			if (key.length()>1) {
				//存储搜索记录
				autoCompletion.save(key);
			}
			return key;
		}

		public void setSearchKey(String text)
		{
			ediText.setText(text);
		}

		/**内部使用*/
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.input_del:
				ediText.setText(null);
				break;
			}
		}
	}

}
