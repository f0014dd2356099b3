/*
 * Shows a user's badges in a four-column draggable grid and lets the owner reorder and delete
 * them. onCreate resolves the user id, builds the empty grid in loadControls and starts LoadAsync,
 * which fills badgeList; its onPostExecute turns the list into cells through layoutBadgeCell, and
 * each cell carries its Badge as tag. A long press turns on edit mode, which shows the delete
 * crosses collected in imageList; tapping a cross removes the cell and deletes the badge through
 * AsynClick. Leaving the screen sends the current cell order back through AsynClick when it
 * differs from badgeList.
 */
package com.bravatro.weibo.mall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.TipsToast;

import java.util.ArrayList;
import java.util.List;

import widget.drag.DragableFrameLayout;
import widget.drag.SquareView;

/**
 * 勋章展示及编辑界面。
 * 
 */
public class BadgeActivity extends BaseActivity implements View.OnClickListener {
	LoaderService imgService;

	LinearLayout layoutRoot;
	SquareView mSquareEditView;
	SquareLongClickListener mLongClickListener;
	/**
	 * Delete crosses of every cell built so far, kept so intoEditMode and outEditMode can show or
	 * hide them together.
	 */
	List<ImageView> imageList = new ArrayList<ImageView>();
	int mCounter;
	long mUid;
	/**
	 * isSelf is false when another user's badges are shown; delVisible is true while the crosses
	 * are visible, and it makes Back leave edit mode instead of the screen.
	 */
	boolean isSelf = true, delVisible;
	/**
	 * Badges as last loaded, in server order; AsynClick compares the grid order against this list
	 * before saving.
	 */
	List<Badge> badgeList;
	TipsToast mTipsToast;
	private String mInitFocusBadgeId; // 需要定向气泡提示的勋章id
	/**
	 * Half-margin size in pixels, used as grid padding and as padding around each delete cross.
	 */
	int mPaddingSquareItem;

	public BadgeActivity() {
		mLongClickListener = new SquareLongClickListener();
		imgService = LoaderService.getService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent() ;
		// A missing UId extra leaves -1, which is replaced by the signed-in user's own id.
		mUid = it.getLongExtra("UId", -1L);
		mInitFocusBadgeId = it.getStringExtra("FocusBadgeId");
		if (mUid == -1L)
			mUid = CacheService.getUid();

		String title = "我的勋章" ;
		String nick  = "长按任意勋章可排序、删除" ;
		
		// For another user the title changes and the reorder/delete hint is blanked.
		if (CacheService.getUid() != mUid) {
			isSelf = false;
			title = "Ta的勋章" ;
			nick  = "" ;
		}
		
		// BaseFrameHead is given the badge layout, so the findViewById calls that follow depend on
		// it running first.
		new BaseFrameHead(this, R.layout.badge, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, title);
		TextView txtNick = (TextView) findViewById(R.id.nick);
		txtNick.setText(nick);
		
		// Must be read before loadControls, which pads the grid with it.
		mPaddingSquareItem = getResources().getDimensionPixelSize(R.dimen.marginHalf);
		loadControls();
		new LoadAsync(this, R.id.refresh).execute();
	}

	protected void onDestroy() {
		// Dismisses any badge tip still showing so it does not outlive the activity.
		if (mTipsToast != null)
			mTipsToast.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A cross sits directly inside its cell, so v's parent is the cell, and that cell holds
		// the Badge as tag.
		case R.id.square_edit_del:
			AlertDlg2 alert = new AlertDlg2(this, "确认删除勋章?", true);
			alert.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The cell leaves the grid at once, before the server delete runs, and the
					// delete's result is not read afterwards.
					mSquareEditView.removeCell((View) v.getParent());
					Badge badge = (Badge) ((View) v.getParent()).getTag();
					new AsynClick(v.getId(), badge).execute();
				}
			}).show();
			break;
		// Cells carry this id and their Badge as tag; tapping one shows that badge's tip anchored
		// to the cell.
		case R.id.layout_badge_drag:
			Badge badge = (Badge) v.getTag();
			alertBadgeTips(v, badge);
			break ;
		case R.id.help_get_badge:
			startActivity(IntentFactory
					.getWebIntent(this, "http://mall.shop.example/static/mediaAsk",
							"如何获得勋章", ""));
			break;
		case R.id.back:
			// While edit mode is on, Back only leaves edit mode; a second press leaves the screen.
			if (delVisible) {
				outEditMode();
				break;
			}
			// Starts the order save before finish; the task reads the grid cells in the
			// background.
			new AsynClick(v.getId(), null).execute();
			finish();
			break;
		case R.id.refresh:
			new LoadAsync(this, v.getId()).execute();
			break;
		}
	}

	/**
	 * Behaves like the back button in the bar: it leaves edit mode first, otherwise it saves the
	 * order and closes the screen.
	 */
	public void onBackPressed() {
		if (delVisible)
			outEditMode();
		else{
			new AsynClick(R.id.back, null).execute();
			super.onBackPressed();
		}
	}

	/**
	 * 长按勋章，就进入删除编辑状态。
	 * 
	 */
	private class SquareLongClickListener implements SquareView.onLongClickCellListener {
		/**
		 * Only turns edit mode on; a long press while it is already on does nothing.
		 */
		@Override
		public void onLongClick() {
			if (!delVisible)
				intoEditMode();
		}
	}

	private void loadControls() {

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.help_get_badge).setOnClickListener(this);

		delVisible = false;

		mSquareEditView = new SquareView(this);
		// Four columns, matching layoutBadgeCell, which sizes each cell from a quarter of the
		// screen width.
		mSquareEditView.setColumn(4);
		mSquareEditView.setPadding(mPaddingSquareItem, mPaddingSquareItem, mPaddingSquareItem,
				mPaddingSquareItem);
		mSquareEditView.setGap(MyEnvironment.PxDip10 / 2);
		mSquareEditView.setVerticalScrollBarEnabled(false);
		mSquareEditView.setVerticalFadingEdgeEnabled(false);

		mSquareEditView.setOnLongClickCellListener(mLongClickListener);
		mSquareEditView.setOnItemClickListener(this);
		// Editing is switched off in the grid when the badges belong to another user.
		if (!CacheService.isSelf(mUid))
			mSquareEditView.setAbleEdit(false);

		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		layoutRoot.addView(mSquareEditView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 为每个勋章生成一个可拖动的格子，长按编辑，点击叉号删除。
	 * 
	 */
	private void layoutBadgeCell(List<Badge> badgeList) {
		int paddingIcon = mPaddingSquareItem;
		int paddingNames = MyEnvironment.PxDip10 / 2;
		int colorName = MyEnvironment.getColor(R.color.C1);
		float tsName = getResources().getDimension(R.dimen.T24);
		int hName=0;
		// Cell size: border starts at a quarter of the screen width minus the name padding, then
		// loses the name height once it is measured. With a 1080 px screen, PxDip10 of 30 and a 40
		// px name, border = 270 - 15 - 40 = 215, giving a 215 px square icon in a cell 215 wide
		// and 40 + 215 + 15 = 270 tall.
		int border = MyEnvironment.ScreenW / 4 - paddingNames;
		Drawable drawDel = getResources().getDrawable(R.drawable.square_edit_del);
		int dl = drawDel.getIntrinsicWidth();

		SquareView squareView = mSquareEditView;
		View focusBadgeView = null ;
		String focusId = mInitFocusBadgeId ;
		// New cells are built with their crosses hidden, so edit mode is reset to match.
		delVisible = false ;
		
		ImageView iv;
		for (Badge badge : badgeList) {
			TextView txtName = new TextView(this);
			txtName.setTextColor(colorName);
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsName);
			txtName.setText(badge.name);
			// Name height is measured only once, from the first badge, and reused for every later
			// cell.
			if (hName == 0) {
				AppHelper.measureView(txtName);
				hName = txtName.getMeasuredHeight();
				border -= hName;
			}

			DragableFrameLayout dragableLayout = new DragableFrameLayout(this);
			dragableLayout.setId(R.id.layout_badge_drag);
			dragableLayout.setLayoutParams(new LinearLayout.LayoutParams(border, hName + border
					+ paddingNames));
			iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(border, border);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			dragableLayout.addView(iv, lp);

			imgService.drawUrlProfile(iv,badge.largeIcon,0);

			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			dragableLayout.addView(txtName, lp);

			ImageView ivDel = new ImageView(this);
			ivDel.setId(R.id.square_edit_del);
			ivDel.setOnClickListener(this);
			ivDel.setImageDrawable(drawDel);
			ivDel.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
			// Crosses start hidden and are recorded in imageList so edit mode can reveal them.
			ivDel.setVisibility(View.GONE);
			imageList.add(ivDel);
			lp = new FrameLayout.LayoutParams(dl, dl);
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			dragableLayout.addView(ivDel, lp);

			// The tag is what delete, tap and the order save read back as the cell's Badge.
			dragableLayout.setTag(badge);
			squareView.addCell(dragableLayout);
			
			// 找到需要定向气泡提示的勋章，只提示一次。
			if( focusId != null && focusId.equals(badge.id)){
				focusBadgeView = dragableLayout ;
				// The field is cleared along with the local copy, so a later refresh does not show
				// the tip again.
				focusId = mInitFocusBadgeId = null ;
			}
		}
		
		// The tip is posted 400 ms later instead of being shown while the grid is still being
		// built.
		if( focusBadgeView != null && focusBadgeView.getTag() instanceof Badge ){
			View tip = focusBadgeView ;
			focusBadgeView.postDelayed(new Runnable(){
				@Override
				public void run() {
					alertBadgeTips(tip, (Badge)tip.getTag());
				}}, 400);
		}
	}

	/**
	 * Background server call that either deletes one badge or saves the order on leaving; there is
	 * no onPostExecute, so the Boolean result is never consumed.
	 */
	private class AsynClick extends AsyncTask<Void, Void, Boolean> {
		int eventView;
		Badge badgeFocus;

		boolean flag = false;

		public AsynClick(int viewSrc, Badge focus) {
			super();
			badgeFocus = focus;
			eventView = viewSrc;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			VMallService service = new VMallService();
			if (eventView == R.id.square_edit_del) {
				return service.delBadge(badgeFocus.id);
			} else if (eventView == R.id.back) {
				// An empty grid, for example after every badge was deleted, sends nothing.
				View[] arrView = mSquareEditView.getAllViewUnit();
				if (arrView == null || arrView.length <=0)
					return false;
				String[] badges = new String[arrView.length];
				for (int i = 0; i < arrView.length; i++) {
					Badge badge = (Badge) arrView[i].getTag();
					// Badge does not override equals, so this compares object identity: any
					// position whose cell Badge is not the one loaded there marks the order as
					// changed. Example: swapping the first two cells makes i = 0 differ, so the
					// full new id list is sent. A missing badgeList also counts as changed.
					if (badgeList == null || !badge.equals(badgeList.get(i)))
						flag = true;
					badges[i] = badge.id;
				}
				if (flag) {
					// Sends the ids of all remaining cells, in grid order.
					service.setBadges(badges);
				}
			}
			return false;
		}

	}

	/**
	 * 编辑状态下，显示快速删除的叉号。
	 * 
	 */
	private void intoEditMode() {
		delVisible = true;
		for (ImageView img : imageList)
			img.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every cross and lets Back leave the screen again.
	 */
	private void outEditMode() {
		delVisible = false;
		for (ImageView img : imageList)
			img.setVisibility(View.GONE);
	}

	/**
	 * Fills the badge_tip layout with the name, description and large icon, and reuses one
	 * TipsToast so there is a single tip for onDestroy to cancel.
	 */
	private void alertBadgeTips(View focusView, Badge badge) {
		View tipView = LayoutInflater.from(this).inflate(R.layout.badge_tip, null);
		TextView txtName = (TextView) tipView.findViewById(R.id.name);
		txtName.setText(badge.name);
		TextView txtDes = (TextView) tipView.findViewById(R.id.des);
		txtDes.setText(badge.description);
		LoaderService.getService().drawUrlProfile(tipView.findViewById(R.id.icon),
				badge.largeIcon, 0);

		if( mTipsToast == null )
			mTipsToast = new TipsToast(this);
		mTipsToast.show(tipView, focusView);
	}

	/**
	 * 加载勋章数据
	 * 
	 */
	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VMallService service = new VMallService() ;
			mService = service;
			// Runs off the main thread and writes badgeList directly; a null list means the load
			// failed.
			badgeList = service.loadBadgeList(isClickRefresh(), mUid);

			if (badgeList != null)
				return true;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if( isClickRefresh() )
					mSquareEditView.clearCells(); // 重新显示前，先清除所有的徽章块。
				layoutBadgeCell(badgeList);
			}
			// The empty tip is shown when loading failed or returned no badges.
			setEmptyTip("没有查询到相关勋章数据.", 
					badgeList == null || badgeList.size() == 0 );
			super.onPostExecute(result);
		}

	}
}
