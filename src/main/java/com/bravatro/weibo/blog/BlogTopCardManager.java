/*
 * Drives the flow for pinning a video with a top card. alertDlgToAsk asks for confirmation, then a
 * chain of AsyncClick tasks checks the video's pin status, queue and card count, buys a card if
 * the user agrees, and finally uses one. Each task runs the step chosen by the constant passed as
 * its click id. Its onPostExecute either shows a dialog or starts the next task, so steps run one
 * after another. The blog id and category id given to the constructor are shared by every step.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class BlogTopCardManager {
	public static final String CARD_ID_STR = "置顶卡";
	/**
	 * Step codes passed to LoaderAsyncTask as the clicked-view id and read back as mViewClicked to
	 * pick the request.
	 */
	public static final int TOP_CARD_INQUIRY = 1;
	public static final int TOP_CARD_QUERY_COUNT = 2;
	public static final int TOP_CARD_BUY_USE = 3;
	public static final int TOP_CARD_USE = 4;

	Activity mActivityBase;
	long blogId;
	String mCatId;

	public BlogTopCardManager(Activity activity, long blogId, String catId) {
		this.mActivityBase = activity;
		this.blogId = blogId;
		this.mCatId = catId;
	}

	private void alertNotice(String msg) {
		new AlertDlg2(mActivityBase, msg, true).setCancelOnly("确定").show();
	}

	/**
	 * Confirming starts the buy step, which on success goes straight on to using a card.
	 */
	private void alertIfNoCard() {

		new AlertDlg2(mActivityBase, "您暂无置顶卡, 是否购买并使用？", true).setOk("确定").setCancel("取消", false)
				.setClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new AsyncClick(mActivityBase, TOP_CARD_BUY_USE).execute();
					}
				}).show();

	}

	/**
	 * count is shown as the number of videos ahead; agreeing rechecks the card count rather than
	 * the pin status.
	 */
	private void alertForQueue(int count) {
		new AlertDlg2(mActivityBase, "您前面还有" + count + "个视频，是否同意排队？", true).setOk("是").setCancel("否", false)
				.setClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new AsyncClick(mActivityBase, TOP_CARD_QUERY_COUNT).execute();
					}
				}).show();
	}

	/**
	 * Entry point for callers; confirming starts the status inquiry.
	 */
	public void alertDlgToAsk() {

		new AlertDlg2(mActivityBase, "确定使用“置顶卡”将此视频置顶？", true).setClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new AsyncClick(mActivityBase, TOP_CARD_INQUIRY).execute();
			}
		}).show();

	}

	private class AsyncClick extends LoaderAsyncTask {
		/**
		 * Stays 0 when no problem is found, which onPostExecute treats as leave to use a card.
		 */
		int queryErr; // -1：无卡 -2：排队中 -3：已置顶 -4：已存在排队的视频

		public AsyncClick(Context context, int viewClicked) {
			super(context, viewClicked);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = false;
			VMallService topCardService = new VMallService();
			mService = topCardService;
			switch (this.mViewClicked) {
				case TOP_CARD_INQUIRY: // 查询
					// Status is checked first; the card count is fetched only when the video is
					// neither queued (top 1) nor pinned (top 2) and the queue value is 0 or less.
					if (ok = topCardService.queryTopStatus(blogId, mCatId)) {
						int top = Helper.parseInteger(Helper.getXmlContent(topCardService.getXml(), "top"));
						if (top == 1) {
							queryErr = -2;
						} else if (top == 2) {
							queryErr = -3;
						} else {
							if (Helper.parseInteger(Helper.getXmlContent(topCardService.getXml(), "queue")) > 0) {
								queryErr = -4;
							} else {
								// ok is overwritten here, so a failed card query fails the whole
								// step even though the status query succeeded.
								if (ok = topCardService.queryCardOfMine(CARD_ID_STR)) { // 都不是，看是否有卡可用
									if (Helper.parseInteger(Helper.getXmlContent(topCardService.getXml(), "count")) == 0) {
										queryErr = -1;
									}
								}
							}
						}
					}
					break;
				case TOP_CARD_QUERY_COUNT: // 查询是否有置顶卡可用
					if (ok = topCardService.queryCardOfMine(CARD_ID_STR)) {
						if (Helper.parseInteger(Helper.getXmlContent(topCardService.getXml(), "count")) == 0) {
							queryErr = -1;
						}
					}
					break;
				case TOP_CARD_BUY_USE: // 购买并使用
					ok = topCardService.buyItem("card:" + CARD_ID_STR);
					break;
				case TOP_CARD_USE: // 使用一张置顶卡
					ok = topCardService.useTopCard(blogId, mCatId);
					break;
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Holds the reply to this task's last request; for the queued and waiting cases of
				// the inquiry that is the status reply, so delay and queue are read from it.
				String xml = mService.getXml();
				if (mViewClicked == TOP_CARD_INQUIRY) { // 询问置顶状态
					if (queryErr == -1) { // 没有置顶卡
						alertIfNoCard();
					} else if (queryErr == -2) { // 排队中
						int delay = Helper.parseInteger(Helper.getXmlContent(xml, "delay"));
						alertNotice("您的视频正在排队中, 等待时间预计" + Helper.getTimeSpan(delay));
					} else if (queryErr == -3) { // 已置顶
						alertNotice("您的视频已经置顶。");
					} else if (queryErr == -4) { // 告知前面还有N个在排队
						// Example: a queue value of 2 is shown as 3 videos ahead.
						alertForQueue(Helper.parseInteger(Helper.getXmlContent(xml, "queue")) + 1);
					} else { // 使用一张置顶卡
						new AsyncClick(mActivityBase, TOP_CARD_USE).execute();
					}
				} else if (mViewClicked == TOP_CARD_QUERY_COUNT) {
					if (queryErr == -1) { // 【再次】告知无卡
						alertIfNoCard();
					} else { // 使用一张置顶卡
						new AsyncClick(mActivityBase, TOP_CARD_USE).execute();
					}
				} else if (mViewClicked == TOP_CARD_BUY_USE) { // 使用一张置顶卡
					new AsyncClick(mActivityBase, TOP_CARD_USE).execute();
				} else if (mViewClicked == TOP_CARD_USE) { // 使用结果
					StringBuilder txt = new StringBuilder();
					int delay = Helper.parseInteger(Helper.getXmlContent(xml, "delay"));
					// A delay of 0 means the card took effect at once; any other value is a wait,
					// formatted by Helper.getTimeSpan.
					if (delay == 0) {
						txt.append("消耗1张“置顶卡”，置顶成功。时效3小时。");
						new AlertDlg2(mActivityBase, txt.toString(), true).setOk("查看频道").setCancel("知道了", false)
								.setClickListener(new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// The category name is looked up in the cache under
										// "CAT_ID_" plus the category id.
										Intent intent = IntentFactory.getCategoryVideosIntent(mActivityBase, mCatId, (String) CacheService.get("CAT_ID_" + mCatId, false));
										mActivityBase.startActivity(intent);
									}
								}).show();
					} else {
						txt.append("您的视频正在排队中, 等待时间预计 ").append(Helper.getTimeSpan(delay));
						alertNotice(txt.toString());
					}
				}
			} else {
				// Error 40300 gets its own toast text, and result becomes true before the base
				// class handles it.
				if (mService.isErr("40300")) {
					mToastStr = "V豆不足, 做任务赚V豆。";
					result = true;
				}
			}
			super.onPostExecute(result);
		}
	}
}
