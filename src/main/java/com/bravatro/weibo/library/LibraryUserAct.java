/*
 * Lists the libraries a given user created or follows, using the Uid extra and the createfollow
 * scope. onCreate builds the frame and creates the adapter before loadControls binds it to the
 * list, then starts a load. Refresh, header and footer clicks reload with their view id as source,
 * and tapping a row opens LibraryHomeAct with the library and this adapter.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class LibraryUserAct extends ListActivity implements View.OnClickListener
{
	LibrarySquareAdapter adapterLib ;
	long uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is missing.
		uid = getIntent().getLongExtra("Uid", 0L);
		
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "Ta的视频筒");
		// Must exist before loadControls, which hands it to the list.
		adapterLib = new LibrarySquareAdapter();
		loadControls();
		
		new LoadAsync(0).execute();
	}
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back: finish(); return;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(v.getId()).execute();
			return;
		}
	}
	protected void onListItemClick(ListView l, View v, int pos ,long id)
	{
		// Header rows are subtracted to get the adapter index.
		Library library = adapterLib.getItem(pos - l.getHeaderViewsCount());
		LibraryHomeAct.startAct(library, adapterLib, this);
	}
	
	private void loadControls()
	{
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		
		((PullRefreshListView)getListView()).setEmptyStr("Ta还没有关注或创建视频筒");
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		
		adapterLib.setView(getListView());
		setListAdapter(adapterLib);
	}
	private class LoadAsync extends LoaderAsyncTask
	{
		public LoadAsync(int viewSrc)
		{
			super(LibraryUserAct.this, viewSrc);
			mListAdapter = adapterLib;
		}
		protected Boolean doInBackground(Void... params)
		{
			mService = new LibraryService();
			// The user's uid in the third argument selects whose libraries are loaded; paging
			// comes from the base task's page row index.
			mListData = ((LibraryService)mService).loadList("createfollow", -1, uid, getPageRowIndex());
			return true;
		}
	}
}
