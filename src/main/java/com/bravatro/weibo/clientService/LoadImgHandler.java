/*
 * Handler on the main thread for work that background code posts by message code: drawing loaded
 * images, updating unread badges, stepping the ad banner, closing a dialog, low-memory and upgrade
 * notices, and showing event prompts. One shared instance is created lazily and reached through
 * get(). Prompts that need a screen use the top activity from BaseFrameUser, and are skipped when
 * there is none.
 */
package com.bravatro.weibo.clientService;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.MainFragmentAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.model.VEvent;
import com.bravatro.weibo.widget.AlertDlg2;

/**
 * 主线程handler：图片加载完成后绘制，以及后台线程要做的界面事务。
 * 200 绘制已加载的图片；202 动态数变化；204 切换广告横幅图片；205 关闭ToastDlg；
 * 206 图片内存不足；207 升级提示；208 显示事件(VEvent)。
 */
public class LoadImgHandler extends Handler {
	static LoadImgHandler _handler;

	/** 首次调用须在主线程 */
	public static LoadImgHandler get() {
		if (_handler == null)
			_handler = new LoadImgHandler();
		return _handler;
	}

	public static boolean isExistHandler() {
		return _handler != null;
	}

	@Override
	public void handleMessage(Message msg) {
		Activity top = BaseFrameUser.instance.getTopActivity();
		switch (msg.what) {
		case Const.WHAT_IMAGE_LOAD_OK:
			// With a null view, the LoaderService draws the images that have already finished
			// loading.
			LoaderService.getService().drawView(null);
			break;
		case Const.MSG_WHAT_UNREAD_TOAST_SHOW:
			// The main screen's badges are preferred; the InfoAct badges are updated only when
			// there is no main screen and InfoAct is on top.
			MainFragmentAct main = BaseFrameUser.getBaseMainAct();
			if (main != null)
				main.unreadShow();
			else if (top instanceof InfoAct)
				((InfoAct) top).unreadShow(CheckService.getThis().getDynamicInfo());
			break;
		case Const.MSG_WHAT_AD_SWITCH:
			// Each switch reposts itself with the delay that showAdNext returns, so the banner
			// keeps rotating until that delay is 0 or below.
			int delay = AdJobber.getAdBanner().showAdNext();
			if (delay > 0)
				sendEmptyMessageDelayed(Const.MSG_WHAT_AD_SWITCH, delay);
			break;
		case 205:
			Dialog dlg = (Dialog) msg.obj;
			// The dialog may already be closed by the user, so cancel is called only while it is
			// showing.
			if (dlg.isShowing())
				dlg.cancel();
			break;
		case Const.MSG_WHAT_MEMORY_LOW:
			Toast.makeText(MyEnvironment.context, "内存不足，部分图片未能显示", Toast.LENGTH_SHORT).show();
			break;
		case Const.MSG_WHAT_UPGRADE_NOTICE:
			if (top != null)
				Upgrader.get().checkUpgradeNotice(top);
			break;
		case Const.MSG_WHAT_EVENT_TOAST:
			// A finishing activity cannot host a new dialog, so the event is dropped in that case.
			if (top != null && !top.isFinishing())
				showEvent(top, (VEvent) msg.obj);
			break;
		}
	}

	/** 逐条提示事件，有链接的点确定打开链接 */
	private void showEvent(final Activity act, final VEvent event) {
		// Shows the events one at a time: each dialog's button shows the next event in the chain,
		// and the chain ends when next is null. OK opens a link only when the event has one; any
		// button moves on.
		if (event == null)
			return;
		new AlertDlg2(act, event.content, true).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == R.id.ok && event.redirectUrl != null)
					WebviewAct.start(act, event.redirectUrl, null);
				showEvent(act, event.next);
			}
		}).show();
	}
}
