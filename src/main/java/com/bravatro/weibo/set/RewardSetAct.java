/*
 * Lets the user edit two reward texts, a notice and a document, loaded from the server.
 * LoadAwardAsync fetches a RewardTip and builds two click rows, each showing its text as the row
 * description; tapping a row opens WritePublishAct on that row's description TextView. On leaving,
 * checkExitSave reads the edited text from the remembered views and uploads both texts through
 * LoadAsync if either differs from what was loaded. If the fetch fails, the screen closes.
 */
package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.RewardTip;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 奖励相关设置
 */
public class RewardSetAct extends ListActivity implements View.OnClickListener {
	SetAdapter mAdapter;
	final int FLAG_CACHE_CLEAR = 1;
	Prefers prefers = Prefers.getPrefers();
	RewardTip mAward;

	TextView mNotice = null;
	TextView mDocument = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view,
				BaseFrameUser.BAR_VISIBLE_BACK, "赞赏设置");
		findViewById(R.id.back).setOnClickListener(this);

		new LoadAwardAsync(this).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			checkExitSave();
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		checkExitSave();
		super.onBackPressed();
	}

	private void checkExitSave() {
		// 数据尚未加载完成时无需保存
		if (mAward == null)
			return;
		// Starts from the loaded values, so a row that was never opened counts as unchanged.
		String notice = mAward.notice;
		String document = mAward.document;
		if (mNotice != null)
			notice = mNotice.getText().toString();
		if (mDocument != null)
			document = mDocument.getText().toString();
		if (!TextUtils.equals(notice, mAward.notice) || !TextUtils.equals(document, mAward.document)) {
			// Both texts are sent together, even when only one of them changed.
			new LoadAsync(this, notice, document).execute();
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		ParamObject paramObject = mAdapter.getItem(position);
		// Rows are matched by title, so these strings must stay identical to the titles used in
		// fillList.
		if (paramObject.title.equals("赞赏通知:")) {
			mNotice = (TextView) v.findViewById(R.id.des);
		} else if (paramObject.title.equals("赞赏文案:")) {
			mDocument = (TextView) v.findViewById(R.id.des);
		}
		// The row's description TextView is passed to WritePublishAct; checkExitSave later reads
		// that same view's text as the edited value.
		WritePublishAct.start(this, (TextView) v.findViewById(R.id.des),
				paramObject.title);
	}

	private void fillList() {
		mAdapter = new SetAdapter(this);
		List<ParamObject> list = new ArrayList<ParamObject>(10);
		ParamObject paramObject = new ParamObject("赞赏通知:",
				ParamObject.STYLE_CLICK, mAward.notice, null);
		paramObject.groupTitle = "赞赏";
		list.add(paramObject);

		paramObject = new ParamObject("赞赏文案:", ParamObject.STYLE_CLICK,
				mAward.document, null);
		list.add(paramObject);

		mAdapter.setListItems(list);
		this.setListAdapter(mAdapter);

	}

	private class LoadAsync extends LoaderAsyncTask {

		String notice;
		String document;

		public LoadAsync(Context context, String notice, String document) {
			super(context);
			this.notice = notice;
			this.document = document;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			VMallService service = new VMallService();
			mService = service;
			return service.awardTxtEdit(notice, document);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// super runs first. The result only chooses the toast, and the service's error text is
			// preferred over the fixed failure message.
			super.onPostExecute(result);
			if (result) {
				mToast.show("保存成功！", Toast.LENGTH_LONG);
			} else {
				String err = mService.getErrDes();
				mToast.show(err != null ? err : "保存失败！", Toast.LENGTH_LONG);
			}

		}

	}

	private class LoadAwardAsync extends LoaderAsyncTask {

		public LoadAwardAsync(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VMallService service = new VMallService();
			mService = service;
			mAward = service.loaAwardTip(CacheService.getUid(), true);
			if (mAward != null)
				return true;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null mAward, not the returned flag, decides whether the screen closes.
			if (mAward == null) {
				finish();
			} else {
				fillList();
			}
		}

	}
}
