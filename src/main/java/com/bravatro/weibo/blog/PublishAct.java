/*
 * Screen where the user publishes a local video that was handed over through CacheService. It
 * collects a description, a visibility choice, an optional link, chosen users and a set of sync
 * accounts shown in a grid, then runs LoadAsync to call PublishObject.publish off the UI thread.
 * The grid's SyncAccount objects carry a toShare flag that initGridData, setVisiTab and
 * ItemClickListener all change, and getAccountsChecked turns those flags into an id list sent only
 * with public visibility. mVisiIndex is shared state that indexes both visi_des_arr and visibitys.
 * On success the screen either forwards straight to ModelVideoAct or first opens the WeChat share
 * screen and forwards on the next onResume.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SpecialUserSelAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.BaiduLocService;
import com.bravatro.weibo.sharesdk.RequestWxAct;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PublishAct extends Activity implements View.OnClickListener {
	
	/**
	 * Set after starting the WeChat share activity; onResume sees it once, clears it and forwards
	 * to the next screen.
	 */
	private boolean mResumeForward;
	/**
	 * Read once when the activity object is built, so installing WeChat while this screen is open
	 * does not change how the grid draws or handles taps.
	 */
	private boolean isWXInstall = RequestWxAct.isWXInstalled();
	GridAdapter mGridAdapter;
	EditText mEditText;
	PublishViewHelper mViewHelper;
	/**
	 * The one publish task; onClick builds a new one only when this is null or FINISHED, so
	 * repeated taps on submit while a publish is running are ignored.
	 */
	LoadAsync mAsyncPublish;
	
	/**
	 * Request codes route results in onActivityResult: 100 for the chosen-users picker, 101 for
	 * the link picker.
	 */
	final int REQUEST_CODE_SPECIAL=100;
	final int REQUEST_CODE_VLINK = 101;
	/**
	 * Maps the dialog index to the server visibility value. Index 2 (特定人选) sends
	 * VISIBILITY_SPECIAL and index 3 (自己可见) sends VISIBILITY_SELF, so the two orders differ.
	 */
	final int[] visibitys ={VBlog.VISIBILITY_ALL, VBlog.VISIBILITY_FRIEND, VBlog.VISIBILITY_SPECIAL, VBlog.VISIBILITY_SELF};
	/**
	 * Labels indexed by mVisiIndex; they must stay in the same order as visibitys above.
	 */
	final String[] visi_des_arr = {"公开播放","好友可见","特定人选","自己可见"};
	/**
	 * Current visibility choice, 0 to 3; 0 is public, the only state in which sync accounts are
	 * sent.
	 */
	int mVisiIndex=0;
	/**
	 * mTopicJoin is the topic text read from the cache in loadControls; mSpecialUids is the
	 * comma-separated uid list returned by the chosen-users picker.
	 */
	String mTopicJoin,mSpecialUids;
	/**
	 * Uid seen at the last check; onResume compares it with CacheService.getUid() and reloads the
	 * sync accounts when the login has changed.
	 */
	long mUidNow;
	ModelVideo mLocalVideo;//获取本地视频mLocalVideo
	String mAssignShareFlag;//传过来的指定平台
	Long mCommitLibraryID;//视频隶属的公司，视频库模块用的
	/**
	 * Transfer id from the launching intent, -1 when absent, passed unchanged to
	 * PublishObject.publish.
	 */
	int mTransferId = -1;
	/**
	 * Id of the inserted link, -1 for none; the link button toggles between choosing a link and
	 * clearing it.
	 */
	int mVlinkId = -1;
	/**
	 * Set when an unbound account's login screen may open, so onResume redraws the grid once on
	 * return.
	 */
	boolean mBinding;
	/**
	 * Once true, the submit button forwards instead of publishing again.
	 */
	boolean mPublishOk=false;
	///baidulbs
	BaiduLocService mBaiduLocService = new BaiduLocService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.publish, BaseFrameUser.BAR_VISIBLE_BACK, "视频发布");
		mBaiduLocService.start();
		
		mUidNow = CacheService.getUid();
		Intent intent = getIntent();
		mTransferId = intent.getIntExtra("TransferID", -1);
		mAssignShareFlag = intent.getStringExtra("AssignShareFlag");
		// Both cache reads pass true; without a LocalVideo the screen finishes below.
		mLocalVideo = (ModelVideo) CacheService.get("LocalVideo", true);
		mCommitLibraryID = (Long) CacheService.get("CameraCommitLib", true);
		// loadControls must run before PublishViewHelper is built, because it assigns the
		// mEditText the helper is given; it also fills the grid from the accounts known at that
		// moment.
		loadControls();
		mViewHelper = new PublishViewHelper(this, mEditText);
		mViewHelper.setBaiduLocService(mBaiduLocService);
		// Starts a background account load; the grid is not refilled from it here, only by
		// AsyncRefreshSyncAccountView after a uid change.
		SyncAccountService.getService().AsyncLoadSyncAcc();

		if (mLocalVideo == null) {
			// finish()后还会继续向下运行，可用return或else
			finish();// 因为mLocalVideo不能为空，没有视频向服务器提交什么都干不了
		}
	}
	
	
	@Override
	protected void onResume() {
		// Checked before super.onResume so the screen forwards as soon as the user returns from
		// the WeChat share screen; the flag is cleared first so this fires once.
		if (mResumeForward) {
			mResumeForward = false;
			forwardNext();
		}
		
		super.onResume();
		// On the first resume mUidNow still equals the uid read in onCreate, so the refresh runs
		// only after a login change.
		if (this.mUidNow != CacheService.getUid()) {
			mUidNow = CacheService.getUid();
			(new AsyncRefreshSyncAccountView()).execute();
		}
		if (this.mBinding) {
			this.mGridAdapter.notifyDataSetChanged();
			mBinding = false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A valid link id switches the button to its selected icon and shows the link text; a
		// cancelled result keeps the previous link.
		if (requestCode == REQUEST_CODE_VLINK) {
			if (resultCode == RESULT_OK) {
				mVlinkId = data.getIntExtra("LinkId", -1);
				String ssLinkTxt = data.getStringExtra("LinkTxt");
				if(mVlinkId!=-1){
					ImageView mIcon = (ImageView) this.findViewById(R.id.insert_vlink);
					mIcon.setImageResource(R.drawable.insert_vlink_);
					TextView linkTxt = (TextView) this.findViewById(R.id.link_view);
					linkTxt.setText(ssLinkTxt);
				}	
			}
		} else if (requestCode == REQUEST_CODE_SPECIAL) {
			if (resultCode == RESULT_OK) {
				mSpecialUids = data.getStringExtra("Uids");
			}
			// Runs for both OK and cancel: with no picked uids the visibility falls back to index
			// 1, friends; otherwise the label shows the count, e.g. "a,b,c" gives "特定人选 (3)".
			if (Helper.isNullEmpty(mSpecialUids))
				setVisiTab(1);
			else {
				String[] uids = this.mSpecialUids.split(",");
				int count = uids.length;
				((TextView) findViewById(R.id.visi_des)).setText(visi_des_arr[mVisiIndex] + " (" + count + ")");
			}
		}

	}
	

	@Override
	protected void onDestroy() {
		mViewHelper.release();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			this.onBackPressed();
			break;
		case R.id.insert_vlink:
			// First tap opens the link picker; a tap while a link is set clears the id and
			// restores the plain icon.
			if (mVlinkId == -1) {
				Intent vlink = new Intent(this, VLinkHomeAct.class);
				startActivityForResult(vlink, REQUEST_CODE_VLINK);
			} else {// 再点一次，撤消VLINK
				ImageView mIcon = (ImageView) this.findViewById(R.id.insert_vlink);
				mIcon.setImageResource(R.drawable.insert_vlink);
				mVlinkId = -1;
				

			}
			break;
		case R.id.submit:
			if(mPublishOk){//发布成功，继续下一步
				forwardNext();
				break;
			}
			// checkEdit must pass before a task is built; a pending or running task blocks a
			// second publish.
			if((mAsyncPublish==null || mAsyncPublish.getStatus()==AsyncTask.Status.FINISHED)&&mViewHelper.checkEdit()){
				mAsyncPublish = new LoadAsync(this);
				mAsyncPublish.execute();
			}
			break;
		case R.id.count_watcher:
			// Asks for confirmation only when there is text; the dialog's listener clears it.
			if(mEditText.getText().length()>0){
				AlertDlg2 alg = new AlertDlg2(this, "确认清空文字描述信息?",true);
				alg.setClickListener(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEditText.setText("");								
					}		
				});alg.show();
			}
			break;

		case R.id.layout_visi:
			AlertDlg2 dlg = new AlertDlg2(this, visi_des_arr,this.findViewById(R.id.visi_modify));
			dlg.setSelect(mVisiIndex);
			dlg.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Friends (1) and chosen users (2) need the guest permission check; if it
					// fails the dialog closes without changing the visibility.
					if((which==2||which==1) && !AppHelper.checkGuestPermission(PublishAct.this))
						return;
					if(mTopicJoin!=null){
						// Warns only when moving from public to another choice while the
						// description still contains the topic text.
						if(mVisiIndex==0 && which!=0 && mEditText.getText().toString().indexOf(mTopicJoin)!=-1){
							Toast.makeText(PublishAct.this, "非公开视频将无法参与本次活动", Toast.LENGTH_LONG).show();
						}
					}					
					setVisiTab(which);
					// Chosen users opens the picker with the current uids; its result is handled
					// in onActivityResult, which may fall back to friends.
					if (which == 2) {
						Intent intent = new Intent(PublishAct.this,SpecialUserSelAct.class);
						intent.putExtra("Uids", mSpecialUids);
						startActivityForResult(intent, REQUEST_CODE_SPECIAL);
					}
				}
			});
			dlg.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the helper's popup, consuming the key; only with no popup showing does
		// the normal back handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK&&mViewHelper.isPoping()){
			mViewHelper.dismissPopWnd();
		}else
			return super.onKeyDown(keyCode, event);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// A video tied to a transfer gets releaseStatus reset both in memory and in the store
		// before leaving.
		if (mLocalVideo.transferId >= 0) {
			mLocalVideo.releaseStatus = ModelVideo.RELEASE_STATUS_NOT;
			new ModelVideoDB().update(mLocalVideo.transferId,
					ModelVideo.RELEASE_STATUS_NOT);
		}
		super.onBackPressed();
	}
	
	//------------------------------------------------------------------------------------
	protected void initGridData() {
		// Preselects every bound account only when visibility is public, and removes accounts
		// hidden in the publish screen through the iterator so the adapter never shows them.
		boolean visiAll = (mVisiIndex == 0);
		List<SyncAccount> ls = SyncAccountService.getService().getAccounts();
		if (ls != null) {
			for (Iterator<SyncAccount> it = ls.iterator(); it.hasNext();) {
				SyncAccount account = it.next();
				if (account.binded==1 && visiAll) {
					account.toShare = true;
				}
				if (account.isHideInPublish())
					it.remove();
			}
		}
		mGridAdapter.setListItems(ls);
	}	
	//index 0-3
	private void setVisiTab(int index) {
		// The product mVisiIndex * index is zero only when one side is 0, so share flags change
		// only when crossing into or out of public: 0 to 3 clears all, 2 to 0 checks every bound
		// account, 1 to 3 leaves them alone.
		if(index!=mVisiIndex){
			// 标记发生变更，同时变更其它内容
			if (mVisiIndex * index == 0) {
				boolean visiAll = (index == 0);
				List<SyncAccount> ls = mGridAdapter.getListItems();
				if (ls != null) {
					for (SyncAccount account:ls) {
						if (visiAll&& account.binded==1) {
							account.toShare = true;
						}else
							account.toShare = false;
					}
					mGridAdapter.notifyDataSetChanged();
				}
			}
		}
		// The label is rewritten even when the index is unchanged, which drops any "(count)"
		// suffix set in onActivityResult.
		mVisiIndex = index;
		((TextView) findViewById(R.id.visi_des)).setText(visi_des_arr[mVisiIndex]);
		
	}
	
	/**
	 * Builds the fallback description used when the text is empty: an optional prefix, the city if
	 * located, then the file's modification time as zero-padded year/month/day hour:minute.
	 */
	private String formatDefalutDes(){
		Calendar calendar;
		long time=0;
		StringBuilder sb = new StringBuilder();
		if(mLocalVideo!=null && mLocalVideo.storePath!=null){
			File file = new File(mLocalVideo.storePath);
			String city = mBaiduLocService.getCity();
			long now = System.currentTimeMillis();
			// Math.abs lets a file time slightly in the future still count as recent.
			time = Math.abs((now-file.lastModified()));
			// "拍摄于" only for a private video modified within the last hour (3,600,000 ms);
			// otherwise "分享于" when a city is known, else no prefix.
			if (time < 60 * 60 * 1000 && mLocalVideo.isPrivate())
				sb.append("拍摄于");
			else {
				if (city != null) {
					sb.append("分享于");
				} else
					sb.append("");
			}
			if (city != null) {
				sb.append(" " + city);
			}
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(file.lastModified());
			// Calendar.MONTH is zero-based, hence the +1.
			String timeString = String.format(" %1$04d/%2$02d/%3$02d %4$02d:%5$02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			sb.append(timeString);
			return sb.toString();
		}else
			return "分享视频";
	}
	
	//------------------------------------------------------------------------------------
	private class ViewHolder {
		ImageView logo;
		TextView title;
		ImageView checkView;
	}
	
	/**
	 * Draws each sync account as logo, title and check mark; accounts that cannot be shared get a
	 * grayscale logo.
	 */
	private class GridAdapter extends ListBaseAdapter<SyncAccount>
	{
		LayoutInflater mInflater = LayoutInflater.from(PublishAct.this);
		ColorMatrixColorFilter colorMatrixFilter;

		public GridAdapter() {
			ColorMatrix cm=new ColorMatrix();
			// Saturation 0 turns the logo gray.
			cm.setSaturation(0);
			this.colorMatrixFilter = new ColorMatrixColorFilter(cm);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;	
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.account_share_grid_item, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.logo);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.checkView = (ImageView) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SyncAccount t = getItem(position);
			SyncAccountService service = SyncAccountService.getService();
			
			Drawable draw = service.getLogo(t);
			// The WeChat entry always uses its own drawable and title instead of the account's.
			if(t.isWX())
				draw = MyEnvironment.getDrawable(R.drawable.share_wx_friend);			
			holder.title.setText(t.isWX()?"微信朋友圈":t.accountName);
			// && binds tighter than ||, so this reads binded==1 || (isWX && isWXInstall): a WeChat
			// entry is usable only when WeChat is installed.
			if ( t.binded==1 || t.isWX() && isWXInstall) {// 已绑定
				holder.checkView.setVisibility(t.toShare?View.VISIBLE:View.GONE);
				holder.logo.setImageDrawable(draw);
			} else {// 未绑定
				holder.checkView.setVisibility(View.GONE);
				if(draw!=null){
					draw.mutate();// 只对自己变
					draw.setColorFilter(colorMatrixFilter);
				}
				holder.logo.setImageDrawable(draw);
			}
			return convertView;
		}
	}
	
	/**
	 * Taps are handled in order: non-public visibility asks to switch to public; WeChat toggles
	 * only if installed; an unbound account opens its login screen; a bound one toggles its check
	 * mark.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View imgView, int pos, long time) {
			SyncAccount account = mGridAdapter.getItem(pos);
			if(mVisiIndex!=0){
				AlertDlg2 dlg = new AlertDlg2(PublishAct.this,"是否公开?");
				dlg.setDes("视频发布选择【公开播放】,才可同步到新浪微博、QQ空间等平台");
				dlg.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setVisiTab(0);
					}
				});
				dlg.show();
				
			}else if(account.isWX()){
				if(isWXInstall){
					account.toShare = !account.toShare;
					imgView.findViewById(R.id.check).setVisibility(account.toShare?View.VISIBLE:View.GONE);
				}else
					Toast.makeText(PublishAct.this, "请安装微信", Toast.LENGTH_SHORT).show();
				return;
			}else if (account.binded != 1) {
				// Set before the permission check, so the grid is redrawn on the next resume even
				// if no login screen opened.
				mBinding = true;
				if (AppHelper.checkGuestPermission(PublishAct.this, account)) {
					// The account reaches the login activity through the cache, not the intent.
					CacheService.set("SyncAccount", account);
					startActivity(new Intent(PublishAct.this,account.getLoginActClass()));
				}
			} else {
				account.toShare = !account.toShare;
				// 取反了
				imgView.findViewById(R.id.check).setVisibility(account.toShare?View.VISIBLE:View.GONE);
			}
		}
	}
	
	/**
	 * Runs the publish in the background; doInBackground reads the activity's fields and
	 * onPostExecute picks the next screen.
	 */
	private class LoadAsync  extends LoaderAsyncTask {
		String _wxSharePostId;
		
		public LoadAsync(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			String des = mViewHelper.getEdit();
			// An empty text is replaced by the generated description, which is stored on the
			// video.
			if(Helper.isNullEmpty(des))
				des = formatDefalutDes();
			if (mLocalVideo == null)
				mLocalVideo = new ModelVideo();
			mLocalVideo.des = des;

			PublishObject.Param param = new PublishObject.Param();
			param.visibility = visibitys[mVisiIndex];

			if (mVisiIndex == 0) {
				// Sync accounts are sent only for public visibility and only when at least one is
				// checked; otherwise syncAccs stays unset.
				String sa = getAccountsChecked();

				if (sa != null && sa.length() > 0) {
					param.syncAccs = sa;
				}
			}

			param.lbsInfo = mViewHelper.getLbs();
			
			if (mCommitLibraryID != null) {
				mLocalVideo.libraryID = mCommitLibraryID;
			}

			// Only positive link ids are copied; -1 leaves the video's linkId as it was.
			if (mVlinkId > 0) {
				mLocalVideo.linkId = mVlinkId;
			}

			// VISIBILITY_SPECIAL comes from dialog index 2, the chosen-users mode. Only then are the
			// picked uids sent.
			if (param.visibility == VBlog.VISIBILITY_SPECIAL) {
				param.toUids = mSpecialUids;
			}

			boolean ret = PublishObject.publish(mTransferId, mLocalVideo,param, PublishAct.this);
			// The WeChat share needs a post id that exists only after the transfer begins, so this
			// thread blocks up to 7000 ms; if no id is set by then, onPostExecute forwards
			// directly.
			if(ret && mLocalVideo.publishObject!=null && param.syncAccs!=null)
			{
				// 同步到微信时，等待上传开始以取得分享用的postId
				if (param.syncAccs.indexOf("40") != -1) {
					TransferService.getService().waitTransferStarted(mLocalVideo.publishObject, 7000);
					_wxSharePostId = mLocalVideo.publishObject.mPostId;
				}
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure.
			if (result == null){ result = false; }
			if(result){
				mPublishOk = true;
				if(_wxSharePostId==null)
					forwardNext();
				else{
					Intent intent = new Intent(PublishAct.this,RequestWxAct.class).
							putExtra("SceneSession", false).
							putExtra("WxSharePostId",_wxSharePostId).
							putExtra("WxShareDes", mLocalVideo.des);
					startActivity(intent);
					mResumeForward=true;
				}
			} else {
				this.mToastStr = "视频发布操作失败！";
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reloads sync accounts after a login change; on success the grid is rebuilt with the
	 * public-visibility preselection.
	 */
	private class AsyncRefreshSyncAccountView extends LoaderAsyncTask {
		public AsyncRefreshSyncAccountView() {
			super(PublishAct.this, R.string.txt_refreshing, false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return SyncAccountService.getService().loadSyncAcc(false);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initGridData();
				mGridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Joins the accoutId of every checked account with commas and trims the trailing comma, e.g.
	 * ids 3 and 7 give "3,7"; with none checked or a null list the result is an empty string.
	 */
	public String getAccountsChecked() {
		StringBuilder sBuilder = new StringBuilder();
		List<SyncAccount> ls = mGridAdapter.getListItems();
		if (ls != null) {
			for (SyncAccount synAcc : ls) {
				if (synAcc.toShare) {
					sBuilder.append(synAcc.accoutId).append(",");
				}
			}
			if (sBuilder.length() > 1)
				sBuilder.setLength(sBuilder.length() - 1);
		}
		return sBuilder.toString();
	}
	
	private void forwardNext(){
		// REORDER_TO_FRONT brings an existing ModelVideoAct forward instead of stacking a new one;
		// this screen then finishes.
		Intent intentNext = new Intent(this, ModelVideoAct.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intentNext);
		finish();
		Toast.makeText(this, "视频发布操作成功", Toast.LENGTH_SHORT).show();
		
	}
	
	private void loadControls() {
		// Submit and the link button get their listeners separately below, the link one only with
		// the right.
		int[] ids = { R.id.back,R.id.layout_visi,R.id.count_watcher};
		for(int id:ids){
			findViewById(id).setOnClickListener(this);
		}		
		
		TextView mTopbarTitle = (TextView) this.findViewById(R.id.back);
		mTopbarTitle.setText("取消");
		mTopbarTitle = (TextView) this.findViewById(R.id.submit);
		mTopbarTitle.setText("发布");
		mTopbarTitle.setVisibility(View.VISIBLE);
		mTopbarTitle.setOnClickListener(this);
		View vlinkIcon = this.findViewById(R.id.insert_vlink);
		LoginUser lu =CacheService.getLoginUser(); 
		// The link right allows inserting a link. Without it the button is hidden.
		if(lu!=null && (lu.uRight&LoginUser.RIGHT_BIT_LINK)!=0)
			vlinkIcon.setOnClickListener(this);
		else
			vlinkIcon.setVisibility(View.GONE);
		
		mEditText = ((EditText) this.findViewById(R.id.content));
		mEditText.setOnClickListener(this);
		
		// 自动生成的描述（拍摄于/分享于）不回填
		if (mLocalVideo != null && mLocalVideo.des!=null && !mLocalVideo.des.contains("拍摄于") && !mLocalVideo.des.contains("分享于")) {
			mEditText.setText(mLocalVideo.des);
		}
		// A cached topic overrides any restored description; the same text is later checked by the
		// visibility dialog's warning.
		if ((mTopicJoin = (String) CacheService.get("CameraTopic", true)) != null) {
			mEditText.setText(mTopicJoin);
		}
	
		GridView gridView = (GridView) findViewById(R.id.grid);
		mGridAdapter = new GridAdapter();
		// initGridData runs before setAdapter, so the first draw already has the filtered list and
		// its preselection.
		initGridData();
		gridView.setAdapter(mGridAdapter);
		gridView.setOnItemClickListener(new ItemClickListener());
		
	}
}
