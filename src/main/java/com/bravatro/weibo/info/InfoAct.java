package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.adapters.BlogListAdapterWeibo;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.library.LibraryVideoAct;
import com.bravatro.weibo.library.LibraryVideoPendingAct;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PullRefreshListView;
import com.bravatro.weibo.widget.ViewHolderInfoStyle;

/**
 * 信息页面，包括转发/评论/私信/通知
 * 未读信息提示
 * 提供私信进一步处理
 * */
public class InfoAct extends ListActivity implements View.OnClickListener{
	final static int TAB_INDEX_REHANDS=0,TAB_INDEX_COMMENTS=1,TAB_INDEX_LETTERS=2,TAB_INDEX_NOTICE=3;
	
	final int COUNT_BAR=4;
	final String[] NAMES_BAR={"转发","评论","私信","通知"};
	final int[] IDS_BAR={R.id.tab_rehands,R.id.tab_comments,R.id.tab_letters,R.id.tab_notify};
	/**
	 * Notice type per tab, used as an index into DynamicInfo.counts. It must stay parallel to
	 * IDS_BAR and NAMES_BAR, in TAB_INDEX order. For example, counts[NOTICE_LETTER] feeds the
	 * letters tab.
	 */
	final int[] NOTICE_TYPES_BAR={DynamicInfo.NOTICE_REHAND_ED,DynamicInfo.NOTICE_COMMENT,DynamicInfo.NOTICE_LETTER,DynamicInfo.NOTICE_SECRE};
	
	BaseFrameUser mBaseFrame;
	/**
	 * One slot per TAB_INDEX. A slot stays null until fillList first shows that tab.
	 */
	ListBaseAdapter<?>[] adapters=new ListBaseAdapter<?>[4];
	LayoutInflater mInflater;
	int mTabIndex=TAB_INDEX_LETTERS;
	int mOnResumeCount;
	LoadImgHandler mHandler=new LoadImgHandler();
	LoaderService loaderService=LoaderService.getService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int index=checkNamedTab(true);
		if (index!=-1)
			mTabIndex=index;
		mBaseFrame=new BaseFrameUser(this,R.layout.info,true,R.id.bar_main_info);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH,"动态");
		getListView().setOnCreateContextMenuListener(this);
		mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());

		loadControls();
		// A tab chosen from the intent or from unread counts forces a reload. Otherwise 0 loads
		// only when the adapter is empty.
		fillList(index==-1?0:R.id.refresh);
	}
	@Override
	protected void onResume() {
		// Set on every resume so image loads report to this activity's handler while it is in
		// front.
		loaderService.setHandler(mHandler);
		mBaseFrame.resume();
		super.onResume();
		// The first resume follows onCreate, which already picked the tab. Later resumes re-check
		// only unread counts and force a refresh of the matching tab.
		if (mOnResumeCount>0){
			int index=checkNamedTab(false);
			if (index!=-1)
				switchTab(index,true);
		}
		mOnResumeCount++;
	}

	@Override
	public void onClick(View v) {
		int iV=v.getId();
		for (int i=0;i<COUNT_BAR;i++){
			if (IDS_BAR[i]==iV){
				switchTab(i,false);
				return;
			}
		}
		
		// The profile view carries its adapter position as a tag, set in AdapterInfo.getView. No
		// header offset applies here.
		int pos=0;
		if (v.getTag()!=null)
			pos=(Integer) v.getTag();
		switch (iV) {
		case R.id.refresh:
			fillList(iV);
			break;
		case R.id.headview:	
		case R.id.footview:	//下拉端或上端
			// Head and foot clicks come from PullRefreshListView through setOutterClickListener
			// and load into the current tab's adapter.
			new LoadAsyncFill(this,iV,mTabIndex,adapters[mTabIndex]).execute();
			break;
		case R.id.profile://点账户
			Base account=(Base) adapters[mTabIndex].getItem(pos);
			Intent intent=new Intent(this,HomePageAct.class).putExtra("UId", account.uid);
			startActivity(intent.putExtra("Nick", account.nickName));
			break;
		default:
			break;
		}
	}
	public void dbclickRefresh(){
		fillList(R.id.refresh);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			// Back is delegated to the frame and always consumed.
			mBaseFrame.onKeyBack();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	public final static int MENU_ITEM_WRITE_LETTER=0,MENU_ITEM_USER_INFO=1,MENU_ITEM_SESSION=2,MENU_ITEM_SESSION_DEL=3;
	public final static int MENU_ITEM_COMMENT_REPLAY=5,MENU_ITEM_COMMENT_ACCOUNT=6,MENU_ITEM_COMMENT_VIDEO=7,MENU_ITEM_COMMENT_DEL=8,
		MENU_ITEM_COLLECT_VIDEO=9,MENU_ITEM_HOME_PAGE=10,MENU_ITEM_NOTICE_DEL=11,MENU_ITEM_AD_DETAIL=12,
		MENU_ITEM_FRIEND_ADD=13,MENU_ITEM_LETTER_SB=14,MENU_ITEM_LIBRARY_VIDEO_PENGDING=15,
		MENU_ITEM_LIBRARY_VIDEOS=16,MENU_ITEM_LIBRARY_VIDEO=17,MENU_ITEM_LIBRARY_VIDEO_HOME=18;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		switch (mTabIndex) {			
		case TAB_INDEX_LETTERS:
			menu.setHeaderTitle("私信管理");
			menu.add(0, MENU_ITEM_WRITE_LETTER, 0, "回复私信");
			menu.add(0, MENU_ITEM_USER_INFO, 1, "TA的主页");
			menu.add(0, MENU_ITEM_SESSION, 2, "查看会话");
			menu.add(0, MENU_ITEM_SESSION_DEL, 3, "删除与此人的所有私信");
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case -1:
			return true;
		default:
			break;
		}

		AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos=menuInfo.position;
		// Same header offset as a list click, so pos indexes the adapter rather than the ListView.
		if (getListView().getHeaderViewsCount()>0&&pos>0)
			pos--;
		switch (mTabIndex) {
		case TAB_INDEX_COMMENTS:
			break;
		case TAB_INDEX_LETTERS:
			MsgGroup letter=(MsgGroup) adapters[mTabIndex].getItem(pos);
			switch (item.getItemId()) {
			case MENU_ITEM_WRITE_LETTER:
			case MENU_ITEM_SESSION:
				if (AppHelper.checkGuestPermission(this)){
					Intent intent=new Intent(this,LetterAct.class);
					// The adapter and the letter are handed to LetterAct through CacheService
					// rather than intent extras. Both keys must be set before starting it.
					CacheService.set("LetterGroupAdapter", adapters[mTabIndex]);
					CacheService.set("LetterGroup", letter);
					startActivity(intent);
				}
				break;
			case MENU_ITEM_USER_INFO:
				Intent intent2=new Intent(this,HomePageAct.class).putExtra("UId", letter.uid);
				startActivity(intent2.putExtra("Nick", letter.nickName));
				break;
			case MENU_ITEM_SESSION_DEL:
				new LoadAsyncClick(this, pos,item.getItemId(), adapters[mTabIndex]).execute();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include the pull-refresh header. Subtracting one maps them to adapter
		// items. Position 0 is left unchanged.
		if (getListView().getHeaderViewsCount()>0&&position>0)
			position--;
		// A final copy is needed because the dialog listeners below capture the adjusted position.
		final int pos=position;
		switch (mTabIndex) {
		case TAB_INDEX_COMMENTS:
			// Each "which" value is a MENU_ITEM constant. Values other than reply, home page and
			// letter go to LoadAsyncClick.
			new AlertDlg2(this, new String[]{"回复评论","删除评论","TA的主页","私信TA","查看原视频"}, new int[]{MENU_ITEM_COMMENT_REPLAY,MENU_ITEM_COMMENT_DEL,MENU_ITEM_COMMENT_ACCOUNT,MENU_ITEM_LETTER_SB,MENU_ITEM_COMMENT_VIDEO}, v, false)
			.setClickListener(new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==MENU_ITEM_COMMENT_REPLAY){
						Comment comment2=(Comment) adapters[mTabIndex].getItem(pos);
						Intent intent=new Intent(InfoAct.this,BlogCommentAct.class)
							.putExtra("VBlogId", comment2.vid);
						intent.putExtra("Content", "//@"+comment2.nickName+":"+comment2.txt).putExtra("RepliedComment", comment2.commentId);
						CacheService.set("CommentAdapter", adapters[mTabIndex]);
						startActivity(intent);
					}else if (which==MENU_ITEM_COMMENT_ACCOUNT){
						Base account=(Base) adapters[mTabIndex].getItem(pos);
						Intent intent2=new Intent(InfoAct.this,HomePageAct.class).putExtra("UId", account.uid);
						startActivity(intent2.putExtra("Nick", account.nickName));
					}else if (which==MENU_ITEM_LETTER_SB){
						Comment comment2=(Comment) adapters[mTabIndex].getItem(pos);
						AppHelper.letterSB(comment2.uid, comment2.nickName, comment2.profile, InfoAct.this);
					}else{
						new LoadAsyncClick(InfoAct.this, pos,which, adapters[mTabIndex]).execute();
					}
				}
			})
			.show();
			break;
		case TAB_INDEX_REHANDS:
			AppHelper.detailBlog(((BlogListAdapterWeibo) adapters[mTabIndex]).getItem(position),adapters[mTabIndex], this);
			break;
		case TAB_INDEX_LETTERS:
			if (AppHelper.checkGuestPermission(InfoAct.this)){
				MsgGroup letter=(MsgGroup) adapters[mTabIndex].getItem(position);
				CacheService.set("LetterGroupAdapter", adapters[mTabIndex]);
				CacheService.set("LetterGroup", letter);
				startActivity(new Intent(this,LetterAct.class));
			}
			break;
		case TAB_INDEX_NOTICE:
			final Notice notice=(Notice) adapters[mTabIndex].getItem(position);
			AlertDlg2 dlg;
			// Maps a notice type to its actions. Every branch offers delete. The library-video
			// types share one menu, and unknown types get delete only.
			if (notice.type==Notice.TYPE_VIDEO_LIKED){
				dlg=new AlertDlg2(this, new String[]{"查看视频","回馈喜欢","删除"}, new int[]{MENU_ITEM_COLLECT_VIDEO,MENU_ITEM_HOME_PAGE,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_VIDEO_COLLECTED){
				dlg=new AlertDlg2(this, new String[]{"查看视频","查看TA的主页","删除"}, new int[]{MENU_ITEM_COLLECT_VIDEO,MENU_ITEM_HOME_PAGE,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_VLOOK_AD){//后台下达广告或活动
				dlg=new AlertDlg2(this, new String[]{"查看活动详情","删除"}, new int[]{MENU_ITEM_AD_DETAIL,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_FRIEND_ACCEPT){
				dlg=new AlertDlg2(this, new String[]{"查看TA的主页","删除"}, new int[]{MENU_ITEM_HOME_PAGE,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_FRIEND_REQUEST){
				dlg=new AlertDlg2(this, new String[]{"添加为好友","查看TA的主页","删除"}, new int[]{MENU_ITEM_FRIEND_ADD,MENU_ITEM_HOME_PAGE,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_LIBRARY_VIDEO_PENGDING){
				dlg=new AlertDlg2(this, new String[]{"查看","删除"}, new int[]{MENU_ITEM_LIBRARY_VIDEO_PENGDING,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type==Notice.TYPE_LIB_OFF_LINE){
				dlg=new AlertDlg2(this, new String[]{"查看视频筐","删除"}, new int[]{MENU_ITEM_LIBRARY_VIDEOS,MENU_ITEM_NOTICE_DEL}, v, false);
			}else if (notice.type>=Notice.TYPE_LIB_VIDEO_GENE&&notice.type<=Notice.TYPE_LIB_VIDEO_OTHER){
				dlg=new AlertDlg2(this, new String[]{"查看视频筐","查看视频","查看TA的主页","删除"}, new int[]{MENU_ITEM_LIBRARY_VIDEOS,MENU_ITEM_LIBRARY_VIDEO,MENU_ITEM_LIBRARY_VIDEO_HOME,MENU_ITEM_NOTICE_DEL}, v, false);
			}else{
				dlg=new AlertDlg2(this, new String[]{"删除"}, new int[]{MENU_ITEM_NOTICE_DEL}, v, false);
			}
			dlg.setClickListener(new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The pending and library-videos actions open library screens using requestID. All
					// other actions go through LoadAsyncClick with the header-adjusted position.
					if (which==MENU_ITEM_LIBRARY_VIDEO_PENGDING){
						startActivity(new Intent(InfoAct.this,LibraryVideoPendingAct.class).putExtra("LibraryID", notice.requestID));
					}else if (which==MENU_ITEM_LIBRARY_VIDEOS){
						startActivity(new Intent(InfoAct.this,LibraryVideoAct.class).putExtra("LibraryID", notice.requestID));
					}else{
						new LoadAsyncClick(InfoAct.this, pos,which,adapters[mTabIndex]).execute();
					}
				}
			}).show();
			break;
		default:
			break;
		}
	}
	
	public void unreadShow(DynamicInfo dynamic){
		//显示bar的未读提示
		int count=IDS_BAR.length;
		for (int i = 0; i < count; i++) {
			// For example, counts[1]=3 shows "评论(3)" with the count in gold. A zero count restores
			// the plain name.
			if (dynamic.counts[NOTICE_TYPES_BAR[i]]>0){
				((TextView)findViewById(IDS_BAR[i])).setText(Html.fromHtml(NAMES_BAR[i]+"<font color=#DAA520>("+dynamic.counts[NOTICE_TYPES_BAR[i]]+")</font>"));
			}else{
				((TextView)findViewById(IDS_BAR[i])).setText(NAMES_BAR[i]);
			}
		}
	}
	private void loadControls(){
		int i=0;
		for (;i<COUNT_BAR;i++){
			findViewById(IDS_BAR[i]).setOnClickListener(this);;
		}
		findViewById(IDS_BAR[mTabIndex]).setSelected(true);

		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView) getListView()).setOutterClickListener(this);
	}
	//return -1:不指定, other:tabIndex
	private int checkNamedTab(boolean oncreate){
		final int[] TABS={TAB_INDEX_LETTERS,TAB_INDEX_NOTICE,TAB_INDEX_COMMENTS,TAB_INDEX_REHANDS};
		// Pairs element by element with TABS. The order sets priority: when several types have
		// unread items, letters win over notices, then comments, then forwards.
		final int[] NOTICE_TYPE_CHECK={DynamicInfo.NOTICE_LETTER,DynamicInfo.NOTICE_SECRE,DynamicInfo.NOTICE_COMMENT,DynamicInfo.NOTICE_REHAND_ED};
		int index=-1;
		if (oncreate){//由启动意图的类型指定
			// The launching intent's MIME type carries a notice type as a decimal string. For
			// example, "20" opens the notice tab. Non-numeric or unmatched values fall back to the
			// unread counts.
			String indexS=getIntent().getType();
			if (indexS!=null&&Helper.isInteger(indexS)){
				int notice=Integer.parseInt(indexS);
				int i=0,j=TABS.length;
				for(;i<j;i++){
					if (NOTICE_TYPE_CHECK[i]==notice){
						index=TABS[i];
						break;
					}
				}
			}
		}
		if (index==-1){//根据未读标志
			DynamicInfo dynamic=CheckService.getThis().mDynamicProcessor.getCurDynamicInfo();
			if (dynamic!=null){
				int i=0,j=TABS.length;
				for(;i<j;i++){
					if (dynamic.counts[NOTICE_TYPE_CHECK[i]]>0){
						index=TABS[i];
						break;
					}
				}
			}
		}
		return index;
	}
	private void switchTab(int index,boolean force){	
		findViewById(IDS_BAR[index]).setSelected(true);
		// Tapping the already selected tab forces a refresh. Moving to another tab reuses its
		// cached adapter and loads only if it is empty.
		if (index==mTabIndex){
			force=true;
		}else{
			findViewById(IDS_BAR[mTabIndex]).setSelected(false);
		}

		mTabIndex=index;
		fillList(force?R.id.refresh:0);
	}
	
	/**
	 * R.id.refresh always starts a load. Any other value loads only when the adapter has no items.
	 * Adapters are created once per tab and then reused.
	 */
	private void fillList(int viewSrc) {//viewSrc=R.id.refresh
		switch (mTabIndex) {
		case TAB_INDEX_COMMENTS://评论
			if (adapters[mTabIndex]==null){
				adapters[mTabIndex]=new CommentUserAdapter(this,this);
				adapters[mTabIndex].setView(getListView());
			}
			break;	
		case TAB_INDEX_LETTERS://私信
			if (adapters[mTabIndex]==null){
				adapters[mTabIndex]=new AdapterInfo();
				adapters[mTabIndex].setView(getListView());
			}
			break;
		case TAB_INDEX_NOTICE://通知
			if (adapters[mTabIndex]==null){
				adapters[mTabIndex]=new AdapterNotice(this);
				adapters[mTabIndex].setView(getListView());
			}
			break;
		case TAB_INDEX_REHANDS://转发
			if (adapters[mTabIndex]==null){
				adapters[mTabIndex]=new BlogListAdapterWeibo(this);
				adapters[mTabIndex].setView(getListView());
			}
			break;
		default:
			break;
		}
		setListAdapter(adapters[mTabIndex]);
		adapters[mTabIndex].notifyGetDataFinished(0);
		if (adapters[mTabIndex].getCount()==0||viewSrc==R.id.refresh)
			new LoadAsyncFill(this,viewSrc,mTabIndex,adapters[mTabIndex]).execute();
	}

	private class AdapterInfo extends ListBaseAdapter<Object>{
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolderInfoStyle holder;
			if (convertView==null){
				holder=new ViewHolderInfoStyle();
				convertView=mInflater.inflate(R.layout.info_style_item,null);
				holder.initView(convertView,InfoAct.this);
			}else{
				holder=(ViewHolderInfoStyle) convertView.getTag();
			}
			holder.profile.setTag(position);
			
			// This adapter fills rows only on the letters tab. On any other tab it returns the row
			// as inflated or recycled.
			if (mTabIndex==TAB_INDEX_LETTERS){
				MsgGroup groupLetter=(MsgGroup) getItem(position);
				holder.infoMain.setText(groupLetter.txt);
				// The bracketed number is the letter's count field.
				holder.nickName.setText(groupLetter.nickName+" ["+groupLetter.count+"]");
				holder.timeAt.setText(Helper.getTimeDes(groupLetter.timeAt));
				//headpic
				loaderService.drawView(holder.profile, groupLetter);
			}
			return convertView;
		}
		
	}
}
