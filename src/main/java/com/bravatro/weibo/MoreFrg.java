package com.bravatro.weibo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.set.SetListAct;
import com.bravatro.weibo.user.AccountInfoEditAct;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.Arrays;

public class MoreFrg extends ListFragment implements View.OnClickListener{
	
	Activity hostActivity;
	View layoutLocal;
	
	LoadImgHandler  mHandler;
	public MoreFrg(){
		mHandler = new LoadImgHandler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this.getActivity();
		mGuestCreate = CacheService.isGuestLogin();
	}
	
	boolean mResumeRefresh,mGuestCreate;
	@Override
	public void onResume() {
		super.onResume();
		// The flag is set by the header and avatar taps. It is cleared after a single rebind so
		// later resumes skip the redraw.
		if(mResumeRefresh && mAdapter !=null){
			mAdapter.notifyDataSetChanged();
			mResumeRefresh = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup  container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view_pull, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadControls();
	}

	final int POS_HEAD = 0;
	final int POS_TASK = 5;
	final int POS_MALL = 8;

	@Override
	public void onListItemClick(ListView l, View v, int rawPos, long id) {
		// The list may carry one header view ahead of the adapter rows, so one is subtracted to
		// get an index into menuArr. With no header, rawPos is used as is.
		int position = getListView().getHeaderViewsCount() > 0 && rawPos > 0 ? rawPos-1 : rawPos;
		// The case numbers must match the indices in menuArr. Indices 1, 6 and 9 are null spacer
		// rows and are left out on purpose, so clicks on them do nothing.
		switch (position) {
		case POS_HEAD:
			startActivity(new Intent(getActivity(), HomePageAct.class));
			// The header's avatar and nickname may change in that screen, so the list is rebound
			// once in onResume.
			mResumeRefresh = true;
			break;
		case 2:
			startActivity(IntentFactory.getWebIntent(getActivity(),  ServerConst.wrapTokenUrl("http://mall.vlook.cn/fund"), "我的收入", "账单"));
			break;
		case 3:
			startActivity(new Intent(getActivity(),LikesAct.class));
			break;
		case 4:
			startActivity(new Intent(getActivity(),FavoritesAct.class));
			break;
		case POS_TASK:
			startActivity(IntentFactory.getTaskCenterIntent(getActivity()));
			DynamicInfo info = CheckService.getThis().getDynamicInfo();
			// The badge count is cleared locally only when it is non-zero, so repeat taps send no
			// notice.
			if(info.taskCount >0){
				info.taskCount = 0;
				LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UNREAD_TOAST_SHOW);
				CheckService.getThis().mDynamicProcessor.resetSevNotice(60, 0);
			}
			break;
		case 7:
			CameraAct.resetCameraSessionVar();
			startActivity(new Intent(getActivity(),ModelVideoAct.class));
			break;
		case POS_MALL:
			Intent it =  IntentFactory.getWebIntent(getActivity(), ServerConst.wrapTokenUrl("http://mall.vlook.cn/"),  this.getString(R.string.mall_name), "我的");
			startActivity(it);
			info = CheckService.getThis().getDynamicInfo();
			// This clears the new-mall flag once on entry and reposts the same message used for
			// the task badge.
			if(info.isMallNew){
				info.setMallUpdateEntered();
				LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UNREAD_TOAST_SHOW);
			}
			break;
		case 10:
			startActivity(new Intent(getActivity(), SetListAct.class));
			break;
		case 11:
			startActivity(new Intent(getActivity(),InfoFeedbackAct.class));
			break;
		case 12:
			AlertDlg2 dlg = new AlertDlg2(getActivity(), "确认退出当前账号？", true);
			dlg.setClickListener(new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog,
						int which) {
					BaseFrameUser.logout(MoreFrg.this.getActivity());
				}
			});
			dlg.show();
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon:
			Intent it = new Intent(getActivity(), AccountInfoEditAct.class);
			startActivity(it);
			mResumeRefresh = true;
			break;
		case R.id.refresh:
			AppHelper.startActivityWithPermission(getActivity(), new Intent(getActivity(), FriendFindAct.class));
			break;
		}
	}
	
	// ======== list view
	MyAdapter mAdapter;

	private void loadControls(){
		// null entries are rendered as spacer rows
		String[] menuArr = new String[]{
				null,  null, "我的收入", "我的喜欢", "我的收藏", "我的任务",null, "本地视频" , "V豆商城",null,"设置","意见反馈", "退出登录"};
		AppHelper.defalutListView(this.getListView());
		((PullRefreshListView)getListView()).setRefreshViewShow(false);
		mAdapter = new MyAdapter();
		mAdapter.setListItems(Arrays.asList(menuArr));
		mAdapter.setView(getListView());
		// Each row draws its own divider view instead of the list's divider.
		getListView().setDivider(null);
		setListAdapter(mAdapter);	
	}
	
	/**
	 * This rebinds all rows so the task and mall badges show the current DynamicInfo.
	 */
	public void unreadShow(){
		if(mAdapter !=null)
			mAdapter.notifyDataSetChanged();
	}
	
	
	static final int ITEM_TYPE_HEAD = 0;
	static final int ITEM_TYPE_EMPTY = 1;
	static final int ITEM_TYPE_NORMAL = 2;
	private class MyAdapter extends ListBaseAdapter<String>{
		/**
		 * This runs parallel to menuArr and must stay the same length. Entries are 0 where the row
		 * has no icon, which covers the header and the spacers.
		 */
		final int[] iconArr = new int[]{0,0,R.drawable.more_income,R.drawable.more_like,
				R.drawable.more_favorite,R.drawable.more_task,0,R.drawable.more_videos,R.drawable.more_mall,0,R.drawable.more_set,
				R.drawable.more_feedback,R.drawable.more_quit};
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent)  {
			String item = getItem(position);
			ViewHolder holder = null;
			// Position 0 is always the header. getItemViewType keeps recycled views of the same
			// type, so the getTag casts here hold.
			if(position==0){
				if(convertView==null){
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.more_list_head, null);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.icon.setOnClickListener(MoreFrg.this);
					holder.title = (TextView) convertView.findViewById(R.id.name);
					holder.title2 = (TextView) convertView.findViewById(R.id.name2);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
			}else{
				// A spacer row is a bare coloured View, 2 × PxDip10 tall. It has no holder, so the
				// method returns before any binding.
				if(item==null){
					if(convertView ==null){
						convertView = new View(MoreFrg.this.getActivity());
						convertView.setBackgroundColor(MoreFrg.this.getResources().getColor(R.color.under_bush));
						convertView.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, MyEnvironment.PxDip10*2));
					}
					return convertView;
				}else{
					if(convertView==null){
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.more_list_item, null);
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
						holder.title = (TextView) convertView.findViewById(R.id.name);
						holder.title2 = (TextView) convertView.findViewById(R.id.name2);
						holder.indi = (TextView) convertView.findViewById(R.id.indi_new);
						holder.divider = convertView.findViewById(R.id.divider);
						holder.indi.setVisibility(View.GONE);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}
				}
			}
			
			
			if(position==0){
				LoaderService.getService().drawView(holder.icon, CacheService.getLoginUser());
				holder.title.setText(CacheService.getLoginUser().nickName);
				holder.title2.setText(Prefers.getPrefers().getValue(1));
			}else if(item!=null){
				holder.title.setText(item);
				holder.icon.setImageResource(iconArr[position]);
				holder.title2.setText(null);
				// The divider is hidden on rows that are followed by a spacer (5 before 6, 8
				// before 9) and on the last row.
				if(position==POS_TASK || position==POS_MALL || position == iconArr.length-1)
					holder.divider.setVisibility(View.GONE);
				else
					holder.divider.setVisibility(View.VISIBLE);
			}

			if(position== POS_TASK){
				DynamicInfo info = CheckService.getThis().mDynamicProcessor.getCurDynamicInfo();
				AppHelper.indicCount(holder.indi, info.taskCount);
			}else if(position == POS_MALL){
				DynamicInfo info = CheckService.getThis().mDynamicProcessor.getCurDynamicInfo();
				AppHelper.indicCount(holder.indi, info.isMallNew ? Integer.MAX_VALUE : 0);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// This must agree with the three ITEM_TYPE_* constants, since getItemViewType returns
			// 0 to 2.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? ITEM_TYPE_HEAD : getItem(position)==null ? ITEM_TYPE_EMPTY : ITEM_TYPE_NORMAL;
		}
		
		public MyAdapter(){
			mInflater = LayoutInflater.from(MyEnvironment.context);
			setShouldMore(false);
		}
		
		LayoutInflater mInflater;
		private class ViewHolder{
			public ImageView icon;
			public TextView title,title2;
			public TextView indi;
			public View divider;
		}
	}
}
