/*
 * Lists accounts that can be followed and follows the one the user taps. LoadAsync, a
 * LoaderAsyncTask, loads the accounts through UserService.loadBindableAccount with
 * TARGET_FOR_FOLLOW_ORG. It hands the shared mAdapter and the result to the base task through
 * mListAdapter and mListData. Loads start on creation, on the refresh, header or footer ids, and
 * on the first resume after the user was sent to the account center. Tapping an account that is
 * not bound shows a toast and opens the account center, while a bound one starts AsyncClick to
 * follow it.
 */
package com.bravatro.weibo.user;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 平台官方账号列表页
 */
public class AccountFollowAct extends ListActivity implements View.OnClickListener {

	SyncAccountAdapter mAdapter;
	/**
	 * Set when the user is sent to bind an account, so that returning reloads the list exactly
	 * once.
	 */
	boolean wantResumeRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new BaseFrameHead(this, R.layout.list_account_follow,
				BaseFrameUser.BAR_VISIBLE_BACK, "关注vlook官方微博");

		loadControls();
		// The first load reports R.id.refresh as its source view, the same id a manual refresh
		// passes.
		new LoadAsync(R.id.refresh).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wantResumeRefresh) {
			new LoadAsync(R.id.refresh).execute();
			// Cleared after starting the load so later resumes do not reload again.
			wantResumeRefresh = false;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		// The header and footer ids fall through to the refresh case, and each passes its own id
		// to LoadAsync as the source view.
		case R.id.headview:
			; // no break here
		case R.id.footview:
			; // no break here
		case R.id.refresh:
			new LoadAsync(v.getId()).execute();
			break;
		}

	}

	private void loadControls() {
		this.findViewById(R.id.back).setOnClickListener(this);
		((PullRefreshListView) this.getListView())
				.setOutterClickListener(this);
		// The adapter must exist before any LoadAsync is built, because the LoadAsync constructor
		// copies mAdapter.
		mAdapter = new SyncAccountAdapter();
		mAdapter.setView(this.getListView());
		this.setListAdapter(mAdapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header rows; with one header, a tap at position 1 maps to adapter
		// item 0.
		position -= getListView().getHeaderViewsCount();
		SyncAccount account = mAdapter.getItem(position);
		// A binded value of 0 means the account is not bound, so the following step is replaced by
		// a trip to the account center.
		if (account.binded == 0) {
			Toast.makeText(this, "需要绑定后才可关注", Toast.LENGTH_LONG).show();
			startActivity(IntentFactory.getAccountCenterIntent(this));
			wantResumeRefresh = true;
		} else {
			new AsyncClick(this, account.accoutId).execute();
		}
	}

	private class SyncAccountAdapter extends ListBaseAdapter<SyncAccount> {

		LayoutInflater inflater = LayoutInflater.from(AccountFollowAct.this);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sync_account_item, null);
				viewHolder.profile = (ImageView) convertView
						.findViewById(R.id.video_profile);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			SyncAccount account = getItem(position);
			// The logo is requested from SyncAccountService each time a row is bound.
			Drawable drawable = SyncAccountService.getService().getLogo(
					account);
			viewHolder.title.setText(account.accountName);
			viewHolder.profile.setImageDrawable(drawable);
			return convertView;
		}

		public class ViewHolder {
			public ImageView profile;
			public TextView title;
		}
	}

	private class AsyncClick extends LoaderAsyncTask {

		int accountId;

		public AsyncClick(Context context, int accountId) {
			super(context);
			this.accountId = accountId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// mService is assigned on the task before the call, and the returned Boolean decides
			// whether a success message is set.
			mService = new UserService();
			return ((UserService) mService).followVlookAccountOfficer(accountId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// mToastStr is set before super.onPostExecute so the base class sees it; on a false
			// result it is left unchanged.
			if (result)
				mToastStr = "关注成功";
			super.onPostExecute(result);
		}
	}

	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync(int viewSrc) {
			super(AccountFollowAct.this, viewSrc);
			mListAdapter = AccountFollowAct.this.mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			mListData = ((UserService) mService).loadBindableAccount(SyncAccount.TARGET_FOR_FOLLOW_ORG);
			// The load always reports true; the accounts themselves are passed back through
			// mListData.
			return true;
		}

	}

}
