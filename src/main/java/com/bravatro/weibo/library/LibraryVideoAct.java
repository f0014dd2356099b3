/*
 * Shows the videos of one library as a paged list, with a header for the creator and a bottom bar
 * whose buttons depend on the viewer's relation to the library. The Library object and the calling
 * list's adapter arrive through CacheService, put there by startAct. If they are absent, only an
 * ID and name come as intent extras and the library is fetched in the background. Clicks go
 * through onClick to AsyncClick, which makes the server call in doInBackground and then updates
 * mLibrary, item gene bits and adapters in onPostExecute. LoadeOther either follows quietly before
 * a commit or fetches the count of pending videos for the creator.
 */
package com.bravatro.weibo.library;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.square.SquareAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

/**
 * 视频筐内视频
 * 
 */

public class LibraryVideoAct extends ListActivity implements View.OnClickListener {
	/**
	 * Null when opened with extras only, until LoadAsync or the refresh action loads it; its
	 * relation, ableCommit and uid decide which bar buttons are shown.
	 */
	Library mLibrary;
	/**
	 * Header row with the creator's avatar, verify sign and nick name, hidden while mLibrary is
	 * null.
	 */
	View mHeadViewAuthor;
	/**
	 * -1 means no ID was passed, and onCreate then finishes at once.
	 */
	long mLibraryID;
	/**
	 * Also acts as a flag: while null, LoadAsync fetches the library and then fills in the title,
	 * header and bar.
	 */
	String mLibraryName;
	LibraryVideoAdapter mAdapter;
	/**
	 * Adapter of the calling list, may be null; it is notified or trimmed when this library is
	 * edited, deleted or unfollowed here.
	 */
	ListBaseAdapter<Library> mLibraryAdapter;
	/**
	 * isManageMode toggles per-item action buttons; isDoEdit marks that the edit screen was
	 * opened; isAdapterFollowing means the calling list holds followed libraries, so an unfollow
	 * removes this one from it.
	 */
	boolean isManageMode, isDoEdit,isAdapterFollowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These values are put by startAct; when they are absent the activity falls back to the
		// intent extras.
		mLibrary = (Library) CacheService.get("Library", true);
		mLibraryAdapter = (ListBaseAdapter) CacheService.get("LibraryAdapter", true);
		isAdapterFollowing = getIntent().getBooleanExtra("AdapterFollowing", false);

		if (mLibrary == null) {
			Intent intent = getIntent();
			mLibraryName = intent.getStringExtra("LibraryName");
			mLibraryID = intent.getLongExtra("LibraryID", -1);
			// Without an ID nothing can be loaded, so the screen closes before any layout is set.
			if (mLibraryID == -1) {
				finish();
				return;
			}
		} else {
			mLibraryName = mLibrary.lname;
			mLibraryID = mLibrary.lid;
		}
		// Falls back to a generic title while the name is unknown; LoadAsync sets the real one
		// later.
		new BaseFrameHead(this, R.layout.library_video_list, BaseFrameUser.BAR_VISIBLE_BACK, mLibraryName == null ? "筐-视频" : "筐-" + mLibraryName);
		loadControls();
		// Source 0 marks the first load, apart from the refresh, headview and footview sources.
		new LoadAsync(0).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen can raise the ListRefresh flag; the list then reloads as if the refresh
		// button were pressed.
		if (CacheService.consumeBool("ListRefresh"))
			new LoadAsync(R.id.refresh).execute();
		// LoadAsync and the edit screen share this same Library object, so a renamed library shows
		// in the title on return.
		if (isDoEdit) {
			mLibraryName = mLibrary.lname;
			((TextView)findViewById(R.id.title)).setText("筐-"+mLibraryName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The caller's list is notified only after an edit, since it holds the same object that
		// was changed.
		if (isDoEdit) {
			if (mLibraryAdapter != null)
				mLibraryAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			// Before the library is loaded this button fetches it; afterwards it toggles manage
			// mode.
			if (mLibrary == null)
				new AsyncClick(v.getId(), -1).execute();
			else
				switchManageVideo();
			break;
		case R.id.ad_close:
			findViewById(R.id.layout_pengdingCount).setVisibility(View.GONE);
			break;
		case R.id.imgActL:
		case R.id.imgActM:
			// The tag is read as the item's adapter position; AsyncClick looks up the blog from
			// it.
			int itemPos = (Integer) v.getTag();
			new AsyncClick(v.getId(), itemPos).execute();
			break;
		case R.id.imgActR:
			// Removal asks for confirmation first, and the dialog listener runs the same
			// AsyncClick.
			new AlertDlg2(this, "确认把本视频从当前视频筐中移出?", v).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(v.getId(), (Integer) v.getTag()).execute();
				}
			}).show();
			break;
		case R.id.layout_bar_commit:
			if (!mLibrary.ableCommit)
				Toast.makeText(this, "本视频筐暂关闭了投放视频！", Toast.LENGTH_SHORT).show();
			else {
				// Committing into a library not yet followed also follows it first.
				if (mLibrary.relation == Library.RELATION_NO)//投放视频时关注本视频筐
					new LoadeOther(R.id.layout_bar_follow).execute();
				String items[] = { "新拍视频", "本地视频", "已发布的视频", "投视频帮助" };
				new AlertDlg2(this, items, v).setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choices 0 and 1 pass the target library through the CameraCommitLib key;
						// choice 2 passes ID and name as extras and adds PassStyleMan when the
						// library has that style and the viewer is not its creator; choice 3 opens
						// a help page in WebviewAct.
						switch (which) {
						case 0:
							CacheService.set("CameraCommitLib", mLibraryID);
							startActivity(new Intent(LibraryVideoAct.this, CameraAct.class));
							break;
						case 1:
							CacheService.set("CameraCommitLib", mLibraryID);
							startActivity(new Intent(LibraryVideoAct.this, ModelVideoAct.class));
							break;
						case 2:
							Intent intent = new Intent(LibraryVideoAct.this, LibraryCommit2Act.class)
									.putExtra("LibraryID", mLibraryID).putExtra("LibraryName", mLibraryName);
							if (mLibrary.isPassStyleMan() && CacheService.getUid() != mLibrary.uid)
								intent.putExtra("PassStyleMan", true);
							startActivity(intent);
							break;
						case 3:// 帮助
							intent = new Intent(LibraryVideoAct.this, WebviewAct.class).putExtra("Url",
									"http://www.video-site.example/html/spkyd.php").putExtra("Title", "使用帮助");
							startActivity(intent);
							break;
						}
					}
				}).show();
			}
			break;
		case R.id.layout_bar_follow:
		case R.id.layout_bar_pin:
			new AsyncClick(v.getId(), -1).execute();
			break;
		case R.id.layout_bar_edit:
			// The edit screen gets the same Library object; isDoEdit makes onResume and onDestroy
			// pick up its changes.
			CacheService.set("Library", mLibrary);
			startActivity(new Intent(this, LibraryEditAct.class));
			isDoEdit = true;
			break;
		case R.id.layout_bar_stop:
			// Reopening commits runs without a prompt; closing them asks for confirmation first.
			if (!mLibrary.ableCommit)
				new AsyncClick(v.getId(), -1).execute();
			else
				new AlertDlg2(this, "关闭投放后 本视频筐将停止接受任何投放的视频！", v, true).setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncClick(v.getId(), -1).execute();
					}
				}).show();
			break;
		case R.id.layout_bar_del:
			// The id is copied into a final local so the dialog listener can use it.
			final int id = v.getId();
			new AlertDlg2(this, "确认删除当前视频筐: " + mLibraryName, v, true).setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(id, -1).execute();
				}
			}).show();
			break;
		case R.id.layout_pengdingCount:
			startActivity(new Intent(this, LibraryVideoPendingAct.class).putExtra("LibraryID", mLibraryID));
			v.setVisibility(View.GONE);
			break;
		// Pull-to-refresh header and load-more footer clicks come in through
		// setOutterClickListener and reload the list with their own id as source.
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.layout_head_user:
			AppHelper.goHomePage(this, mLibrary.uid, mLibrary.nickName);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions count the header rows, so they are subtracted; with the author header,
		// position 1 is adapter item 0.
		VBlog item = mAdapter.getItem(position - getListView().getHeaderViewsCount());
		AppHelper.detailBlog(item, mAdapter, this);
	}

	private void loadControls() {
		int[] resIds = { R.id.back, R.id.refresh, R.id.layout_bar_commit, R.id.layout_bar_follow, R.id.layout_bar_pin, R.id.layout_bar_edit,
				R.id.layout_bar_stop, R.id.layout_bar_del };
		for (int id : resIds)
			findViewById(id).setOnClickListener(this);
		// The header is added before setListAdapter, which older ListView versions require.
		View view = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_head_user, null);
		mHeadViewAuthor = view.findViewById(R.id.layout_head_user);
		mHeadViewAuthor.setOnClickListener(this);
		getListView().addHeaderView(view);
		freshenHeadViewAuthor();
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("当前视频筐内没有视频.");
		mAdapter = new LibraryVideoAdapter(this, LibraryVideoAdapter.VIEW_VIDEO_LIBRARY);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
		// Bar visibility depends on mLibrary and is run again once the library is loaded.
		freshenFullLibraryRelate();
	}

	private void switchManageVideo() {
		// Manage mode is toggled only when relation is RELATION_MANAGER.
		if (mLibrary == null || mLibrary.relation != Library.RELATION_MANAGER)
			return;
		// Each press flips the mode, and the adapter redraws its rows with or without the item
		// action buttons.
		isManageMode = !isManageMode;
		mAdapter.setAbleAction(isManageMode);
		mAdapter.notifyDataSetChanged();
	}

	private void freshenHeadViewAuthor() {
		if (mLibrary != null) {
			LoaderService.getService().drawView((ImageView) mHeadViewAuthor.findViewById(R.id.user_profile), mLibrary);
			AccountInfo.drawVerify((ImageView) mHeadViewAuthor.findViewById(R.id.verify_sign), mLibrary.verifyType);
			((TextView) mHeadViewAuthor.findViewById(R.id.nick_name)).setText(Html.fromHtml("<font color=#817f7f>(创建者)</font> "
					+ mLibrary.nickName));
			mHeadViewAuthor.setVisibility(View.VISIBLE);
		} else
			mHeadViewAuthor.setVisibility(View.GONE);
	}

	/**
	 * Three cases: no library yet enables managing and hides the bar; the creator sees edit, stop
	 * and delete but no follow; any other viewer loses managing and sees only commit, follow and
	 * pin.
	 */
	private void freshenFullLibraryRelate() {
		if (mLibrary == null) {
			mAdapter.setAbleManage(true);
			findViewById(R.id.layout_bar).setVisibility(View.GONE);
		} else if (mLibrary.uid == CacheService.getUid()) {
			mAdapter.setAbleManage(true);
			findViewById(R.id.layout_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_bar_left_empty).setVisibility(View.GONE);
			findViewById(R.id.layout_bar_right_empty).setVisibility(View.GONE);

			findViewById(R.id.layout_bar_follow).setVisibility(View.GONE);
			freshenStopView();
		} else {
			mAdapter.setAbleManage(false);
			findViewById(R.id.layout_bar).setVisibility(View.VISIBLE);

			findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);
			findViewById(R.id.layout_bar_del).setVisibility(View.GONE);
			findViewById(R.id.layout_bar_stop).setVisibility(View.GONE);
			freshenFollowView();
		}
		// For example, opened from extras with a name but no Library, the button is shown with the
		// manage icon, and its first press loads the library.
		if ((mLibrary == null || mLibrary.uid == CacheService.getUid()) && mLibraryName != null) {
			ImageView img = (ImageView) findViewById(R.id.refresh);
			img.setImageResource(R.drawable.top_manage_selector);
			img.setVisibility(View.VISIBLE);
		}
	}

	private void freshenFollowView() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.layout_bar_follow);
		// A followed library offers unfollow; every other relation offers follow.
		if (mLibrary.relation == Library.RELATION_FOLLOW) {
			((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.bar_library_unfollow);
			((TextView) parent.getChildAt(1)).setText("取消关注");
		} else {
			((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.bar_library_follow);
			((TextView) parent.getChildAt(1)).setText("加关注");
		}
	}

	private void freshenStopView() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.layout_bar_stop);
		// Shows the action that would flip ableCommit: stop while commits are open, restart while
		// closed.
		if (mLibrary.ableCommit) {
			((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.bar_library_stop);
			((TextView) parent.getChildAt(1)).setText("关闭投放");
		} else {
			((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.bar_library_restart);
			((TextView) parent.getChildAt(1)).setText("开启投放");
		}
	}
	
	/**
	 * Both objects go into CacheService for onCreate to read; the adapter lets this screen update
	 * the caller's list.
	 */
	public static void startAct(Library library,LibraryAdapter adapter,Activity activity){
		CacheService.set("Library", library);
		CacheService.set("LibraryAdapter", adapter);
		activity.startActivity(new Intent(activity, LibraryVideoAct.class));
	}
	
	/**
	 * One task per click; mViewClicked selects the action both in doInBackground and in
	 * onPostExecute, and itemPos is -1 for bar actions.
	 */
	private class AsyncClick extends LoaderAsyncTask {
		VBlog itemBlog;
		int itemPos;

		public AsyncClick(int viewSrc, int pos) {
			super(LibraryVideoAct.this);
			mViewClicked = viewSrc;
			itemPos = pos;
			// The blog is looked up on the UI thread when the task is built, so it is fixed before
			// the background work starts.
			if (itemPos >= 0)
				itemBlog = mAdapter.getItem(itemPos);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			boolean ret = false, bitSet;
			switch (mViewClicked) {
			case R.id.refresh:
				if (mLibrary == null)
					mLibrary = service.loadLibrary(mLibraryID);
				ret = mLibrary != null;
				break;
			case R.id.imgActL:
				// Each action sends the opposite of the current bit, and the local bit is flipped
				// only when the call returns true.
				bitSet = (itemBlog.gene & VBlog.GENE_BIT_LIBRARY_TOP) != 0;
				ret = service.doVideoAction(mLibrary.lid, itemBlog.vId, bitSet ? "untop" : "top", null);
				// Only index 0 is checked, before the new item moves to the top. If the new top
				// call succeeded and it carries the top bit, it is untopped on the server and
				// locally.
				if (ret && !bitSet && mAdapter.getCount() > 3) {//又顶了新的,取消旧的置顶
					VBlog tmp = mAdapter.getItem(0);
					if ((tmp.gene & VBlog.GENE_BIT_LIBRARY_TOP) != 0) {
						service.doVideoAction(mLibrary.lid, tmp.vId, "untop", null);
						tmp.gene &= ~VBlog.GENE_BIT_LIBRARY_TOP;
					}
				}
				if (ret) {
					if (bitSet)
						itemBlog.gene &= ~VBlog.GENE_BIT_LIBRARY_TOP;
					else {
						itemBlog.gene |= VBlog.GENE_BIT_LIBRARY_TOP;
						// An item already at position 0 stays put; any other item moves to the
						// top, and only then is the success toast set.
						if (itemPos != 0) {
							mAdapter.removeItem(itemPos);
							mAdapter.addItem(0, itemBlog);
							mToastStr = "成功置顶！";							
						}
					}
				}
				break;
			case R.id.imgActM:
				// The elite bit follows the same pattern as the top bit, without moving the item.
				bitSet = (itemBlog.gene & VBlog.GENE_BIT_LIBRARY_ELITE) != 0;
				ret = service.doVideoAction(mLibrary.lid, itemBlog.vId, bitSet ? "ungene" : "gene", null);
				if (ret) {
					if (bitSet)
						itemBlog.gene &= ~VBlog.GENE_BIT_LIBRARY_ELITE;
					else
						itemBlog.gene |= VBlog.GENE_BIT_LIBRARY_ELITE;
				}
				break;
			case R.id.imgActR:
				// The item leaves the list only in onPostExecute, by its saved position.
				ret = service.doVideoAction(mLibrary.lid, itemBlog.vId, "delete", null);
				break;
			case R.id.layout_bar_follow:
				// Relation is not changed here. On success onPostExecute flips it.
				return mLibrary.relation != Library.RELATION_FOLLOW ? service.follow(mLibrary.lid) : service.followCancel(mLibrary.lid);
			case R.id.layout_bar_pin:
				// The square list is fetched before the follow call. A library not yet followed is
				// followed even if the pin then fails.
				List<SquareItem> lSquareItems = getPinnedSquare();
				if (mLibrary.relation == Library.RELATION_NO)
					service.follow(mLibrary.lid);// 先去加关注
				// A null list means loading the square failed and ret stays false; an empty list
				// means the library is already on the square.
				if (lSquareItems != null) {
					if (lSquareItems.size() > 0) {
						VBlogService vBlogService = new VBlogService();
						mService = vBlogService;
						ret = vBlogService.putSquare(lSquareItems);
						if (ret) {
							mToastStr = "本视频筐已成功移到广场！";
							CacheService.setBool(SquareAct.REFRESH_VIEW_SQUARE);
						}
					} else {
						ret = true;
						mToastStr = "本视频筐已存在于广场！";
					}
				}
				break;
			case R.id.layout_bar_stop:
				// The server action is chosen from the current flag, which onPostExecute flips on
				// success.
				ret = service.doAction(mLibrary.lid, mLibrary.ableCommit ? "stop"
						: "restart");
				break;
			case R.id.layout_bar_del:
				ret = service.doAction(mLibrary.lid, "delete");
				break;
			}
			return ret;
		}

		/**
		 * Returns null if the square cannot be loaded, an empty list if this library already has a
		 * cell, and otherwise the whole list with one empty cell filled with this library.
		 */
		private List<SquareItem> getPinnedSquare() {
			VBlogService service = new VBlogService();
			List<SquareItem> ls = service.loadSquare(false, false, false);
			if (ls != null) {
				int yEnd = 0;
				SquareItem itemNull = null;
				String lid = mLibraryID + "";
				for (SquareItem item : ls)
					if (SquareItem.TYPE_LIBRARY.equals(item.type) && lid.equals(item.param)) {
						ls.clear();
						return ls;
					}
				//寻找空位
				for (SquareItem item : ls) {
					if (SquareItem.TYPE_NULL.equals(item.type)) {
						itemNull = item;
						break;
					}
					if (item.locationInt[1] + item.locationInt[3] > yEnd)
						yEnd = item.locationInt[1] + item.locationInt[3];
				}
				// Appends a row of three empty cells below yEnd, each cols/3 wide and rows (or
				// cols/3) high, built for x = 2, 1, 0, so the last one, at the left, gets the
				// library. Example: cols 6, rows 0, yEnd 4 gives unit 2 and cells "4,4,2,2",
				// "2,4,2,2", "0,4,2,2".
				if (itemNull == null) {
					int unit = SquareItem.cols / 3, x = 3, yUnit = SquareItem.rows > 0 ? SquareItem.rows : unit;
					while (--x > -1) {
						itemNull = new SquareItem();
						itemNull.type = SquareItem.TYPE_NULL;
						itemNull.location = x * unit + "," + yEnd + "," + unit + "," + yUnit;
						ls.add(itemNull);
					}
				}
				itemNull.fillLibrary(mLibrary);
				return ls;
			}
			return null;
		}

		// Callback in main thread, update UI
		@Override
		protected void onPostExecute(Boolean result) {
			// The UI is updated only on success; the base class handling runs last in every case.
			if (result)
				switch (mViewClicked) {
				case R.id.refresh:
					freshenHeadViewAuthor();
					freshenFullLibraryRelate();
					// Only the creator gets the pending-video count fetched.
					if (mLibrary.uid == CacheService.getUid())
						new LoadeOther(0).execute();
					break;
				case R.id.imgActL:
				case R.id.imgActM:
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.imgActR:
					mAdapter.removeItem(itemPos);
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.layout_bar_follow:
					// A followed library becomes unfollowed, and any other relation becomes followed.
					mLibrary.relation = mLibrary.relation == Library.RELATION_FOLLOW ? Library.RELATION_NO
							: Library.RELATION_FOLLOW;
					freshenFollowView();
					// A list of followed libraries drops this one once it is unfollowed.
					if(isAdapterFollowing && mLibrary.relation == Library.RELATION_NO){
						mLibraryAdapter.removeItem(mLibrary);
						mLibraryAdapter.notifyDataSetChanged();
					}
					break;
				case R.id.layout_bar_stop:
					mLibrary.ableCommit = !mLibrary.ableCommit;
					freshenStopView();
					break;
				case R.id.layout_bar_del:
					if (mLibraryAdapter != null && mLibrary != null) {
						mLibraryAdapter.removeItem(mLibrary);
						mLibraryAdapter.notifyDataSetChanged();
					}
					// The screen closes after a delete even when there is no caller adapter to
					// update.
					finish();
					break;
				}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads one page of blogs, using the base class's page index and freshen flag, and loads the
	 * library too when it is still unknown.
	 */
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(LibraryVideoAct.this, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			mListData = service.loadBlogs(mLibraryID, false, getPageRowIndex(), mDoFreshen);
			// The library is fetched only while its name is unknown and the blogs loaded.
			if (mLibraryName == null && mListData != null)
				mLibrary = service.loadLibrary(mLibraryID);
			return mListData != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After a load that brought the library, the title, header and bar are filled in once.
			if (mLibraryName == null && mLibrary != null) {
				mLibraryName = mLibrary.lname;
				((TextView) findViewById(R.id.title)).setText("筐-" + mLibraryName);
				freshenHeadViewAuthor();
				freshenFullLibraryRelate();
			}
			// The creator's pending count is fetched again after every load except load-more.
			if (mLibrary != null && mLibrary.uid == CacheService.getUid() && mViewClicked != R.id.footview)
				new LoadeOther(0).execute();
			// A failed load caused by a deleted library closes the screen.
			if (!result && mService.isErr(ConstService.ERR_CODE_LIB_DELED))
				finish();
		}
	}

	/**
	 * With source layout_bar_follow it only follows, ignoring the result; any other source fetches
	 * the pending count, which stays 0 in follow mode.
	 */
	private class LoadeOther extends AsyncTask<Void, Void, Boolean> {
		int pendingCount, viewSrc;

		public LoadeOther(int _viewSrc) {
			viewSrc = _viewSrc;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (viewSrc == R.id.layout_bar_follow)
				new LibraryService().follow(mLibrary.lid);
			else
				pendingCount = new LibraryService().getPendingBlogCount(mLibraryID);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The notice is shown only for a positive count; its listeners are attached here and
			// its slide-in animation restarts on each show.
			if (pendingCount > 0) {
				TextView tv = (TextView) findViewById(R.id.txtPengdingCount);
				tv.setText("有" + pendingCount + "条视频等待采用");
				View layout = findViewById(R.id.layout_pengdingCount);
				layout.setOnClickListener(LibraryVideoAct.this);
				findViewById(R.id.ad_close).setOnClickListener(LibraryVideoAct.this);
				layout.clearAnimation();
				layout.startAnimation(AnimationUtils.loadAnimation(LibraryVideoAct.this, R.anim.slide_in_up_notice));
				layout.setVisibility(View.VISIBLE);
			}
			if (result && viewSrc == R.id.layout_bar_follow)
				freshenFollowView();
		}
	}
}
