/*
 * Runs a library's chat room screen: it loads a page of messages into a list shown oldest at top,
 * sends the user's own messages and polls for newer ones. A Timer ticks every five seconds on its
 * own thread and posts to a main-thread Handler. The Handler starts either a full reload or a
 * fetch of messages newer than mChatMsgLast. mChatMsgLast is shared by the fill, send and fetch
 * tasks and marks the newest known message. The adapter's data is kept newest first, and getItem
 * reverses it for display.
 */
package com.bravatro.weibo.library;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.PublishViewHelper;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MapArray;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.GroupChat;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import widget.ArrowBgDrawable;

public class LibGroupChatAct extends BaseListActivity implements View.OnClickListener,View.OnLongClickListener {
	/**
	 * Id of the copy entry in the message menu; the dialog maps a chosen index back to this id.
	 */
	final int MENU_ITEM_COPY_MSG=8;
	/**
	 * Timer tick in ms; polls can only start on a tick.
	 */
	final int TIMER_PERIOD=5*1000;
	
	long mLibId;
	AdapterGroup mAdapterGroupChat;

	/**
	 * Captured on the main thread when Send is pressed and read later by the background send task.
	 */
	String mSendNew; 

	/**
	 * Newest message known to the screen; fetches start after its id, and a fetch whose starting
	 * message no longer matches this one is dropped.
	 */
	GroupChat mChatMsgLast;
	
	static final int MSG_WHAT_FORWARD_UPDATE=1000;
	
	/**
	 * Runs on the Timer thread, so it only counts time and posts to mHandler, which does the list
	 * work on the main thread.
	 */
	private class InnerTask extends TimerTask{
		int timeElapse;
		@Override
		public void run() {
			// With mInterValTime 15000, timeElapse goes 5000, 10000, 15000 and the third tick
			// posts if polling is allowed; otherwise counting goes on until a tick where it is
			// allowed, then resets to zero.
			timeElapse+=TIMER_PERIOD;
			if(timeElapse>=mInterValTime && canCheckLatestMsg()){
				//if it's time to check it again, and the user seem not to view any latest messasge, send message to handle part update
				mHandler.sendEmptyMessage(MSG_WHAT_FORWARD_UPDATE);
				timeElapse=0;
			}
			// Stops ticking once the activity is finishing, even if onPause has not cancelled the
			// timer yet.
			if(LibGroupChatAct.this.isFinishing()){
				this.cancel();
			}
		}
	}
	
	/**
	 * Polls only while the window has focus and the list is at its end: with 20 items, a last
	 * visible position of 20 passes and 19 does not, and an empty list always passes.
	 */
	protected boolean canCheckLatestMsg() {
		if(this.hasWindowFocus()){
			int count=mAdapterGroupChat.getCount();
			if(count<=0 || getListView().getLastVisiblePosition()>=count){
				return true;
			}
		}
		return false;
	}
	
	LoadAsyncPartUpdate mAsyncPartUpdate;
	int mInterValTime=10*1000;
	/**
	 * Poll interval in ms; fetch and send results set it to 5000 after new messages and 15000 when
	 * a fetch finds none.
	 */
	protected void setPartUpdateInterval(int timeMs){
		mInterValTime=timeMs;
	}
	private class InnerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Skips this tick while a loader task or the previous fetch is still running, so
			// overlapping fetches are not started from here.
			if(!LoaderAsyncTask.isActiveCurTask() && !LoaderAsyncTask.isActive(mAsyncPartUpdate)){ 
				if(mChatMsgLast==null && mAdapterGroupChat.getCount()==0){
					//if there's no any result, search completely
					new LoadAsyncFill(LibGroupChatAct.this, 0).execute();
				}else{
					// Kept in a field so later ticks can check whether it is still active.
					mAsyncPartUpdate=new LoadAsyncPartUpdate();
					mAsyncPartUpdate.execute(0);
				}
			}
		}
	}
	/**
	 * Created with the activity on the main thread, so its messages are handled there.
	 */
	InnerHandler mHandler=new InnerHandler();
	Timer mTimer;
	@Override
	protected void onResume() {
		super.onResume();
		//ensure that when the user redo the set, only one timer task is running
		if(mTimer!=null) mTimer.cancel();
		// A cancelled Timer cannot be scheduled again, so each resume builds a new one; its first
		// tick comes one period later.
		mTimer=new Timer();
		mTimer.scheduleAtFixedRate(new InnerTask(), TIMER_PERIOD, TIMER_PERIOD);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is paused.
		if(mTimer!=null) mTimer.cancel();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.lib_group_chat, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK,"聊天室");
		mAdapterGroupChat=new AdapterGroup();
		
		mLibId=getIntent().getLongExtra("LibraryId", 0);
		// Without a positive library id there is nothing to load, so the screen closes before
		// building controls.
		if(mLibId<=0){
			finish();return;
		}
		
		loadControls();
		// View source 0 marks the first load, which LoadAsyncFill follows with an immediate fetch.
		new LoadAsyncFill(this, 0).execute();
	}
	
	/**
	 * Loads a page through LoaderAsyncTask, which gets the adapter, service and result list
	 * through its fields; the view id passed in tells the first load, a refresh and an older page
	 * (R.id.footview) apart.
	 */
	private class LoadAsyncFill extends LoaderAsyncTask{
		@SuppressWarnings("unchecked")
		public LoadAsyncFill(Context ctx, int viewSrc) {
			super(ctx, viewSrc);
			mListAdapter=mAdapterGroupChat;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service=new LibraryService();
			mService=service;
			List<GroupChat> listData=service.loadGroupChats(mLibId, this.getPageRowIndex(), isClickRefresh(),0,false);
			// An older page's first element is not the newest message, so only other loads update
			// mChatMsgLast.
			if(listData!=null && listData.size()>0 && mViewClicked!=R.id.footview){
				mChatMsgLast=listData.get(0);
			}
			mListData=listData;
			return listData!=null?true:false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			int size=mAdapterGroupChat.getCount();
			if(size>0 && mViewClicked!=R.id.footview){//not loading older messages
				getListView().setSelection(size-1); //make the latest item visible
			}
			// After the first load, a fetch starts at once instead of waiting for the timer.
			if(mChatMsgLast!=null && mViewClicked==0){ //check the latest chat
				mHandler.sendEmptyMessage(MSG_WHAT_FORWARD_UPDATE);
			}
		}
	}
	/**
	 * Fetches messages newer than mChatMsgLast and prepends them; a params[0] other than 0 leaves
	 * beginId at 0, which fetches nothing.
	 */
	private class LoadAsyncPartUpdate extends AsyncTask<Integer, Void, List<GroupChat>>{

		GroupChat mLast;
		@Override
		protected List<GroupChat> doInBackground(Integer... params) {
			int viewSrc=params[0];
			LibraryService service=new LibraryService();
			long beginId=0;
			// Snapshot of the newest message when the fetch began, compared again in
			// onPostExecute.
			mLast=mChatMsgLast;
			if(viewSrc==0){ //load the latest chat
				if(mAdapterGroupChat.getCount()<=0 || mLast==null){
					return null;
				}
				beginId=mLast.id;
			}
			// A zero start id returns null, which onPostExecute treats as no new messages.
			if(beginId==0) return null;
			
			return service.loadGroupChats(mLibId, 0, false,beginId,true);
		}

		@Override
		protected void onPostExecute(List<GroupChat> result) {
			// If a send or reload replaced mChatMsgLast meanwhile, the result is dropped so the
			// newer state is not overwritten.
			if(mLast==mChatMsgLast){
				if(result!=null && result.size()>0){
					List<GroupChat> curData=mAdapterGroupChat.getListItems();
					// Index 0 holds the newest message in this newest-first data, so result.get(0)
					// becomes the new mChatMsgLast.
					curData.addAll(0, result);
					mChatMsgLast=result.get(0);
					mAdapterGroupChat.notifyDataSetChanged();
					getListView().setSelection(curData.size()); //make the latest item visible
					// New messages shorten polling to five seconds; an empty result below
					// lengthens it to fifteen.
					setPartUpdateInterval(5*1000);
				}else{
					setPartUpdateInterval(15*1000);
				}
			}
		}
		
	}
	/**
	 * Draws each message as a bubble, on the left for other users and on the right for the current
	 * user, with colours and paddings read once when the adapter is created.
	 */
	private class AdapterGroup extends ListBaseAdapter<GroupChat>{
		LayoutInflater mInflater = LayoutInflater.from(LibGroupChatAct.this);
		LoaderService loaderService=LoaderService.getService();
		int colorStrokeLeft=MyEnvironment.getColor(R.color.B16);
		int colorFillLeft=MyEnvironment.getColor(R.color.B15);
		int colorFillLeft_=MyEnvironment.getColor(R.color.B15_);
		int colorStrokeRight=MyEnvironment.getColor(R.color.B2);
		int colorFillRight=MyEnvironment.getColor(R.color.B4);
		int colorFillRight_=MyEnvironment.getColor(R.color.B4_);
		int paddingBlue=(int)getResources().getDimension(R.dimen.marginBlue);
		int paddingRed=(int)getResources().getDimension(R.dimen.marginRed);
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// View lookups and listeners are set once per inflated row; recycled rows get their
			// ViewHolder back from the tag.
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.lib_group_chat_item, null);
				viewHolder.name=(TextView) convertView.findViewById(R.id.nickname);
				viewHolder.time_at=(TextView) convertView.findViewById(R.id.time_at);
				viewHolder.profileLeft=(ImageView) convertView.findViewById(R.id.profile_left);
				viewHolder.profileLeft.setOnClickListener(LibGroupChatAct.this);
				viewHolder.info=(TextView) convertView.findViewById(R.id.info);
				viewHolder.layoutFrame=(FrameLayout) convertView.findViewById(R.id.layout_frame);
				viewHolder.layoutFrame.setOnLongClickListener(LibGroupChatAct.this); //both long click and short click should be set  
				viewHolder.layoutFrame.setOnClickListener(LibGroupChatAct.this);
				viewHolder.profileRight=(ImageView) convertView.findViewById(R.id.profile_right);
				viewHolder.profileRight.setOnClickListener(LibGroupChatAct.this);
				
				convertView.setClickable(true); //so the item will not get a focus
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			GroupChat group=getItem(position);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) viewHolder.layoutFrame.getLayoutParams();
			// Other users' messages show the left avatar and the nickname; the user's own show the
			// right avatar and hide the nickname.
			if(!CacheService.isSelf(group.uid)){
				loaderService.drawView(viewHolder.profileLeft, group);
				viewHolder.profileLeft.setVisibility(View.VISIBLE);
				// The sender uid in the avatar's tag is read by onClick to open that user's home
				// page.
				viewHolder.profileLeft.setTag(group.uid);
				viewHolder.profileRight.setVisibility(View.GONE);
				viewHolder.layoutFrame.setBackgroundDrawable(getStateListDrawableLeft());
				// paddingBlue goes on the side next to the avatar, paddingRed on the other three
				// sides.
				viewHolder.layoutFrame.setPadding(paddingBlue, paddingRed, paddingRed, paddingRed);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.profile_left);
				// Margin on the side away from the avatar is 1.5 times PxDip10: a PxDip10 of 20
				// gives 20*15/10 = 30 px.
				lp.setMargins(0, 0, MyEnvironment.PxDip10*15/10, 0);
				
				viewHolder.name.setVisibility(View.VISIBLE);
				viewHolder.name.setText(group.nickName);
			}else{
				loaderService.drawView(viewHolder.profileRight, group);
				viewHolder.profileRight.setVisibility(View.VISIBLE);
				viewHolder.profileRight.setTag(group.uid);
				viewHolder.profileLeft.setVisibility(View.GONE);
				viewHolder.layoutFrame.setBackgroundDrawable(getStateListDrawableRight());
				viewHolder.layoutFrame.setPadding(paddingRed, paddingRed, paddingBlue, paddingRed);
				lp.addRule(RelativeLayout.LEFT_OF,R.id.profile_right);
				lp.setMargins(MyEnvironment.PxDip10*15/10, 0, 0, 0);
				
				viewHolder.name.setVisibility(View.GONE);
			}
			viewHolder.info.setVisibility(View.VISIBLE);
			TextFormater.formatOutput(viewHolder.info,group.txt,false);
		
			lp.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
			viewHolder.layoutFrame.setLayoutParams(lp);
			// The display position in the tag is read by onClick and onLongClick to find the
			// message.
			viewHolder.layoutFrame.setTag(position);
			
			viewHolder.time_at.setText(Helper.getTimeDes(group.timeAt));
			return convertView;
		}
		@Override
		public GroupChat getItem(int position) {
			// Reverses the newest-first data so the oldest message is at position 0: with data [c,
			// b, a], position 0 gives a and position 2 gives c.
			return mData.get(mData.size()-position-1);
		}
		/**
		 * Builds a new left-arrow background for each row, using the alternate fill while pressed.
		 */
		private StateListDrawable getStateListDrawableLeft(){
			ArrowBgDrawable drawable=new ArrowBgDrawable(1);
			drawable.setColor(colorStrokeLeft, colorFillLeft);
			ArrowBgDrawable drawable_=new ArrowBgDrawable(1);
			drawable_.setColor(colorStrokeLeft, colorFillLeft_);
			
			StateListDrawable stateListDrawable=new StateListDrawable();
			// The pressed state goes before the empty state set, because a StateListDrawable uses
			// the first matching entry and an empty set matches any state.
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable_);
			stateListDrawable.addState(new int[]{}, drawable);
			return stateListDrawable;
		}
		private StateListDrawable getStateListDrawableRight(){
			ArrowBgDrawable drawable=new ArrowBgDrawable(2);
			drawable.setColor(colorStrokeRight, colorFillRight);
			ArrowBgDrawable drawable_=new ArrowBgDrawable(2);
			drawable_.setColor(colorStrokeRight, colorFillRight_);
			
			StateListDrawable stateListDrawable=new StateListDrawable();
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable_);
			stateListDrawable.addState(new int[]{}, drawable);
			return stateListDrawable;
		}
	}
	@Override
	public void onBackPressed() {
		// Back first closes the publish helper's pop-up window if it is showing, and only then
		// leaves the screen.
		if(mPublishViewHelper!=null && mPublishViewHelper.isPoping()){
			mPublishViewHelper.dismissPopWnd();
		}else super.onBackPressed();
	}

	private void loadControls(){
		PullRefreshListView pullRefreshListView=(PullRefreshListView) getListView();
		
		pullRefreshListView.setOutterClickListener(this);
		mAdapterGroupChat.setView(pullRefreshListView);
		// No "more" footer is shown; older messages come from the header instead.
		mAdapterGroupChat.setShouldMore(false);
		setListAdapter(mAdapterGroupChat);
		pullRefreshListView.setLetterMode(true);
		
		int[] viewIds=new int[]{R.id.back,R.id.refresh,R.id.send,};
		for(int i=0,size=viewIds.length;i<size;i++){
			findViewById(viewIds[i]).setOnClickListener(this);
		}
		((ImageView)findViewById(R.id.refresh)).setImageResource(R.drawable.navigator_more);
		mEditText=(EditText) findViewById(R.id.content);
		mPublishViewHelper=new PublishViewHelper(this, mEditText, PublishViewHelper.VIEW_FROM_DETAIL);
	}
	PublishViewHelper mPublishViewHelper;
	EditText mEditText;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.send:
			// An empty draft does nothing; otherwise the text is kept in mSendNew for the
			// background send.
			mSendNew=mPublishViewHelper.getEdit();
			if(mSendNew.length()==0) return;
			new LoadAsyncClick(this, v.getId()).execute();
			break;
		case R.id.headview:
			// Loads older messages; passing R.id.footview keeps LoadAsyncFill from touching
			// mChatMsgLast or the scroll position.
			new LoadAsyncFill(this, R.id.footview).execute();
			break;
		case R.id.layout_frame:
			int pos=(Integer) v.getTag();
			clickListItem(pos, v);
			break;
		case R.id.refresh:
			String[] items={"刷新"};
			AlertDlg2 alert=new AlertDlg2(this, items, v,false);
			alert.setClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses R.id.refresh as view source, so this reload does not start an immediate
					// fetch afterwards.
					new LoadAsyncFill(LibGroupChatAct.this, R.id.refresh).execute();
				}
			});
			alert.show();
			break;
		case R.id.back:finish();break;
		case R.id.profile_left:
			long uid=(Long)v.getTag();
			AppHelper.goHomePage(this, uid, null);
			break;
		case R.id.profile_right:
			AppHelper.goHomePage(this, (Long)v.getTag(), null);
			break;
		}
	}
	@Override
	public boolean onLongClick(View v) {
		if(v.getId()==R.id.layout_frame){
			int pos=(Integer) v.getTag();
			clickListItem(pos, v);
		}
		// Returning true consumes the long press, so the click handler does not also open the
		// menu.
		return true;
	}
	private class LoadAsyncClick extends AsyncTask<Object,Void,Boolean>{
		int mViewId;
		public LoadAsyncClick(Context ctx,int viewId) {
			// Runs on the main thread when the task is built, so the pop-up closes before the send
			// starts.
			mPublishViewHelper.dismissPopWnd();
			mViewId=viewId;
		}
		
		GroupChat groupNew;
		@Override
		protected Boolean doInBackground(Object... params) {
			LibraryService service=new LibraryService();
			boolean rel=false;
			if(mViewId==R.id.send){
				rel=service.sendGroupChat(mLibId, mSendNew);
				if(rel){
					groupNew=new GroupChat();
					groupNew.uid=(CacheService.getUid());
					groupNew.timeAt=System.currentTimeMillis();;
					groupNew.txt=mSendNew;
					groupNew.profile=CacheService.getLoginUser().profile;
					// The new message id comes from the "message_id" element of the server's XML
					// reply; if it is absent, id keeps its default.
					String idstr=Helper.getXmlContent(service.getXml(), "message_id");
					if(idstr!=null) groupNew.id=Helper.parseLong(idstr);
				}
			}
			return rel;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			boolean rel=result==null?false:result;
			if(rel){
				if(mViewId==R.id.send){
					EditText et=(EditText) findViewById(R.id.content);
					et.setText("");
					AppHelper.hideSoftInput(et.getWindowToken());
					
					// Index 0 is the newest slot, so the message shows at the bottom; making it
					// mChatMsgLast starts the next fetch after it and makes a fetch already
					// running drop its result.
					mAdapterGroupChat.addItem(0, groupNew);
					mAdapterGroupChat.notifyDataSetChanged();
					mChatMsgLast=groupNew;
					getListView().setSelection(mAdapterGroupChat.getCount());
					
					setPartUpdateInterval(5*1000);
				}
			}else if(mViewId==R.id.send){
				// The draft stays in the edit box, since it is cleared only on success.
				Toast.makeText(LibGroupChatAct.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * MapArray keeps labels and ids in parallel arrays, so the chosen dialog index maps back to
	 * MENU_ITEM_COPY_MSG.
	 */
	private void clickListItem(int itemPos, View v){
		final GroupChat group=mAdapterGroupChat.getItem(itemPos);
		MapArray map=new MapArray(4);
		map.put(MENU_ITEM_COPY_MSG, "复制");
		final String[] items=map.getArrStr();
		final int[] ids=map.getArrInt();
		
		AlertDlg2 alert=new AlertDlg2(this, items, v,false);
		alert.setClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(ids[which]==MENU_ITEM_COPY_MSG){
					ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);   //复制 
			        cmb.setText(group.txt);   
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Holds a row's child views in the row's tag so getView does not look them up again.
	 */
	private class ViewHolder{
		FrameLayout layoutFrame;
		TextView name;
		ImageView profileLeft;
		ImageView profileRight;
		TextView info;
		TextView time_at;
	} 
}
