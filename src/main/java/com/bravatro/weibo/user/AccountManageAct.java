/*
 * Lists the user's sync accounts as a grid of logos and names, with unbound accounts greyed out,
 * and lets the user bind or unbind them. Tapping an unbound account stores it in CacheService
 * under "SyncAccount" and opens its login activity with request code 100. Tapping a bound account
 * either shows a toast, if it is the account used to log in, or asks for confirmation and runs
 * AsyncUnbind. The adapter holds the SyncAccount objects from SyncAccountService, so changes to
 * their binded field show after notifyDataSetChanged.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ViewPatten.ViewHolderImgTitle;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class AccountManageAct extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before loadControls, whose findViewById calls look up the back button and grid in
		// this layout.
		new BaseFrameHead(this, R.layout.account_manage, BaseFrameUser.BAR_VISIBLE_BACK, "平台分享管理");
		loadControls();
		
		// Starts an asynchronous reload of the account list after the grid has already been filled
		// from getAccounts.
		SyncAccountService.getService().AsyncLoadSyncAcc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code and result, including a cancelled login, so any change to a
		// listed account's binded value is redrawn.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * Shared by the item listener, AsyncUnbind and onActivityResult; it is set in loadControls,
	 * which runs from onCreate.
	 */
	GridAdapter mAdapter;
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		
		GridView gridView=(GridView)findViewById(R.id.grid);
		mAdapter=new GridAdapter();

		// The grid shows these same objects, so later changes to their fields appear on the next
		// redraw.
		List<SyncAccount> ls=SyncAccountService.getService().getAccounts();
		mAdapter.setListItems(ls);
		
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final SyncAccount syncAccount=mAdapter.getItem(position);
				// Three cases follow: binded 0 starts a bind, the account in use cannot be
				// unbound, and any other account is unbound after confirmation.
				if (syncAccount.binded==0){
					//--准备绑定,跳转到登录界面.
					CacheService.set("SyncAccount", syncAccount);
					startActivityForResult(new Intent(AccountManageAct.this,syncAccount.getLoginActClass()), 100);
				
				} else if (syncAccount.accoutId==Prefers.getPrefers().getValue("SyncAcc", -1)){
					Toast.makeText(AccountManageAct.this, "您在使用"+syncAccount.accountName+"账号登录，无法取消绑定", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDlg2(AccountManageAct.this, "要取消对"+syncAccount.accountName+"的绑定吗?", true)
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncUnbind(syncAccount).execute();
						}
					}).setCancel("否", false).show();
					
				}
			}
		});
	}
	
	/**
	 * Calls cancelBindedAccount in the background. On success it marks the account unbound
	 * locally, redraws the grid and reloads the accounts.
	 */
	private class AsyncUnbind extends LoaderAsyncTask{
		SyncAccount mSyncAccount;
		public AsyncUnbind(SyncAccount syncAccount) {
			super(AccountManageAct.this);
			mSyncAccount = syncAccount;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			return ((UserService)mService).cancelBindedAccount(mSyncAccount.accoutId);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so the unboxing in the next test cannot throw.
			if (result==null) result=false;
			if (result){
				mToastStr = "取消" + mSyncAccount.accountName + "的绑定成功!";
				mSyncAccount.binded=0;
				mAdapter.notifyDataSetChanged();
				SyncAccountService.getService().AsyncLoadSyncAcc();// 异步加载绑定状态.
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Makes one grid cell per account. The greyscale filter is built once, from a ColorMatrix with
	 * saturation 0, and reused for every unbound icon.
	 */
	private class GridAdapter extends ListBaseAdapter<SyncAccount>{
		LayoutInflater mInflater = LayoutInflater.from(AccountManageAct.this);
		ColorMatrixColorFilter colorMatrixFilter;
		public GridAdapter() {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			colorMatrixFilter=new ColorMatrixColorFilter(colorMatrix);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderImgTitle viewHolder;
			// A recycled cell keeps its ViewHolderImgTitle in its tag, so the lookups of the logo
			// and title views run only when a cell is first inflated.
			if (convertView==null){
				convertView=mInflater.inflate(R.layout.account_share_grid_item, null);
				viewHolder=new ViewHolderImgTitle();
				viewHolder.icon=(ImageView)convertView.findViewById(R.id.logo);
				viewHolder.title=(TextView)convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			}else
				viewHolder=(ViewHolderImgTitle) convertView.getTag();
			
			SyncAccount account=getItem(position);
			Drawable drawable=SyncAccountService.getService().getLogo(account);
			viewHolder.title.setText(account.accountName);
			// Only binded 1 shows the logo in colour. Every other value takes the grey branch.
			if (account.binded==1)
				viewHolder.icon.setImageDrawable(drawable);
			else{
				// 未绑定的账户显示为灰度图标.
				if (drawable!=null){
					// mutate gives this drawable its own state, so the colour filter does not
					// reach other drawables that share the same resource state.
					drawable.mutate();
					drawable.setColorFilter(colorMatrixFilter);
				}
				viewHolder.icon.setImageDrawable(drawable);
			}
			return convertView;
		}
	
	}
	
	
}
