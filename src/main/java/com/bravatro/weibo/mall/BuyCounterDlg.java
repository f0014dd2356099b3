/*
 * Runs the mall purchase flows for covers, long-video publishing cards, friend cards and videos.
 * Public entry points either start an AsyncClick directly or first show a confirmation dialog;
 * AsyncClick chooses its server calls by the action code passed as viewSrc and, on success, calls
 * the onPayOk listener. The two check actions ask how many cards the user owns, then open a dialog
 * offering to use one or to buy and use one, which starts a second AsyncClick. mBlogId and
 * mFriendReq are stored before their tasks start and are read later by those tasks.
 */
package com.bravatro.weibo.mall;

import android.content.Context;
import android.content.DialogInterface;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.FrameEffect;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class BuyCounterDlg {
	Context mActivityBase;
	onPayListener mPayListener;
	
	/**
	 * Action codes passed to LoaderAsyncTask as viewSrc and read back as mViewClicked.
	 */
	public static final int BUY_COVER = 0;
	public static final int BUY_PUBLISH_LONGER_CHECK = 2;
	public static final int BUY_PUBLISH_LONGER_USE = 3;
	public static final int BUY_PUBLISH_LONGER_BUY = 4;
	public static final int BUY_FRIEND_CHECK = 5;
	public static final int BUY_FRIEND_CARD = 6;
	public static final int BUY_FRIEND_CARD_USE = 7;
	public static final int BUY_VIDEO = 8 ;
	/**
	 * Item ids, used for buyItem; the CARD_NAME values below are what queryCardOfMine and useCard
	 * take.
	 */
	public static final String ITEM_ID_PUBLISH_LONGER = "card:超长发布卡";
	public static final String ITEM_ID_FRIEND = "card:好友卡";
	public static final String ITEM_ID_TOP = "card:置顶卡";
	
	public static final String CARD_NAME_PUBLISH_LONGER = "超长发布卡";
	public static final String CARD_NAME_FRIEND = "好友卡";
	
	FrameEffect effect;
	
	long mBlogId ;
	
	public BuyCounterDlg(Context con) {
		mActivityBase = con;
	}
	
	public BuyCounterDlg setPayListener(onPayListener payListener) {
		mPayListener = payListener;
		return this;
	}
	
	/**
	 * mBlogId must be set before the task starts, because the background step reads this field
	 * rather than a task field.
	 */
	public void buyVideoItem( long blogId, String itemId ){
		mBlogId = blogId ;
		new AsyncClick(mActivityBase, BUY_VIDEO, itemId).execute();
	}
	
	FriendRequest mFriendReq;
	/**
	 * Keeps the request so that a later buy-and-use can answer it once the card is applied.
	 */
	public void checkFriendCard(FriendRequest req){
		mFriendReq = req;
		new AsyncClick(mActivityBase, BUY_FRIEND_CHECK, req).execute();
	}
	
	/**
	 * With cards on hand the user is offered one to use, and that path passes null, so no friend
	 * request is answered; with none, buy-and-use passes mFriendReq so the request is answered.
	 */
	private void alertForIfUseFriendCard(int countExist) {
		if (countExist > 0){
			new AlertDlg2(mActivityBase, "您现在拥有好友卡"+countExist+"张, 是否使用1张, 突破好友数量限制？", true)
			.setOk("是").setCancel("否",false)
			.setClickListener(new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(mActivityBase, BUY_FRIEND_CARD_USE, null).execute();
				}
			}).show();
		}
		else{
			new AlertDlg2(mActivityBase, "你的好友数量已到上限, 如要继续添加好友, 请购买使用好友卡。", true)
			.setOk("购买并使用").setCancel("取消",false)
			.setClickListener(new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(mActivityBase, BUY_FRIEND_CARD, mFriendReq).execute();
				}
			}).show();
		}
	}
	
	/**
	 * The dialog states the price in V beans from effect; the purchase runs only after the user
	 * agrees.
	 */
	public void buyCover(FrameEffect effect){
		new AlertDlg2(mActivityBase, "解锁该封面需消耗 V豆" + effect.vBeans + "颗\n是否同意？", true)
		.setOk("同意").setCancel("取消",false)
		.setClickListener(new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				new AsyncClick(mActivityBase, BUY_COVER, effect).execute();
			}
		}).show();
	}
	
	/**
	 * Only checks card stock; the dialog that follows decides between using a card and buying one.
	 */
	public void buyPublishLonger(){
		new AsyncClick(mActivityBase, BUY_PUBLISH_LONGER_CHECK, null).execute();
	}
	
	/**
	 * countExist comes from the count element of the check reply; zero or less leads to the buy
	 * offer.
	 */
	private void alertForIfUsePublishLonger(int countExist) {
		if (countExist > 0){
			new AlertDlg2(mActivityBase, "您的视频长度超过5分钟, 是否使用超长发布卡1张发布此视频？", true)
			.setOk("是").setCancel("否",false)
			.setClickListener(new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(mActivityBase, BUY_PUBLISH_LONGER_USE, null).execute();
				}
			}).show();
		}
		else{
			new AlertDlg2(mActivityBase, "您的视频长度超过5分钟, 使用超长发布卡可以突破五分钟限制, 是否立即购买并使用？", true)
			.setOk("是").setCancel("否",false)
			.setClickListener(new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					new AsyncClick(mActivityBase, BUY_PUBLISH_LONGER_BUY,
							null).execute();
				}
			}).show();
		}
	}
	
	private class AsyncClick extends LoaderAsyncTask{
			Object attachBody;
			public AsyncClick(Context context,int viewSrc,Object attachBody) {
				super(context, viewSrc);
				this.attachBody = attachBody;
			}
			/**
			 * Both buy-then-use paths stop with false if the purchase fails and never try to use a
			 * card.
			 */
			protected Boolean doInBackground(Void... params) {
				VMallService mallService = new VMallService();
				mService = mallService;
				switch (mViewClicked) {
				case BUY_FRIEND_CHECK:
					return mallService.queryCardOfMine(CARD_NAME_FRIEND);
				case BUY_PUBLISH_LONGER_CHECK:
					return mallService.queryCardOfMine(CARD_NAME_PUBLISH_LONGER);
				case BUY_PUBLISH_LONGER_USE:
					return mallService.useCard(CARD_NAME_PUBLISH_LONGER);
				case BUY_PUBLISH_LONGER_BUY:
					if ( mallService.buyItem(ITEM_ID_PUBLISH_LONGER))
						return mallService.useCard(CARD_NAME_PUBLISH_LONGER);
					break ;
				case BUY_COVER:
					FrameEffect effect = (FrameEffect) attachBody;
					return mallService.buyItem(effect.itemId);
				case BUY_FRIEND_CARD :
					// Once the card is used, the stored friend request is answered through
					// UserService; the outcome of that answer does not change the returned value.
					if ( mallService.buyItem(ITEM_ID_FRIEND)){
						boolean ok = mallService.useCard(CARD_NAME_FRIEND) ;
						if( ok && attachBody instanceof FriendRequest){
							FriendRequest req = (FriendRequest)attachBody ;
							new UserService().friendRequestResppone(1, req.requestId);
						}
						return ok ;
					}
					break ;
				case BUY_FRIEND_CARD_USE :
					return mallService.useCard(CARD_NAME_FRIEND);
				case BUY_VIDEO :
					return mallService.buyVideo((String)attachBody, mBlogId);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The check actions read the count from the service's last XML reply here, on the
				// main thread, and then pick which dialog to show.
				if (result) {
					String xmlResult = null;
					
					switch(mViewClicked){
					  case BUY_FRIEND_CHECK:
						  xmlResult = mService.getXml();
						  alertForIfUseFriendCard( Helper.parseInteger(Helper
									.getXmlContent(xmlResult, "count")) );
						  break ;
					  case BUY_PUBLISH_LONGER_CHECK:
						  xmlResult = mService.getXml();
							alertForIfUsePublishLonger( Helper.parseInteger(Helper
									.getXmlContent(xmlResult, "count")));
						  break ;
					  case BUY_PUBLISH_LONGER_USE:
						  if( mPayListener != null )
								mPayListener.onPayOk();
						  break ;
					  case BUY_PUBLISH_LONGER_BUY :
						  if( mPayListener != null )
								mPayListener.onPayOk();
						  break ;
					  case BUY_COVER:
						  if (mPayListener != null) {
								mPayListener.onPayOk();
							}
						  break ;
					  case BUY_FRIEND_CARD :
						  // A friend-card purchase started from a request confirms that the card
						  // was bought and the friend added.
						  if( attachBody instanceof FriendRequest ){
								new AlertDlg2(mActivityBase,"自动购买好友卡1张, 增加好友数量上限50人,  你已成功添加该好友。").setCancelOnly("确定").show();
							}
						  if( mPayListener != null )
								mPayListener.onPayOk();
						  break ;
					  case BUY_FRIEND_CARD_USE:
						  if( mPayListener != null )
								mPayListener.onPayOk();
						  break ;
					  case BUY_VIDEO:
						  if( mPayListener != null )
								mPayListener.onPayOk();
						  break ;
					}
				}
				else if( mService.isErr("40300") ){ // V豆不够。
					result = true ;
					mToastStr = "V豆不足, 做任务赚V豆。" ;
				}
				super.onPostExecute(result);
			}

	}
	
	/**
	 * Called from onPostExecute, on the main thread, after a purchase or card use succeeds.
	 */
	public interface onPayListener{
		void onPayOk();
	}
}
