/*
 * Shows the letter conversation with one user and lets the user send text or start a video letter.
 * onCreate and onNewIntent both resolve the other user through readTarget and then run LoadAsync,
 * which fetches letters and, except when paging older ones, puts video letters still uploading at
 * the front of the list. SendAsync posts text and, on success, adds the sent letter locally. The
 * adapter's data is newest-first while getItem reverses it, so the newest letter shows at the
 * bottom and the list scrolls there after loads and sends.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.clientService.XmlCache;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 与一个用户的私信会话：文字私信和私频。
 * 对方由extra(Uid, Nick, Profile)或缓存"LetterGroup"给出。
 */
public class LetterAct extends BaseListActivity implements View.OnClickListener {
	/**
	 * The other user of the conversation, set by readTarget before anything reads these fields.
	 */
	long mUid;
	String mNick, mProfile;
	AdapterLetter mAdapter = new AdapterLetter();
	EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before BaseFrameHead is built, since mNick becomes the header title.
		readTarget(getIntent());
		CacheService.remove("LetterGroupAdapter");
		new BaseFrameHead(this, R.layout.letter, BaseFrameUser.BAR_VISIBLE_BACK, mNick);
		PullRefreshListView listView = (PullRefreshListView) getListView();
		listView.setOutterClickListener(this);
		mAdapter.setView(listView);
		mAdapter.setShouldMore(false);
		setListAdapter(mAdapter);
		listView.setLetterMode(true);
		mEditText = (EditText) findViewById(R.id.content);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.letter_camera).setOnClickListener(this);
		// Source 0 marks a normal load: uploading video letters are merged in and the list scrolls
		// to the end.
		new LoadAsync(0).execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A video letter just posted comes back here to be shown while it uploads.
		readTarget(intent);
		new LoadAsync(0).execute();
	}

	private void readTarget(Intent intent) {
		// A cached target, stored by doPostLetterVideo, wins over the intent extras.
		Base target = (Base) CacheService.get("LetterGroup", true);
		if (target != null) {
			mUid = target.uid;
			mNick = target.nickName;
			mProfile = target.profile;
		} else {
			// Without a Uid extra the id falls back to 0.
			mUid = intent.getLongExtra("Uid", 0);
			mNick = intent.getStringExtra("Nick");
			mProfile = intent.getStringExtra("Profile");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.send:
			String txt = mEditText.getText().toString().trim();
			// Blank or whitespace-only input sends nothing.
			if (txt.length() > 0)
				new SendAsync(txt).execute();
			break;
		case R.id.letter_camera:
			AppHelper.letterCamera(mUid, mNick, mProfile, this);
			break;
		// Passing footview as the source makes LoadAsync treat this as paging: uploading letters
		// are not merged and the position is not reset to the end.
		case R.id.headview:
			// Pulling the top loads older letters.
			new LoadAsync(R.id.footview).execute();
			break;
		case R.id.layout_frame:
			// The tag is the display position set in getView, so getItem maps it back through the
			// reversed order.
			Letter letter = mAdapter.getItem((Integer) v.getTag());
			// Only video letters open the player; tapping a text letter does nothing.
			if (letter.videoUrl != null)
				startActivity(new Intent(this, PlayerFullAct.class).putExtra("PlayUrl", letter.videoUrl));
			break;
		}
	}

	/**
	 * 把本地视频作为私频发给group的用户, 然后打开与其的会话。
	 */
	public static void doPostLetterVideo(Activity act, View refer, ModelVideo video, MsgGroup group) {
		// Disabling the trigger view blocks a second send while publishing starts; it is
		// re-enabled only on failure.
		if (refer != null)
			refer.setEnabled(false);
		video.name = "发给[" + group.nickName + "]的私频";
		video.des = "私频发送";
		// The video is published with letter visibility and the receiver's uid as the parameter.
		if (PublishObject.publish(-1, video, new PublishObject.Param(VBlog.VISIBILITY_LETTER, String.valueOf(group.uid)), act)) {
			Toast.makeText(act, "私频已经在发布中，请稍后查看！", Toast.LENGTH_LONG).show();
			CacheService.remove("LetterCamera");
			// Stores the receiver so the LetterAct started next picks it up in readTarget.
			CacheService.set("LetterGroup", group);
			// CLEAR_TOP with SINGLE_TOP reuses a LetterAct already in the task, which then gets
			// onNewIntent instead of onCreate.
			act.startActivity(new Intent(act, LetterAct.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			act.finish();
		} else {
			Toast.makeText(act, "私频发送失败", Toast.LENGTH_SHORT).show();
			if (refer != null)
				refer.setEnabled(true);
		}
	}

	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * viewSrc names the control that started the load; R.id.footview means an older page.
		 */
		public LoadAsync(int viewSrc) {
			super(LetterAct.this, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			List<Letter> letters = service.getLetters(mUid, getPageRowIndex(), isClickRefresh());
			// Video letters still uploading are shown as the newest ones.
			List<PublishObject> publishing = TransferService.getService().getPublishingMsgVideo(mUid);
			// Merging needs both lists and a non-paging load; otherwise the service list is used
			// as is.
			if (letters != null && publishing != null && mViewClicked != R.id.footview) {
				// Copied so the insertions do not change the list object the service returned.
				letters = new ArrayList<Letter>(letters);
				// Each item goes to index 0, so publishing [A, B] becomes [B, A, ...] and B shows
				// lowest on screen.
				for (PublishObject object : publishing)
					letters.add(0, object.getVideoLetter());
			}
			mListData = letters;
			// A null list from the service counts as a failed load.
			return letters != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Jumps to the last row, the newest letter, unless this load fetched older letters.
			if (mViewClicked != R.id.footview)
				getListView().setSelection(mAdapter.getCount());
		}
	}

	private class SendAsync extends LoaderAsyncTask {
		String mTxt;
		Letter mLetter;

		public SendAsync(String txt) {
			super(LetterAct.this);
			mTxt = txt;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// -1 means the send failed; any other value is the new letter's id.
			long id = service.sendLetter(mTxt, mUid, null);
			if (id == -1)
				return false;
			// Builds the sent letter locally from the signed-in user so it shows without a reload.
			mLetter = new Letter();
			mLetter.id = id;
			mLetter.txt = mTxt;
			mLetter.direction = Letter.DIRECTION_OUT;
			mLetter.timeAt = System.currentTimeMillis();
			mLetter.uid = CacheService.getUid();
			mLetter.nickName = CacheService.getNick();
			mLetter.profile = CacheService.getLoginUser().profile;
			// Expires the cache entries keyed by the prefix Letter_<uid>_ so the next load for
			// this user fetches fresh data.
			XmlCache.get().expireCache("Letter_" + mUid + "_");
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// mLetter is set only on success, so a failed send keeps the typed text.
			if (mLetter != null) {
				mEditText.setText("");
				AppHelper.hideSoftInput(mEditText.getWindowToken());
				// Index 0 is the newest in mData, which getItem shows last; the list then scrolls
				// to it.
				mAdapter.addItem(0, mLetter);
				mAdapter.notifyDataSetChanged();
				getListView().setSelection(mAdapter.getCount());
			}
			super.onPostExecute(result);
		}
	}

	private class AdapterLetter extends ListBaseAdapter<Letter> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LetterAct.this).inflate(R.layout.letter_item, null);
				// The click listener is attached once per inflated row; recycled rows keep it.
				convertView.findViewById(R.id.layout_frame).setOnClickListener(LetterAct.this);
			}
			Letter letter = getItem(position);
			boolean out = letter.direction == Letter.DIRECTION_OUT;
			ImageView left = (ImageView) convertView.findViewById(R.id.profile_left);
			ImageView right = (ImageView) convertView.findViewById(R.id.profile_right);
			// INVISIBLE rather than GONE keeps the hidden avatar's space in the row layout.
			left.setVisibility(out ? View.INVISIBLE : View.VISIBLE);
			right.setVisibility(out ? View.VISIBLE : View.INVISIBLE);
			LoaderService.getService().drawView(out ? right : left, letter);
			TextView info = (TextView) convertView.findViewById(R.id.info);
			// Video letters show upload progress while publishingAgent is set, else their length
			// in seconds; e.g. getPercent() of 455 shows 45%.
			if (letter.videoUrl != null)
				info.setText(letter.publishingAgent != null ? "[私频] 发送中 " + letter.publishingAgent.getPercent() / 10 + "%"
						: "[私频] " + letter.videoLen + "秒");
			else
				TextFormater.formatOutput(info, letter.txt, false);
			// Stores the position so onClick can find this letter.
			convertView.findViewById(R.id.layout_frame).setTag(position);
			((TextView) convertView.findViewById(R.id.time_at)).setText(Helper.getTimeDes(letter.timeAt));
			return convertView;
		}

		/**
		 * With 5 letters, position 0 reads mData[4], the oldest, and position 4 reads mData[0],
		 * the newest.
		 */
		@Override
		public Letter getItem(int position) {
			// mData holds the newest letter first; the list shows it last.
			return mData.get(mData.size() - position - 1);
		}
	}
}
