/*
 * Holds a logged-in account and, after a successful login, decides where the app goes next.
 * loginPost reads the login purpose that CacheService holds under LOGIN_FOR, caches this user when
 * the purpose calls for it and builds an intent to LoginChoiceAct or UserManageAct. When
 * inviteToAccount is set and accountId matches SyncAccount.ID_sina, InviteToAccount shows a dialog
 * first, and navigation waits for one of its buttons.
 */
package com.bravatro.weibo.store;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.user.UserManageAct;

public class LoginUser extends Base {
	private static final long serialVersionUID = -295160599995926832L;
	/**
	 * Login purposes read by loginPost; LOGIN_FOR_BIND has no branch there and gets a plain
	 * LoginChoiceAct intent without extras.
	 */
	public static final int LOGIN_FOR_LOGIN = 0;
	public static final int LOGIN_FOR_USER_GROUP = 1;
	public static final int LOGIN_FOR_GUEST_SWITCH = 2;
	public static final int LOGIN_FOR_BIND = 3;
	
	/**
	 * Single-bit values, 1 and 2, so both can be set together in one int such as uRight.
	 */
	public static final int RIGHT_BIT_LINK = 1;
	public static final int RIGHT_BIT_LINK_HIGH = 1 << 1;
	
	public String user;
	public String pw;
	public String accountId;
	public String accountOpenId;
	public boolean inviteToAccount;
	public String userTocken;
	public int uRight;//用户权限
	
	public void loginPost(long oathExpire,Activity activity) {
		int loginFor = CacheService.getInt("LOGIN_FOR",true);
		
		// Only a normal login or a guest switch makes this the cached user and stores the expiry;
		// the other purposes leave the cache unchanged.
		if(loginFor==LoginUser.LOGIN_FOR_LOGIN||(loginFor==LoginUser.LOGIN_FOR_GUEST_SWITCH)){
			CacheService.getService().cacheUser(this);
			Prefers.getPrefers().setValue("61", oathExpire);
		}
		Intent intent = new Intent(activity,com.bravatro.weibo.user.LoginChoiceAct.class);
		if (loginFor == LOGIN_FOR_LOGIN) {
			// For a normal login, LoginChoiceAct gets an intent to the default screen to forward
			// to and is told to finish.
			Intent createIntent = new Intent(activity,  Config.DEFAULT_INTENT_CLASS);
			intent.putExtra("RedirectIntent", createIntent);
			intent.putExtra("IsFinish", true);
		}else if(loginFor == LOGIN_FOR_GUEST_SWITCH){
			// A guest switch resumes the intent saved earlier under LOGIN_FOR_INTENT and also
			// empties the VBlog table, so no VBlog rows from before the switch remain.
			Intent createIntent = (Intent) CacheService.get("LOGIN_FOR_INTENT", true);
			intent.putExtra("RedirectIntent", createIntent);
			intent.putExtra("IsFinish", true);
			DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
			
		}else if(loginFor == LOGIN_FOR_USER_GROUP){
			intent =new Intent(activity,UserManageAct.class)
.putExtra("LoginUser", this);

		}
		// Applies to every branch, so an existing instance of the target activity is brought to
		// the front and the activities above it are cleared instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
		// accountId is a string, so the ID is compared as its decimal text.
		if(inviteToAccount && String.valueOf(SyncAccount.ID_sina).equals(accountId)){
			new InviteToAccount().show(activity,  intent);
		}else{
			activity.startActivity(intent);
			activity.finish();
		}
	}
	
	public static class InviteToAccount{
		public void show(final Activity context,final  Intent finalIntent){
			View view = LayoutInflater.from(context)
					.inflate(R.layout.invite_to_account, null);
			final EditText msg =(EditText)view.findViewById(R.id.invite_msg);
			msg.setText("我正在使用#示例应用#移动视频分享应用，发视频一键同步到微博、QQ等社交网站，还能看卫视直播，推荐给你！ @示例应用 官网:http://www.app.example/idx/sina");
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle("推荐给新浪微博好友")
					.setView(view)
					.setNegativeButton("发布到新浪微博", new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							 String text = msg.getText() == null?null:msg.getText().toString();
							// The dialog is already dismissed here; with fewer than 10 characters
							// only a toast appears and the activity neither navigates nor
							// finishes.
							if(text == null || text.length() < 10){
								Toast.makeText(context, "邀请内容过短", Toast.LENGTH_SHORT).show();
								return;
							}

							if(finalIntent!=null) context.startActivity(finalIntent);
							context.finish();
						}
					})
					.setPositiveButton("取消", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
					if(finalIntent!=null) context.startActivity(finalIntent);
					context.finish();
				}
			}).create();
			// Not cancelable, so the back key cannot close the dialog and only its two buttons
			// can.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
 public void bindPost(){
	 
 }
}
