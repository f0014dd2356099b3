/*
 * List fragment that shows a feed of video blogs in one of three groups, picked from a popup menu
 * under the title. Each load runs a LoadAsync task. Tab TAB_LIKE_COMMENTED loads composite liked
 * and commented videos; the other tabs load blogs by the owner code that owners pairs with the tab
 * index. The task remembers the last blog's id when loading more from the footer. The title and
 * the back and refresh views are looked up in the hosting activity, not in the fragment's own
 * layout.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class HomeFrg extends ListFragment implements View.OnClickListener {

	static final int TAB_LIKE_COMMENTED = 1;//显示己留言或被点赞的 
	Activity hostActivity;
	TextView titleView;
	BlogListAdapterBig mAdapter;
	int mTabIndexOwner = 0;
	/**
	 * This array runs parallel to GroupTitls by index; entry 1 is never passed, because tab 1 goes
	 * through loadCompositeVideos.
	 */
	final int[] owners = { 1, 6, 4 };
	final String[] GroupTitls = { "原创", "喜欢和评论", "我的" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 使用自定义view
		return inflater.inflate(R.layout.list_view_pull, container, false);//不指定父类, 如果有就产生异常
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadControls();
		// If the dynamic check reports new blogs, the first load is tagged as a refresh click;
		// otherwise it passes 0.
		boolean haveNew = CheckService.getThis().mDynamicProcessor.getCurDynamicInfo().isExistBlog();
		LoadAsync loadTask = new LoadAsync(hostActivity, haveNew ? R.id.refresh : 0);
		loadTask.execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// This subtracts one header row, so position 1 maps to blog 0.
		VBlog blog = mAdapter.getItem(position - 1);// 去头
		AppHelper.detailBlog(blog, mAdapter, hostActivity);
	}

	
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.back://搜索
			startActivity(new Intent(hostActivity, SearchAct.class));
			break;
		case R.id.refresh://tab菜单
			alertTopMenu(v);
			break;
		case R.id.footview:
		case R.id.headview:// 点击loadmore重新加载列表
			LoadAsync loadTask = new LoadAsync(hostActivity, vId);
			loadTask.execute();
			break;
		}
		
	}
	public void refreshTitle(TextView title){
		title.setText(GroupTitls[mTabIndexOwner]);
	}
	public void dbclickRefresh() {
		// Selection 1 is the first blog after the header.
		this.getListView().setSelection(1);//滚动到顶部
		LoadAsync loadTask = new LoadAsync(hostActivity, R.id.refresh);
		loadTask.execute();
	}

	private void loadControls() {
		((PullRefreshListView) getListView()).setEmptyStr("暂无数据, 再刷新看看...");
		((PullRefreshListView) getListView()).setOutterClickListener(this);

		AppHelper.defalutListView(getListView());
		getListView().setSelector(R.color.bg);// 设置选中色

		mAdapter = new BlogListAdapterBig(hostActivity);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
		
		// The title view comes from the hosting activity, so it must already hold a view with id
		// R.id.title.
		titleView = (TextView) findViewById(R.id.title);
	}
	/*弹出分类菜单, 选中后重新加载列表*/
	private void alertTopMenu(View anchor) {
		AlertDlg2 adlg = new AlertDlg2(hostActivity, GroupTitls, anchor);
		adlg.setSelect(mTabIndexOwner);
		adlg.setClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The adapter's like/comment mode is switched before the reload, so the new rows
				// render in the matching style.
				mAdapter.setShowLikeCopose(which == TAB_LIKE_COMMENTED);
				mTabIndexOwner = which;
				refreshTitle(titleView);
				LoadAsync loadTask = new LoadAsync(hostActivity, 0);
				loadTask.execute();
			}
		});
		adlg.show();
	}
	/**
	 * Looks up ids in the activity's view tree, not in the fragment's inflated view.
	 */
	private View findViewById(int id){
		return hostActivity.findViewById(id);
	}
	
	
	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * -1 means no boundary; only a footer load-more sets a real id.
		 */
		long max_id = -1;

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapter;
			
			// For load-more, the id of the last loaded blog becomes the boundary for the next
			// page. An empty list keeps -1.
			if (viewSrc == R.id.footview && mAdapter.getDataSize() > 0) {
				VBlog vb = mAdapter.getItem(mAdapter.getDataSize() - 1);
				max_id = vb.vId;//获取最后一个ID
			}
		}

		protected Boolean doInBackground(Void... voids) {

			VBlogService vbs = new VBlogService();
			mService = vbs;
			// The liked/commented tab ignores max_id and pages only by row index.
			if (mTabIndexOwner == TAB_LIKE_COMMENTED) {// 自做赞评
				mListData = vbs.loadCompositeVideos(getPageRowIndex(), isClickRefresh());
			} else {
				mListData = vbs.loadVBlog(owners[mTabIndexOwner],
						getPageRowIndex(), isClickRefresh(), max_id);//上次顶部的最后边界点
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
		}
	}

}
