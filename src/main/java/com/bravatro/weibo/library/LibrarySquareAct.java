/*
 * Shows the library square, a list screen with tabs for hot, followed and created libraries. When
 * opened with the GameCenter extra it has two game tabs with their own scope strings and empty
 * texts. onCreate reads the extras, builds the frame and controls, then starts LoadAsync with
 * source 0; tab clicks and pulls on the list start further LoadAsync runs. Each tab's loaded list
 * is kept in DATA_CACHES by tab index, so a plain load reuses it while header and footer pulls
 * fetch again. The selected tab is saved under preference key "1002" in onDestroy and read back
 * when the fields are initialized.
 */
package com.bravatro.weibo.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

import widget.TabGroupPanel;
import com.widget.extend.TextCountExistWatcher;

/*
 视频筒首页
 tab0:热门
 tab1:已关注
 tab2:已创建
 */
public class LibrarySquareAct extends BaseListActivity implements View.OnClickListener
{
	/**
	 * Bounds the restored tab index by modulo, so a stored 4 gives 4 % 3 = 1, the followed tab.
	 */
	final int COUNT_BAR = 3;
	final int TAB_INDEX_HOT = 0;
	final int TAB_INDEX_FOLLOW = 1;
	final int TAB_IDNEX_CREATE = 2;
	/**
	 * Scopes passed to LibraryService.loadList, indexed by tab; loadControls overwrites the first
	 * two in game style, so this array and EMPTY_STRS must stay in tab order.
	 */
	final String []SCOPES_BAR = new String[]{"hot","follow","create"};
	final String []EMPTY_STRS = new String[]{"似乎没有发现热门视频筒","您还没有关注的视频筒","您还没有创建的视频筒"};
	
	/**
	 * 按tab下标缓存已加载的数据
	 */
	List<?>[] DATA_CACHES = new List<?>[3];
	
	boolean mAttentionFor;	//是否从" 时间线 - 我的关注 " 进来 ， AttentionAble判定用
	boolean mIsGameStyle  ;   //从游戏入口进入。
	AutoCompleteTextView mEditText ;
	LibrarySquareAdapter mAdapter;
	
	TabGroupPanel mTabGroupPanel ;
	/**
	 * Read before onCreate runs, so onCreate can still override it; for example a stored 5 gives 5
	 * % 3 = 2, the created tab.
	 */
	int mTabIndex = Prefers.getPrefers().getValue("1002",0)%COUNT_BAR;
	AutoCompletion mAutoCompletion ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent in = getIntent();
		mAttentionFor = in.getBooleanExtra("ForAttention", false);
		mIsGameStyle = in.getBooleanExtra("GameCenter", false);
		
		new BaseFrameHead(this, R.layout.library_square, BaseFrameUser.BAR_VISIBLE_BACK, mIsGameStyle? "游戏中心": "视频筒");
		// Context menus are then built by onCreateContextMenu, which limits them to the created
		// tab.
		getListView().setOnCreateContextMenuListener(this);
		
		// Must run before loadControls, which picks the selected tab and the empty text from
		// mTabIndex.
		if(mAttentionFor || mIsGameStyle) mTabIndex = TAB_INDEX_HOT;
		
		loadControls();
		// Source 0 marks a plain load, which LoadAsync serves from the tab cache when one exists.
		new LoadAsync(0).execute();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Saved here so the next launch reopens the same tab.
		Prefers.getPrefers().setValue("1002",mTabIndex);
	}
	private void loadControls()
	{
		setNavigatorNext(mIsGameStyle? "我的":"新建", this);
		
		int[] ids = new int[]{R.id.refresh, R.id.back};
		for(int id: ids)
		{
			findViewById(id).setOnClickListener(this);
		}
		((TextView)findViewById(R.id.btn_search)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.btn_search)).setText("搜索");
		mEditText = (AutoCompleteTextView)findViewById(R.id.edit_key);
		mEditText.setHint(mIsGameStyle? R.string.lib_search_game_text_hint: R.string.lib_search_text_hint);
		
		mAutoCompletion = AutoCompletion.getInstance(1);
		mAutoCompletion.initKeyContainer(mEditText);
		
		// Shows the clear and search buttons only while the field holds text, and attaches their
		// listeners when text appears.
		mEditText.addTextChangedListener(new TextCountExistWatcher()
        {
			public void onExistChanged(boolean changedToExist)
			{
				findViewById(R.id.input_del).setVisibility(changedToExist? View.VISIBLE: View.GONE);
                TextView textViewSearch = ((TextView)findViewById(R.id.btn_search));
                textViewSearch.setVisibility(changedToExist? View.VISIBLE: View.GONE);
                
                if(changedToExist){
                    findViewById(R.id.input_del).setOnClickListener(LibrarySquareAct.this);
                    textViewSearch.setOnClickListener(LibrarySquareAct.this);
                }
			}
        });
		String[] barStrings=new String[]{"热门","已关注", "已创建"};
		// Game style has two tabs, so only the first two scopes and empty texts are replaced; the
		// created-tab entries stay but no tab reaches them.
		if(mIsGameStyle){
			SCOPES_BAR[0]="game-hot";
			SCOPES_BAR[1]="game-follow";
			EMPTY_STRS[0]="没有加载到数据，再下拉刷新看看";
			EMPTY_STRS[1]="您还没有关注的游戏";
			barStrings=new String[]{"热门", "已关注"};
		}
		
		mTabGroupPanel = new TabGroupPanel((LinearLayout)findViewById(R.id.tab_group), barStrings, this, null);
		// The panel is only told about a non-default start tab.
		if(mTabIndex != TAB_INDEX_HOT)
		{
			mTabGroupPanel.setInitialSelectIndex(mTabIndex);
		}
		mTabGroupPanel.initView();
		
		((PullRefreshListView)getListView()).setEmptyStr(EMPTY_STRS[mTabIndex]);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		
		// Only the attention entry gets an adapter with this activity as listener and attention
		// turned on.
		if(mAttentionFor)
		{
			mAdapter = new LibrarySquareAdapter(LibrarySquareAct.this, mAttentionFor);
		}
		else
			mAdapter = new LibrarySquareAdapter();
		if(mIsGameStyle)
			mAdapter.setGameStyleAble();
		
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	public void onClick(View v)
	{
		int id = v.getId();
		switch(v.getId())
    	{
		case R.id.back:
			finish();
			return;
		// Header and footer pass their own id as source, which makes LoadAsync call the server
		// instead of reusing the cache.
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(id).execute();
			return;
		case R.id.input_del:
			//清空
			mEditText.setText(null);
			return;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this,LibrarySearchAct.class).putExtra("SearchKey", mEditText.getText().toString());
			if(mIsGameStyle)
				searchIntent.putExtra("GameCenter", true);
			startActivity(searchIntent);
			mEditText.clearFocus();
			mEditText.setText(null);
			return;    
		case R.id.tab0:
		case R.id.tab1:
		case R.id.tab2:
			// The panel's index, not the clicked view id, picks the tab; the empty text is set
			// before loading so an empty result shows this tab's message.
			mTabIndex = mTabGroupPanel.getTabIndex();
			((PullRefreshListView)getListView()).setEmptyStr(EMPTY_STRS[mTabIndex]);
			new LoadAsync(0).execute(); //加载tab的
			break;
		// Guests are held back by checkGuestPermission; game style opens a web page built with
		// ServerConst.wrapTokenUrl, otherwise the editor for a new library opens.
		case R.id.submit:
			if(AppHelper.checkGuestPermission(this))
			{
				if (mIsGameStyle) {
					startActivity(IntentFactory.getWebIntent(this,
							ServerConst.wrapTokenUrl("http://mall.shop.example/vdou"),
							"我的道具箱", "消费记录"));
				} else {
					// Clearing the created-tab cache makes its next plain load fetch from the
					// server; the adapter is shared through CacheService only while it shows that
					// tab.
					DATA_CACHES[TAB_IDNEX_CREATE]=null;//not use create cache
					if (mTabIndex == TAB_IDNEX_CREATE)
						CacheService.set("LibraryAdapter", mAdapter);
					startActivity(new Intent(LibrarySquareAct.this, LibraryEditAct.class));
				}
			}
			return;
		default: break;
    	}
	}
	
	/**
	 * Offers edit and delete for a long-pressed row of the created tab only; other tabs return
	 * without adding a menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		//my created library only
		if(mTabIndex != TAB_IDNEX_CREATE)
			return;
		
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Header rows are subtracted to get the adapter index, e.g. list position 3 with one
		// header is item 2.
		final int pos = minfo.position - getListView().getHeaderViewsCount();
		final Library library = mAdapter.getItem(pos);
		
		final View focusView = minfo.targetView;
		AlertDlg2 mAlertDlg2 = new AlertDlg2(this, new String[]{"编辑","删除"}, new int[]{R.id.lib_edit, R.id.lib_del}, focusView, false);
		mAlertDlg2.setClickListener(new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which){
				case R.id.lib_edit:
					// The edit screen is handed both the library and the adapter through
					// CacheService keys.
					CacheService.set("Library", library);
					CacheService.set("LibraryAdapter", mAdapter);
					startActivity(new Intent(LibrarySquareAct.this, LibraryEditAct.class));
					break;
				case R.id.lib_del:
					AlertDlg2 mAlertDlg = new AlertDlg2(LibrarySquareAct.this, "确认删除筒: " + library.lname, focusView);
					mAlertDlg.setClickListener(new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which)
						{
							// The confirm dialog's button value goes in as the task's source.
							new AsyncClick(which,library).execute();
						}
					});
					mAlertDlg.show();
					
					break;
				}
				
			}
		});
		mAlertDlg2.show();
	}
	protected void onListItemClick(ListView l, View v, int pos ,long id)
	{
		// Same header offset as in the context menu.
		pos-=l.getHeaderViewsCount();
		Library library = mAdapter.getItem(pos);
		// The adapter goes into CacheService before the home screen starts, and AdapterFollowing
		// tells that screen whether the row came from the followed tab.
		CacheService.set("LibraryAdapter", mAdapter);
		Intent in=new Intent(this, LibraryHomeAct.class);
	    in.putExtra("LibraryID", library.lid)
	    .putExtra("LibraryName", library.lname)
	    .putExtra("AdapterFollowing", mTabIndex==TAB_INDEX_FOLLOW);
	    if(mIsGameStyle)in.putExtra("GameCenter", true);
		startActivity(in);
	}
	
	/**
	 * Deletes one library on the server and, on success, removes it from the adapter and redraws
	 * the list.
	 */
	private class AsyncClick extends LoaderAsyncTask
	{
		Library library;
		
		public AsyncClick(int viewSrc, Library library)
		{
			super(LibrarySquareAct.this);
			mViewClicked = viewSrc;
			this.library = library;
		}
		
		protected Boolean doInBackground(Void... params)
		{
			mService = new LibraryService();
			return ((LibraryService)mService).doAction(library.lid, "delete");
		}
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// On failure the list is left as it was.
			if(result)
			{
				mAdapter.removeItem(library);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 加载数据
	 */
	private class LoadAsync extends LoaderAsyncTask
	{
		/**
		 * Hands the adapter to the base task through mListAdapter.
		 */
		public LoadAsync(int viewSrc)
		{
			super(LibrarySquareAct.this, viewSrc);
			mListAdapter = mAdapter;
		}
		
		protected Boolean doInBackground(Void... params)
		{
			mService = new LibraryService();
			// The cache serves only source 0; pulls and footer loads always call loadList with the
			// tab's scope and the base task's page row index.
			if(mViewClicked==0 && DATA_CACHES[mTabIndex]!=null){//非refresh
				mListData = DATA_CACHES[mTabIndex];
			}else{
				mListData = ((LibraryService)mService).loadList(SCOPES_BAR[mTabIndex], -1, -1, getPageRowIndex());
			}
			// A null list counts as failure.
			return mListData == null?false:true;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// A null result is turned into false before the base class handles it.
			if(result == null)
			{
				result = false;
			}
			super.onPostExecute(result);
			// After the base class has applied the result, the adapter's current items become this
			// tab's cache, so a later plain load of the tab skips the server.
			if(result)
				DATA_CACHES[mTabIndex] = mAdapter.getListItems();
		}
	}
}
