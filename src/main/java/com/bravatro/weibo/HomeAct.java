/*
 * Shows the main post timeline for one of four groups, chosen from a popup opened by tapping the
 * title. On the initial load, LoadAsync reads cached posts from the local database and goes to the
 * network only when none are cached; footer loads pass the last item's vId for paging.
 * mTabIndexOwner picks both the title text and the owner value sent to the database and service.
 * An intent whose type is "9", at creation or through onNewIntent, starts a refresh in place of
 * the initial load.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class HomeAct extends BaseListBlogActivity implements View.OnClickListener{
    
    TextView mTitleView;
    ImageView mGroupArrow;
    //各分组对应的查询数据范围
    int mTabIndexOwner = 0;
    /**
     * Parallel to GroupTitls and indexed by mTabIndexOwner; for example, index 2 sends owner 3 for
     * the third title.
     */
    int[] owners = {1, 2, 3, 4};
    BaseFrameUser mBaseFrame;
    boolean mNickPrivateCheck;
    String[] GroupTitls = {"全部视频","好友视频","关注视频","我的视频"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        mBaseFrame = new BaseFrameUser(this,R.layout.list_blog, R.id.bar_main_index);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_RELIST|BaseFrameUser.BAR_VISIBLE_BACK, SkinDef.APP_NAME_CN);
		super.onCreate(savedInstanceState);
 		mNickPrivateCheck = mBaseFrame.isNickPrivateCheck();
 		loadControls();
        // When checkNewBlog has already started a refresh, the initial load is skipped so two
        // loads don't run at once.
        if (!checkNewBlog(getIntent())) //有可能由新的微博通知过来
        	new LoadAsync(this,0).execute();
        checkHelpView();
	}
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reloads only when it carries the notification type; otherwise the current
		// list stays.
		checkNewBlog(intent);
	}
	@Override
	protected void onResume() {
		LoaderService.getService().setHandler(mImgHandler);
		mBaseFrame.resume();
		// Tab 0 shows the logged-in user's nickname instead of its group title.
		mTitleView.setText(mTabIndexOwner == 0 ? CacheService.getLoginUser().nickName : GroupTitls[mTabIndexOwner]);
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The arrow, rotated when the popup opened, is reset whatever the popup returns.
		mGroupArrow.setImageResource(R.drawable.group_arrow);
		if(resultCode == Activity.RESULT_OK)
		{
			// The popup returns a title string, which is matched back to its index; choosing the
			// current tab again does not reload.
			String choice = data.getStringExtra("Choice");
			for(int i = 0;i < GroupTitls.length;i++)
			{
				if(GroupTitls[i].equals(choice))//找到就退出循环
				{
					//判断是否重复点击
					if(i == mTabIndexOwner) break;
					mTabIndexOwner = i;
					new LoadAsync(this,0).execute();
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
		case R.id.back:
			startActivity(new Intent(this,SearchAct.class));
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(this,id).execute();
			break;
		case R.id.layout_title:
			if (AppHelper.checkGuestPermission(this))
			{
				AppHelper.RoateImage(R.drawable.group_arrow, 180.0f, mGroupArrow);
				// Opens the group popup with request code 100 and the titles joined by ";"; the
				// result comes back in onActivityResult.
				PopMenuAct.pop(this, 100, TextUtils.join(";", GroupTitls));
			}
			break;
		}
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always handled by the frame and never reaches the superclass.
			mBaseFrame.onKeyBack();
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	private boolean checkNewBlog(Intent intent)
	{
		boolean bReload = false;
		String noticeType = intent!=null?intent.getType():null;
		if (noticeType !=null && noticeType.equals("9"))
		{
			new LoadAsync(this,R.id.refresh).execute();
			bReload = true;			
		}
		return bReload;
	}
	private void checkHelpView()
	{
		// The help popup shows only while this key is absent; the key is written right after, so
		// it appears once.
		if (!Prefers.getPrefers().exist("5003")) //没打开过
		{
			Intent intent = new Intent(this, PopHelpAct.class);
			PopHelpAct.pop(intent, this);
			Prefers.getPrefers().setValue("5003", 1);
		}
	}
	public void dbclickRefresh() {
		// Scrolls to position 1, then runs the same refresh path as tapping the refresh button.
		this.getListView().setSelection(1);
		this.onClick(this.findViewById(R.id.refresh));
	}
	private void loadControls()
	{
		((PullRefreshListView)this.getListView()).setOutterClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.layout_title).setOnClickListener(this);
		mGroupArrow = (ImageView)findViewById(R.id.group_arrow);mGroupArrow.setVisibility(View.VISIBLE);
		mTitleView = (TextView)findViewById(R.id.title); 
		ImageView btn = (ImageView)findViewById(R.id.back);
		btn.setImageResource(R.drawable.search_selector);
		btn.setOnClickListener(this);
	}
	private class LoadAsync extends LoaderAsyncTask
	{
		/**
		 * Stays -1 except on a footer load with data, where it takes the vId of the last loaded
		 * item.
		 */
		long max_id = -1;
		public LoadAsync(Context context,int viewSrc) {
			super(context,viewSrc);
			mListAdapter = mAdapter;
			if (viewSrc == R.id.footview && mAdapter.getDataSize()>0)
				max_id = mAdapter.getItem(mAdapter.getDataSize() - 1).vId;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// A clicked view id of 0 marks the initial load; only then is the local database read.
			if (mViewClicked == 0) //初始化时先从数据库加载数据
			{
				mListData = new VBlogDB().getBlogs(owners[mTabIndexOwner]);
			}
			// Falls back to the network when the database gave nothing, and always for refresh,
			// header and footer loads.
			if (mListData == null || mListData.size()==0) {
				VBlogService service = new VBlogService();
				mService = service;
				mListData = service.loadVBlog(owners[mTabIndexOwner]
					,getPageRowIndex(),isClickRefresh(),max_id);
			}
			// deviceActive is called on every load for as long as this key is absent.
			if(!Prefers.getPrefers().exist("52")) new UserService().deviceActive();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The nickname and phone privacy check runs only after the first completed load.
			if (mNickPrivateCheck ){
				mBaseFrame.checkNickTelPrivate();
				mNickPrivateCheck = false;
			}
		}
		
	}
	
}
