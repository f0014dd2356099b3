/*
 * Lists a user's comment entries in a pull-to-refresh list under a title bar with refresh and back
 * buttons. The user id and the title come from the "Uid" and "Title" intent extras. onCreate
 * builds the frame, installs CommentAdapter and starts the first LoadAsync, which pulls a page of
 * VBlog entries from VBlogService.loadUserBlogs in the background. The refresh button and the
 * list's header and footer views start further loads tagged with their view id. Tapping a row
 * opens BlogDetailAct for that entry's vId.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.ViewPatten.ViewHolderImgTitle;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class BlogCommentAct extends ListActivity implements View.OnClickListener{
	
	long uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// A missing extra leaves uid at 0, and that value is passed unchanged to every load.
		uid=intent.getLongExtra("Uid", 0);
		BaseFrameHead base=new BaseFrameHead(this, R.layout.list_view_pull, 
				BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK
				,intent.getStringExtra("Title"));

		loadControls();
		new LoadAsync(0).execute();
	}

	CommentAdapter mAdapter;
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView)getListView()).setOutterClickListener(this);

		mAdapter=new CommentAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			// Each source passes its own view id to the task, while the first load in onCreate
			// passes 0.
			new LoadAsync(v.getId()).execute();
			break;


		default:
			break;
		}
	}
	
	private class CommentAdapter extends ListBaseAdapter<VBlog> {
	
		LayoutInflater mInflater=LayoutInflater.from(MyEnvironment.context);
		LoaderService imgService=LoaderService.getService();
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderImgTitle viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolderImgTitle();
				convertView = mInflater.inflate(R.layout.mould_vprofile_des, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.vprofile);
				viewHolder.title = (TextView) convertView.findViewById(R.id.des);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderImgTitle) convertView.getTag();
			}
			
			VBlog entity=getItem(position);
			imgService.drawView(viewHolder.icon, "Square", entity);
			String nn=TextFormater.formatColorTxt(entity.nickName, R.color.nick_name);
			String title=entity.xmlAttach;
			// The row text is parsed as HTML: a fixed prefix, the nickname coloured by
			// TextFormater, a line break, then the xmlAttach text in quotes.
			viewHolder.title.setText(Html.fromHtml("评论了"+nn+"的视频:<br>\""+title+"\""));
			
			return convertView;
		}
	}

	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(int viewSrc) {
			super(BlogCommentAct.this, viewSrc);
			mListAdapter=mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service=new VBlogService();
			mService=service;
			// The page position comes from the task's getPageRowIndex, and the last argument is
			// always 1.
			mListData=service.loadUserBlogs(getPageRowIndex(), uid, 1);
			// Reports success whatever loadUserBlogs returns.
			return true;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// position counts header views, so they are subtracted before reading the adapter.
		VBlog entity=mAdapter.getItem(position-getListView().getHeaderViewsCount());
		startActivity(new Intent(this, BlogDetailAct.class).putExtra("BlogId", entity.vId));
	}

}
