/*
 * Lists notices in a pull-to-refresh list and turns each one into a type-specific menu of actions.
 * The toolbar's refresh button opens a menu to reload or clear the list. A tap or long press on a
 * row goes through showItemOption, which either runs an ad's detail action at once or shows a
 * dialog of actions. doItemClick then opens another screen or hands the action and row position to
 * LoadAsyncClick along with the shared adapter. LoadAsync fetches pages from UserService and,
 * after a successful refresh, zeroes the cached MsgGroup count and cancels NOTICE_SECRE.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.library.LibVideoManageAct;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class NoticesAct extends ListActivity implements OnClickListener {
	AdapterNotice adapterNotice;
	MsgGroup msgGroupSrc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "公告通知");
		// Registering the activity as the list's context menu listener is what makes a long press
		// reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
		
		// The adapter must exist before loadControls, which binds it to the list.
		adapterNotice = new AdapterNotice(this);
		loadControls();
		msgGroupSrc = (MsgGroup)CacheService.get(MsgGroup.class.getSimpleName(), true);
		// A cached group with a positive count makes the first load use R.id.refresh as its
		// source. Otherwise source 0 is used.
		boolean freshen = (msgGroupSrc != null && msgGroupSrc.count>0);
		new LoadAsync(freshen ? R.id.refresh : 0).execute();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.back:
			finish();
			break;
		// Here the refresh button does not reload directly. It opens the reload/clear menu
		// anchored on the button.
		case R.id.refresh:
			alertTopMenu(view);			
			break;
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(view.getId()).execute();
			break;
		}
	}
	
	private void alertTopMenu(final View v) {
		String[] items = new String[] {"刷新", "清空"};
		final AlertDlg2 dlg = new AlertDlg2(this, items, v, false);
		dlg.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				// Choice 0 reloads with the button's own id, so it acts like a toolbar refresh.
				// Choice 1 clears the list.
				if(which==0) {
					new LoadAsync(v.getId()).execute();
				}
				else if(which==1) {
					clearAllNotices();
				}
			}
		}).show();
	}
	
	private void clearAllNotices() {
		// Clearing only asks for confirmation when the list has items. The confirmed task runs
		// the delete-all action with position 0.
		if(adapterNotice.getCount()>0) {
			new AlertDlg2(this, "确定清空小秘书消息？", false).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					new LoadAsyncClick(NoticesAct.this, 0, LoadAsyncClick.CLICK_SRC_NOTICE_DEL_ALL, adapterNotice).execute();
				}
			}).show();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu position counts header rows, so the header count is subtracted to get the
		// adapter index. A long press passes true so an ad row shows its menu instead of opening
		// directly.
		showItemOption(true, info.position-getListView().getHeaderViewsCount(), info.targetView);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap passes false, which makes an ad notice skip the menu and open at once.
		showItemOption(false, position - l.getHeaderViewsCount(), v);
	}
	
	private void showItemOption(boolean longClicked, final int position, View foscusView) {
		String[] titles; int[] ids;		
		// getItem runs before the type switch, so position must already exclude header rows.
		final Notice notice = adapterNotice.getItem(position);
		// -1 means no direct action. Only a tap on an ad notice sets one.
		int viewClick = -1;
		// Each notice type maps to menu titles and a parallel array of action ids, where titles[i]
		// goes with ids[i]. Every menu ends with delete. Unknown types get delete only.
		switch(notice.type) {
		case Notice.TYPE_VLOOK_AD:
			titles = new String[]{"查看活动详情", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_AD_DETAIL, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			if(!longClicked)
				viewClick = LoadAsyncClick.CLICK_SRC_AD_DETAIL;//直接点击，弹出活动详情
			break;
		case Notice.TYPE_VIDEO_COLLECTED:
			titles = new String[]{"查看视频", "TA的主页", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_COLLECT_VIDEO, LoadAsyncClick.CLICK_SRC_HOME_PAGE, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_FRIEND_ACCEPT:
			titles = new String[]{"TA的主页", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_HOME_PAGE, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_LIBRARY_VIDEO_PENGDING:
			titles = new String[]{"查看", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEO_PENGDING, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_LIB_OFF_LINE:
			titles = new String[]{"查看视频筐", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEOS, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_LIB_VIDEO_GENE:
		case Notice.TYPE_LIB_VIDEO_TOP:
		case Notice.TYPE_LIB_COMMIT_ACCEPT:
		case Notice.TYPE_LIB_COMMIT_MY_VIDEO:
		case Notice.TYPE_LIB_VIDEO_OTHER:
			titles = new String[]{"查看视频筐", "查看视频", "TA的主页", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEOS, LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEO, LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEO_HOME, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_LIB_MANAGER_ADDED:
			titles = new String[]{"查看视频筐", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEOS, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_MALL_BADGE_RECEIVE:
			titles = new String[]{"查看勋章", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_BADGE_VIEW, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_MALL_VIDEO_TOP_ABSENT:
			titles = new String[]{"使用置顶卡", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_VIDEO_TOP_BY_CARD, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
		case Notice.TYPE_VIDEO_SHARE_TO_WX:
			titles = new String[]{"分享给微信好友", "分享到微信朋友圈", "删除"};
			ids = new int[]{LoadAsyncClick.CLICK_SRC_SHARE_WX, LoadAsyncClick.CLICK_SRC_SHARE_WX_FRIEND, LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
			break;
			default:
				titles = new String[]{"删除"};
				ids = new int[]{LoadAsyncClick.CLICK_SRC_NOTICE_DEL};
		}
		
		// A direct action bypasses the dialog. Otherwise the dialog's chosen value becomes
		// viewSrc, which doItemClick compares against action ids rather than menu indexes.
		if(viewClick != -1) {
			doItemClick(position, viewClick, notice);
		}
		else if(titles != null) {
			final AlertDlg2 dlg = new AlertDlg2(this, titles, ids, foscusView, false);
			dlg.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int which) {
					doItemClick(position, which, notice);
				}
			}).show();
		}
	}
	
	/**
	 * The ad, pending, library, badge and top-card actions open a screen here. Every other id,
	 * including delete, goes to LoadAsyncClick with the row position.
	 */
	private void doItemClick(int pos, int viewSrc, Notice notice) {
		switch(viewSrc) {
		case LoadAsyncClick.CLICK_SRC_AD_DETAIL:
			Intent intent = new Intent(this, WebviewAct.class)
			.putExtra("Url", notice.url);
			intent.putExtra("Topic", notice.topic).putExtra("TopicID", notice.requestID);
			startActivity(intent);
			break;
		case LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEO_PENGDING:
			startActivity(new Intent(this, LibVideoManageAct.class)
				.putExtra("LibraryID", notice.requestID));
			break;
		case LoadAsyncClick.CLICK_SRC_LIBRARY_VIDEOS:
			// requestID is parsed as an integer here and as a long for the top-card action.
			LibraryHomeAct.startAct(Helper.parseInteger(notice.requestID), null, this);
			break;
		case LoadAsyncClick.CLICK_SRC_BADGE_VIEW:
			Intent intent1 = IntentFactory.getBadgeIntent(this, 0);
			intent1.putExtra("FocusBadgeId", notice.requestID);
			startActivity(intent1);
			break;
		case LoadAsyncClick.CLICK_SRC_VIDEO_TOP_BY_CARD:
			Intent intObject = IntentFactory.getVideoDetail(this, Helper.parseLong(notice.requestID), null);
			// The category data is used only when params has at least two entries. params[0] goes
			// into the intent, and params[1] is cached under "CAT_ID_" plus params[0]; params
			// {"7","a"} stores "a" under CAT_ID_7.
			if(notice.params!=null && notice.params.length>1) {
				intObject.putExtra("TopCatId", notice.params[0]);
				CacheService.set("CAT_ID_"+notice.params[0], notice.params[1]);
			}
			startActivity(intObject);
			break;
		default:
			// pos here is the adapter index with header rows already removed.
			new LoadAsyncClick(NoticesAct.this, pos, viewSrc, adapterNotice).execute();
		}
	}
	
	private void loadControls() {
		((ImageView)findViewById(R.id.refresh)).setImageResource(R.drawable.navigator_more);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无公告通知");
		adapterNotice.setView(getListView());
		setListAdapter(adapterNotice);
	}
	
	//异步读取通知
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(NoticesAct.this, viewSrc);
			mListAdapter = adapterNotice;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			mListData = ((UserService)mService).loadNotices2(getPageRowIndex(), isClickRefresh());
			// Only a refresh without a service error clears the cached MsgGroup count and cancels
			// NOTICE_SECRE. Page loads leave both unchanged.
			if(isClickRefresh() && !mService.isErr()) {
				if(msgGroupSrc!=null) {
					NoticesAct.this.msgGroupSrc.count = 0;
				}
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_SECRE);
			}
			return true;
		}
	}
}
