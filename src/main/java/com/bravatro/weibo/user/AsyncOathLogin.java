/*
 * Finishes a third-party token login for a SyncAccount, using UserService with the user name
 * "OAth*User", the access token and the openid. With asUser it logs in as that account and calls
 * loginPost. Otherwise it adds a binding, reloads the sync accounts and builds the success toast.
 * In guest mode it may also rewrite the cached login user from the server XML. Any failure logs
 * server errors and finishes the activity.
 */
package com.bravatro.weibo.user;

import android.app.Activity;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class AsyncOathLogin extends LoaderAsyncTask{
	String mAccessToken,mOpenId;
	SyncAccount mSyncAccount;
	Activity mActivity;
	boolean mAsUser;
	LoginUser loginUser;
	
	public AsyncOathLogin(boolean asUser,Activity activity,String token,String openid,SyncAccount syncAccount){
		// The loading text depends on asUser. The third argument is false only for a Sina account.
		super(activity, asUser?R.string.txt_updating:R.string.txt_loading, !syncAccount.isSinaAcc());
		mAsUser=asUser;
		mAccessToken = token;
		mOpenId = openid;
		mSyncAccount = syncAccount;
		mActivity=activity;
	}
	
	
	@Override
	protected Boolean doInBackground(Void... params) {
		mService=new UserService();
		if (mAsUser){
			Logger.d("oath newly geted token...");
			// The numeric account id is sent as a string, built by concatenation.
			loginUser=((UserService)mService).login("OAth*User", mAccessToken, mOpenId, mSyncAccount.accoutId+"");
			if (loginUser != null) {
				// The login result's invite flag is kept on the account, where onPostExecute reads
				// it.
				mSyncAccount.inviteMe = loginUser.inviteToAccount;
				return true;
			}
		} else {
			return ((UserService)mService).addBindingAccount(mSyncAccount, "OAth*User", mAccessToken, mOpenId);
		}
			
		return false;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		if (result){
			mSyncAccount.binded=1;
			mSyncAccount.toShare=true;
				
			if (mAsUser){
				if (mSyncAccount.inviteMe){
					mToast.cancel();
				}
				loginUser.loginPost(Long.MAX_VALUE, mActivity);
			} else {
				SyncAccountService.getService().AsyncLoadSyncAcc();
				mToastStr=mSyncAccount.accountName+"授权成功!";
				if (Prefers.getPrefers().isGuestLogin()){ // 来宾状态,要把当前绑定的账户绑定到本机,以后可以用它登陆!
					// The XML from the binding call is checked. When "virgin" is "1" and a
					// non-empty nick comes back, the cached login user takes the nick and the new
					// token, so it can log in with this account. When "virgin" is not "1", only
					// the GuestRegist flag is set.
					if ("1".equals(Helper.getXmlContent(mService.getXml(), "virgin"))){// 则将账户转正.
						String nick=Helper.getXmlContent(mService.getXml(), "nick");
						if (nick!=null && nick.length()>0){
							Prefers.getPrefers().setValue("61", Long.MAX_VALUE);
							// 更新本地存储的当前登录用户信息.
							LoginUser tokenUser=CacheService.getLoginUser();
							tokenUser.nickName=nick;
							tokenUser.user="OAth*User";
							tokenUser.pw=mAccessToken;
							tokenUser.accountId=""+mSyncAccount.accoutId;
							CacheService.getService().cacheUser(tokenUser);
							
							mToastStr+="\n您已可以用刚刚绑定的 "+mSyncAccount.accountName+"账号 登录";
						}
					} else // --设置标记.
						CacheService.set("GuestRegist", "1");
				}
				// For a Sina account with inviteMe set, the invite dialog is shown and the activity
				// stays open. Every other bind finishes it.
				if (mSyncAccount.accoutId==SyncAccount.ID_sina && mSyncAccount.inviteMe){
					new LoginUser.InviteToAccount().show(mActivity,null);
					mToast.cancel();
				} else
					mActivity.finish();
			}
		} else {
			if (mService.isServerErr()){
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_LOGIN_OTHER_ACCOUNT_ERR, "account:"+mSyncAccount.accoutId+" xml:"+mService.getXml());
			}
				
		}
		super.onPostExecute(result);
		// Runs after the super call, so a failed login or bind always closes the activity.
		if (!result){
			mActivity.finish();
		}
	}
}
