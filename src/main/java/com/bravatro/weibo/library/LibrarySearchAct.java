/*
 * Searches video libraries, or games when the intent's GameCenter flag is set, and opens a tapped
 * result in LibraryHomeAct. A SearchKey extra fills the box and starts a search at once; otherwise
 * searches start from the search button or the list footer. Each search runs LoadAsync, which
 * queries LibraryService with the current page index and saves the keyword to the autocompletion
 * history. It then hands the results to LoaderAsyncTask through mListData and mListAdapter.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import com.widget.extend.TextCountExistWatcher;

/**
 * 搜索视频筒窗口
 */
public class LibrarySearchAct extends ListActivity implements View.OnClickListener {
    
    LibrarySquareAdapter mAdapter;
    AutoCompleteTextView mEditText;
    AutoCompletion mAutoCompletion;//自动提示
    /**
     * Keyword passed in by the intent. Null means the screen opened empty, which also selects the
     * empty-list message in loadControls.
     */
    String mParamKey;//已搜索
    boolean mIsGameStyle;//游戏中心,还是视频筒
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParamKey=getIntent().getStringExtra("SearchKey");
        mIsGameStyle=getIntent().getBooleanExtra("GameCenter", false);
        new BaseFrameHead(this, R.layout.library_search, BaseFrameUser.BAR_VISIBLE_BACK, mIsGameStyle ? "游戏搜索" : "视频筒搜索");
        loadControls();
        //直接搜索
        if(mParamKey!=null){
            mEditText.setText(mParamKey);
            // The passed keyword is trimmed, while keywords typed into the box are sent as
            // entered.
            new LoadAsync(R.id.btn_search, mParamKey.trim()).execute();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            this.finish();
            break;
        case R.id.footview:
        // Footer clicks reach this listener through setOutterClickListener and run the same
        // search, with the footer as the source view.
        case R.id.btn_search:
            if(Helper.isNullEmpty(mEditText.getText().toString())){
                Toast.makeText(this,"请输入搜索关键字", Toast.LENGTH_SHORT).show();
            }
            else{
                new LoadAsync(v.getId(),mEditText.getText().toString()).execute();
            }
            break;
        case R.id.input_del:
            mEditText.setText(null);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // List positions count header views, so these are subtracted to index into the adapter.
        Library library = mAdapter.getItem(position - l.getHeaderViewsCount());
        LibraryHomeAct.startAct(library, mAdapter, this);
    }
    /**
     * load基础控件
     */
    private void loadControls() {
        int[] outclicks = { R.id.back, R.id.btn_search, R.id.input_del};
        for (int clickid : outclicks) {
            findViewById(clickid).setOnClickListener(this);
        }
        mEditText = (AutoCompleteTextView) findViewById(R.id.edit_key);
        //提示
        mEditText.setHint(mIsGameStyle ? R.string.lib_search_game_text_hint : R.string.lib_search_text_hint);
        mAutoCompletion = AutoCompletion.getInstance(1);
        mAutoCompletion.initKeyContainer(mEditText);
        // 存在监听
        mEditText.addTextChangedListener(new TextCountExistWatcher() {
            @Override
            public void onExistChanged(boolean exist) {
                // The clear button is visible only while the box has text.
                findViewById(R.id.input_del).setVisibility((exist ? View.VISIBLE : View.GONE));
                ((TextView) findViewById(R.id.btn_search)).setText("搜索");
            }
        });
        // 列表
        mAdapter = new LibrarySquareAdapter();
        mAdapter.setView(getListView());
        setListAdapter(mAdapter);
        ((PullRefreshListView) getListView()).setOutterClickListener(this);
        ((PullRefreshListView) getListView()).setRefreshViewShow(false);
        //空背景
        if(mParamKey==null){
            ((PullRefreshListView) getListView()).setEmptyStrNow("还没有搜索到的结果");
        }
        else{
            ((PullRefreshListView) getListView()).setEmptyStr("没有搜索到相应数据");
        }
    }
    //加载数据
    private class LoadAsync extends LoaderAsyncTask {
        String keyWord;
        public LoadAsync(int viewSrc,String key){
            super(LibrarySearchAct.this,viewSrc);
            keyWord=key;
            // The base task receives the adapter through mListAdapter, and the results go in
            // mListData.
            mListAdapter=mAdapter;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            LibraryService service = new LibraryService();
            mService = service;
            mListData = service.search(mIsGameStyle, keyWord, getPageRowIndex());
            // The keyword is saved even when the search returns nothing.
            mAutoCompletion.save(keyWord);//记住关键字
            // Footer loads never get the not-found message; only searches started from the button
            // or the intent do.
            if (mListData != null && mListData.size() == 0 && mViewClicked != R.id.footview) {
                mToastStr = "不好意思,没有找到相关数据";
            }
            // Null data counts as failure, while an empty list counts as success.
            return mListData != null ? true : false;
        }
    }
    
    
}
