/*
 * Lets the user pick friends from a list and hands the chosen user ids back to the calling screen
 * as a comma-separated string. Any ids passed in the "Uids" extra start out ticked. The set
 * mSetUid is shared by the click handler and the adapter: the handler adds or removes ids, and
 * getView reads the set so each row shows its tick. LoadAsyncFill fetches the friend list through
 * UserService when the screen is created and again on a pull of the list header. The submit button
 * returns the set along with its size.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.HashSet;
import java.util.Iterator;

/**
 * @see 特定人选
 */
public class SpecialUserSelAct extends ListActivity implements View.OnClickListener {
	AdapterUsergeneral mAdapterUsergeneral;
	/**
	 * Holds the selected ids. Row ticks are drawn from this set, so a selection survives row
	 * recycling. Duplicate ids collapse, so an incoming "5,7,5" yields two entries.
	 */
	HashSet<Long> mSetUid = new HashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "特定人选");

		String uids = getIntent().getStringExtra("Uids");
		if (uids != null) {
			String[] x = uids.split(",");
			// Order does not matter for a HashSet. An empty piece such as the middle of "5,,7"
			// makes parseLong throw, but trailing empty pieces are dropped by split.
			for (int i = x.length - 1; i > -1; i--) {
				mSetUid.add(Long.parseLong(x[i]));
			}
		}

		loadControls();
		// Passes 0 instead of a clicked view's id for the first load.
		new LoadAsyncFill(this, 0).execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.check: {
				ImageView checkBox = (ImageView) v;
				UserGeneral userGeneral = (UserGeneral) checkBox.getTag();
				// The tick image's own visibility is the selection state: it is flipped first and
				// then read to decide whether to add or remove the id.
				checkBox.setVisibility(checkBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				if (checkBox.getVisibility() == View.VISIBLE) {
					mSetUid.add(userGeneral.uid);
				} else {
					mSetUid.remove(userGeneral.uid);
				}
				break;
			}
			case R.id.profile: {
				UserGeneral usr = (UserGeneral) v.getTag();
				Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", usr.uid);
				startActivity(intent.putExtra("Nick", usr.nickName));
				break;
			}
			case R.id.back: {
				finish();
				break;
			}
			case R.id.submit: {
				// An empty selection shows a toast and keeps the screen open instead of returning
				// a result.
				if (mSetUid.size() == 0) {
					Toast.makeText(this, "当前选定的特定人选个数 0", Toast.LENGTH_SHORT).show();
					break;
				}
				Iterator<Long> it = mSetUid.iterator();
				StringBuilder sBuilder = new StringBuilder();
				while (it.hasNext()) {
					sBuilder.append(it.next()).append(",");
				}
				// Cuts the trailing comma. The size check above guarantees at least one id, e.g.
				// {3,8} builds "3,8," and becomes "3,8" (in HashSet iteration order, not list
				// order).
				sBuilder.setLength(sBuilder.length() - 1);

				setResult(RESULT_OK, new Intent()
						.putExtra("Uids", sBuilder.toString())
						.putExtra("UCount", mSetUid.size()));
				finish();
				break;
			}
			case R.id.headview: {
				// A pull on the list header reloads the friends, passing the header's id to the
				// task.
				new LoadAsyncFill(this, v.getId()).execute();
				break;
			}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 点击item的时候直接选中
		ImageView checkBox = (ImageView) v.findViewById(R.id.check);
		// Rows without a tick view are ignored; otherwise a row tap behaves exactly like tapping
		// its tick.
		if (checkBox != null)
			onClick(checkBox);
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		TextView txt = (TextView) findViewById(R.id.submit);
		txt.setOnClickListener(this);
		txt.setVisibility(View.VISIBLE);
		txt.setText("确定");

		((PullRefreshListView) getListView()).setOutterClickListener(this);

		mAdapterUsergeneral = new AdapterUsergeneral();
		mAdapterUsergeneral.setView(getListView());
		// Turns off the adapter's "more" option; onClick here handles no footer click.
		mAdapterUsergeneral.setShouldMore(false);
		setListAdapter(mAdapterUsergeneral);
	}

	private class AdapterUsergeneral extends ListBaseAdapter<UserGeneral> {
		/**
		 * Inflates from the theme context so rows pick up the current theme.
		 */
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			View v;
			ViewHolder viewHolder;
			// Views and the avatar listener are set up only when a row is first inflated; recycled
			// rows reuse the holder stored in the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				v = mInflater.inflate(R.layout.user_select_item, null);
				viewHolder.profile = (ImageView) v.findViewById(R.id.profile);
				viewHolder.profile.setOnClickListener(SpecialUserSelAct.this);
				viewHolder.nickname = (TextView) v.findViewById(R.id.nick_name);
				viewHolder.checkBox = (ImageView) v.findViewById(R.id.check);

				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			UserGeneral usr = getItem(position);
			// Tags are rebound on every call because a recycled row may now show a different user;
			// onClick reads the user back from these tags.
			viewHolder.profile.setTag(usr);
			LoaderService.getService().drawView(viewHolder.profile, usr);
			viewHolder.nickname.setText(usr.nickName);

			// The tick comes from mSetUid, not from the recycled view's old state.
			if (mSetUid.contains(usr.uid))
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			else
				viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.checkBox.setTag(usr);

			return v;
		}

	}

	private class LoadAsyncFill extends LoaderAsyncTask {
		public LoadAsyncFill(Context context, int viewId) {
			super(context, viewId);
			// Hands the adapter to the base task so the loaded list can be shown in it.
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService s = new UserService();
			mService = s;
			// Loads the friends of the cached current uid, passing whether this load came from a
			// refresh click.
			mListData = s.loadFriends(CacheService.getUid(), isClickRefresh());
			// An empty result only sets a toast message; the task still returns true.
			if (Helper.isNullList(mListData)) {
				mToastStr = "您还没有好友可选择,快去找好友吧!";
			}
			return true;
		}
	}

	private class ViewHolder {
		ImageView profile;
		TextView nickname;
		ImageView checkBox;
	}

}
