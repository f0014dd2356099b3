/*
 * Shows a list of hot topics loaded through VBlogService and opens the topic's videos in
 * PublicVideosAct when a row is tapped. LoadAsync runs the fetch on creation and again from either
 * the refresh button or a pull on the list header. Each row is a plain TextView showing the topic
 * name between '#' signs.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Topic;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/* <br>
 * @see：热门话题 
 */
public class TopicAct extends ListActivity implements View.OnClickListener {
	TopicAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags are ORed together so both the refresh and back buttons show.
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "话题");
		loadControls();
		// Passes 0 instead of a clicked view's id for the first load.
		new LoadAsync(0).execute();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// A pull on the header and the refresh button both reload, passing the clicked view's id
		// to the task.
		case R.id.headview:
		case R.id.refresh:
			new LoadAsync(v.getId()).execute();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Removes the header rows before indexing into the adapter.
		int index = position - l.getHeaderViewsCount();
		Topic topic = mAdapter.getItem(index);

		// The topic id goes as a string in "Param"; the title wraps the name in '#' the same way
		// the rows do.
		Intent intent = new Intent(this, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_TOPIC);
		intent.putExtra("Param", topic.id + "").putExtra("Title", "#" + topic.name + "#");
		startActivity(intent);

	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);

		PullRefreshListView prlv = (PullRefreshListView) getListView();
		prlv.setOutterClickListener(this);

		mAdapter = new TopicAdapter();
		mAdapter.setView(getListView());
		// Topics come in a single load; the "more" option is turned off.
		mAdapter.setShouldMore(false);
		setListAdapter(mAdapter);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(TopicAct.this, viewSrc);
			// Hands the adapter to the base task so the topics can be shown in it.
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService s = new VBlogService();
			mService = s;
			// Passes the base task's refresh flag to the topic loader.
			mListData = s.loadSquareTopics(mDoFreshen);
			return true;
		}
	}

	private class TopicAdapter extends ListBaseAdapter<Topic> {
		/**
		 * 14dp converted to pixels once per adapter.
		 */
		int padding = AppHelper.dip2px(14);
		int txtColor = MyEnvironment.getColor(R.color.base);

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			TextView txtView;
			View v;
			// Padding and colour are set only on creation; recycled TextViews keep them, so only
			// the text is reset. There is no right padding.
			if (convertView == null) {
				v = txtView = new TextView(TopicAct.this);
				txtView.setPadding(padding, padding, 0, padding);
				txtView.setTextColor(txtColor);
			} else {
				v = convertView;
				txtView = (TextView) convertView;
			}
			Topic topic = getItem(position);
			txtView.setText("#" + topic.name + "#");
			return v;
		}
	}

}
