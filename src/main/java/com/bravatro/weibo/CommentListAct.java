/*
 * Shows the comments of one post, named by the intent extras, in a pull-to-refresh list. Comments
 * are loaded page by page in the background by LoadAsync. Tapping a row opens a context menu to
 * reply, open the author's page, send a private message or delete, and deleting runs through
 * RunAsync. The single mAdapter is shared by the activity, both tasks and the comment screen: it
 * is stored in CacheService under "CommentAdapter" before BlogCommentAct starts. loadControls must
 * run before any task is built, because the task constructors read mAdapter.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;
import com.bravatro.weibo.widget.ViewHolder;

public class CommentListAct extends ListActivity implements View.OnClickListener{
	/**
	 * Created in loadControls; both task constructors capture it, so it must exist before the
	 * first task starts.
	 */
	MyAdapter mAdapter;
	LoaderService loaderService = LoaderService.getService();
	/**
	 * Missing extras give mBlogId 0 and mBlogUID -2; mBlogUID is compared with the cached user id
	 * to decide whether the viewer may delete any comment.
	 */
	long mBlogId,mBlogUID;
	/**
	 * List position to scroll to after the first load; it is reset to 0 once used, so later
	 * reloads keep the user's position.
	 */
	int mHasShow;
	/**
	 * These ids are passed to menu.add and matched again in onContextItemSelected, so each must
	 * stay distinct.
	 */
	final int MENU_ITEM_REPLAY = 0;
	final int MENU_ITEM_ACCOUNT_INFO = 1;
	final int MENU_ITEM_COMMENT_DEL = 2;
	final int MENU_ITEM_LETTER_SB = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT, "");
		// Registers this activity to build context menus for list rows, which lets onListItemClick
		// open the same menu with a plain tap.
		getListView().setOnCreateContextMenuListener(this);
		Intent intent = getIntent();
		mBlogId = intent.getLongExtra("VBlogId", 0);
		mBlogUID = intent.getLongExtra("VBlogUID",-2);
		mHasShow = intent.getIntExtra("HasShow", 0);
		// Runs before the first LoadAsync because that constructor hands mAdapter to the task.
		loadControls();
		new LoadAsync(R.id.refresh).execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// All three ids share one loader; the clicked id goes to the task so a footer click can be
		// told apart and get its own empty-result toast.
		case R.id.refresh:
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// Users with no token only see a toast and never reach the comment screen.
			if (CacheService.getToken() == null)
			{
				Toast.makeText(this, "登录后马上可以评论", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this,BlogCommentAct.class)
			.putExtra("VBlogId", mBlogId).putExtra("VBlogUid", mBlogUID);
			// The adapter is placed in the shared cache under "CommentAdapter" just before the
			// comment screen starts, so it is there under that key.
			CacheService.set("CommentAdapter",mAdapter);
			startActivity(intent);
			break;
		case R.id.comment_reply:
			Comment comment = (Comment)v.getTag();
			AppHelper.commentReply(comment, this, mAdapter, mBlogUID);
			break;
		case R.id.profile:
			// The profile view's tag holds an Integer list position, unlike the reply icon, whose
			// tag holds the Comment itself.
			int pos = (Integer)v.getTag();
			Base account = mAdapter.getItem(pos);
			intent = new Intent(this,HomePageAct.class)
			.putExtra("UId", account.uid);
			startActivity(intent.putExtra("Nick", account.nickName));		
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int order = 0;
		menu.add(0, MENU_ITEM_REPLAY, order++, "回复评论");
		menu.add(0, MENU_ITEM_ACCOUNT_INFO, order++, "TA的主页");
		AdapterView.AdapterContextMenuInfo menuItem = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu positions count the list's header rows, so the header count is subtracted to get
		// the adapter index; with one header, position 3 maps to item 2.
		int selectItem = menuItem.position - getListView().getHeaderViewsCount();
		Comment comment = mAdapter.getItem(selectItem);
        // Private messages are offered only for other users' comments.
        if(CacheService.getUid() != comment.uid)
        	menu.add(0, MENU_ITEM_LETTER_SB, order++, "私信TA");
		// The else-if adds the delete item at most once, even when the viewer wrote both the post
		// and the comment.
		if(CacheService.getUid() == mBlogUID) //作者是本人，可以删除评论
			menu.add(0, MENU_ITEM_COMMENT_DEL, order++, "删除评论");
		else if(CacheService.getUid() == comment.uid)
			menu.add(0, MENU_ITEM_COMMENT_DEL, order++, "删除评论");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openContextMenu(v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem _item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) _item.getMenuInfo();
		int id = _item.getItemId();
		int pos = menuInfo.position - getListView().getHeaderViewsCount();
		if(MENU_ITEM_REPLAY == id)
		{
			Comment comment = mAdapter.getItem(pos);
			Intent intent = new Intent(this,BlogCommentAct.class).putExtra("VBlogId", mBlogId);
			// The reply is prefilled as a quote, "//@nick:text", and carries the replied comment's
			// id.
			intent.putExtra("Content","//@"
					+ comment.nickName + ":"+comment.txt).putExtra("RepliedComment", comment.commentId);
			CacheService.set("CommentAdapter", mAdapter);
			startActivity(intent);
		}
		else if(MENU_ITEM_ACCOUNT_INFO == id)
		{
			Base account = mAdapter.getItem(pos);
			Intent intent = new Intent(this,HomePageAct.class).putExtra("UId", account.uid);
			startActivity(intent);
		} 
		else if(MENU_ITEM_LETTER_SB == id){
			Comment comment = mAdapter.getItem(pos);
			AppHelper.letterSB(comment.uid, comment.nickName, this);
		}
		else if(MENU_ITEM_COMMENT_DEL == id){
			// The adapter position is fixed now; RunAsync reads the comment from it at
			// construction.
			new RunAsync(pos).execute();
		}
		return true;
	}
	/**
	 * The outer click listener routes the list's header and footer clicks into onClick as headview
	 * and footview.
	 */
	private void loadControls()
	{
		((PullRefreshListView)this.getListView()).setOutterClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		Button btn = (Button)findViewById(R.id.submit);
		btn.setText("发表评论");
		btn.setOnClickListener(this);
		mAdapter = new MyAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter); 
 	}
	/**
	 * 微博的详细评论
	 */
	private class LoadAsync extends LoaderAsyncTask
	{
		public LoadAsync(int viewSrc) {
			super(CommentListAct.this,viewSrc);
			// The base task receives the adapter so it can apply mListData to it after loading.
			mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// getPageRowIndex from the base task supplies the paging offset for this request.
			mListData = service.loadComments(mBlogId, false, getPageRowIndex());
			if (mListData == null || mListData.size() == 0)
				mToastStr = (mViewClicked == R.id.footview?"暂无更多数据":"暂无数据");
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is passed on as false.
			super.onPostExecute(result == null ? false : result);
			//跳转到对应位置
			if (mHasShow > 0)
			{
				getListView().setSelection(mHasShow);
				mHasShow = 0;
			}
		}
	}
	private class RunAsync extends LoaderAsyncTask
	{
		int _pos;
		Comment _comment;
		public RunAsync(int position) {
			super(CommentListAct.this);
			_pos = position;
			// The comment is captured here, so the id sent to the server is the one chosen, even
			// if the list changes before the background step runs.
			_comment = mAdapter.getItem(_pos);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			return service.commentDel(_comment.commentId);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result)
			{
				// The row is removed only when the server reports success, using the position
				// captured at construction.
				mAdapter.removeItem(_pos);
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	private class MyAdapter extends ListBaseAdapter<Comment>
	{
		/**
		 * Inflating from the theme context makes rows use the current skin.
		 */
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder.ViewHolderComment viewHolder;
			// A new holder is built and the reply listener attached only when a row view is first
			// created; recycled views reuse both through the tag.
			if(convertView == null)
			{
				viewHolder = new ViewHolder.ViewHolderComment();
				convertView = mInflater.inflate(R.layout.comment_style_item, null);
				viewHolder.nickName = (TextView)convertView.findViewById(R.id.nick_name);
				viewHolder.info = (TextView)convertView.findViewById(R.id.info);
				viewHolder.infoMain = (TextView)convertView.findViewById(R.id.info_main);
				viewHolder.comment_reply = (ImageView)convertView.findViewById(R.id.comment_reply);
				viewHolder.comment_reply.setOnClickListener(CommentListAct.this);
				convertView.setTag(viewHolder);
			}
			else{ viewHolder = (ViewHolder.ViewHolderComment)convertView.getTag();}
			Comment comment = getItem(position);
			TextFormater.formatOutput(viewHolder.infoMain, comment.txt, false);
			viewHolder.nickName.setText(comment.nickName);
			viewHolder.info.setText(Helper.getTimeDes(comment.timeAt));
			// The tag is reset on every bind so a recycled row's reply icon points at its current
			// comment, which onClick reads back.
			viewHolder.comment_reply.setTag(comment);
			return convertView;
		}
	}
}
