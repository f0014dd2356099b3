/*
 * Builds the intents used to move between screens, mostly with the application context. Model
 * objects such as fodder, opus, comment and draft are placed in BeanCache just before the intent
 * is returned, while numeric ids travel as extras and only when positive. goLogin records the
 * calling screen's class name, which goMainActivitysAfterLogin later reads to decide whether to go
 * back to a cleared MainActivity.
 */
package com.quatanix.common;

import android.app.Activity;
import android.content.Intent;

import com.quatanix.MainActivity;
import com.quatanix.creator.DraftDetailAct;
import com.quatanix.creator.FodderCarAct;
import com.quatanix.creator.FodderDetailAct;
import com.quatanix.creator.SearchAct;
import com.quatanix.model.Comment;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.VOpus;
import com.quatanix.setting.PhoneBindActivity;
import com.quatanix.setting.SettingsActivity;
import com.quatanix.show.OpusDetailAct;
import com.quatanix.show.SpecialActivity;
import com.quatanix.user.LoginActivity;
import com.quatanix.user.MessageTask;
import com.quatanix.user.SignupActivity;
import com.quatanix.user.TaActivity;
import com.quatanix.webview.WebviewAct;
import com.widget.LibApp;
import com.widget.clientservice.BeanCache;
import com.widget.support.BaseActivity;

/**
 * Activity intent factory
 *
 */
public class IntentFactory {
	
	public static void goMainActivitysAfterLogin() {
        // Finishing the login screen does not clear its intent, which still supplies the
        // CallActivity extra read below.
        Activity top = BaseActivity.getTop();
        if (top instanceof LoginActivity) //由登录界面启动起来时，结束登录界面
        	top.finish();
        String intentClazz = top.getIntent().getStringExtra("CallActivity");
       //OK：1.从MainActivity登录过来; 2：从设置界面过来的
       if (intentClazz == null || intentClazz.equals(MainActivity.class.getName()) || intentClazz.equals(SettingsActivity.class.getName()) ) {
            top.startActivity(goMainActivityClear());
        }
       
      // Message counts are refreshed for the new session whichever branch ran.
      MessageTask.getInstance().refreshWhenSessionChange(true);
	}
	
	public static Intent goPlay(String url){
		Intent itent = new Intent(LibApp.APP_CONTEXT, PlayAct.class);
		itent.putExtra("Url", url);
		return itent;
	}
	
	public static Intent goTopicDetail(int topicId){
		Intent itent = new Intent(LibApp.APP_CONTEXT, SpecialActivity.class);
		itent.putExtra("TopicId", topicId);
		return itent;
	}
	
	public static Intent goFodderCar(){
		return new Intent(LibApp.APP_CONTEXT, FodderCarAct.class);
	}
	
	public static Intent goFodderDetail(Fodder fodder, long fodderId){
		if (fodder != null){
			BeanCache.get().put(Fodder.class, fodder);
		}
		Intent itent = new Intent(LibApp.APP_CONTEXT, FodderDetailAct.class);
		if (fodderId > 0 ) itent.putExtra("FodderId", fodderId);
		return itent;
	}
	
	public static Intent goSearchFodder(){
		return new Intent(LibApp.APP_CONTEXT, SearchAct.class);
	}
	
	public static Intent goOpusDetail(VOpus opus, long opusId){
		if (opus != null) {
			BeanCache.get().put(opus);
		}
		Intent itent = new Intent(LibApp.APP_CONTEXT, OpusDetailAct.class);
		if (opusId > 0 ) itent.putExtra("OpusId", opusId);
		return itent;
	}
	
	/**
	 * Same as goOpusDetail, also caching the comment being replied to.
	 */
	public static Intent goOpusCommentReply(VOpus opus, long opusId, Comment reply){
		Intent intent = goOpusDetail(opus, opusId);
		if (reply != null) {
			BeanCache.get().put(reply);
		}
		return intent;
	}
	
	public static Intent goUserHomepage(long userId, String nickName){
		Intent itent = new Intent(LibApp.APP_CONTEXT, TaActivity.class);
		if (userId > 0) itent.putExtra("user_id", userId);
		if (nickName!=null){ itent.putExtra("user_nickname",nickName);}
		return itent;
	}
	
	public static Intent goWebview(String url){
		Intent itent = new Intent(LibApp.APP_CONTEXT, WebviewAct.class);
		itent.putExtra("Url", url);
		return itent;
	}
	
	public static Intent goRelease(Draft draft, boolean fromCreate){
		// Uses the top activity as the context, unlike the other builders.
		Intent itent = new Intent(BaseActivity.getTop(), DraftDetailAct.class);
		if (fromCreate) itent.putExtra("FromCreate", true);
		if (draft != null){
			BeanCache.get().put(draft);
		}
		return itent;
	}
	
	public static Intent goMainActivityClear(){
		Intent itent = new Intent(LibApp.APP_CONTEXT, MainActivity.class);
    	// CLEAR_TOP ends activities above an existing MainActivity, and the Portal extra makes its
    	// onCreate open the first tab.
    	itent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	itent.putExtra("Portal", true);
    	return itent;
	}
	
	public static Intent goRegUser(){
		return new Intent(LibApp.APP_CONTEXT, SignupActivity.class);
	}
	public static Intent goLogin(){
		Intent itent = new Intent(LibApp.APP_CONTEXT, LoginActivity.class);
        // Records the calling screen for goMainActivitysAfterLogin.
        itent.putExtra("CallActivity", BaseActivity.getTop().getClass().getName());
		return itent;
	}
	public static Intent goPhoneBind(){
		return new Intent(LibApp.APP_CONTEXT, PhoneBindActivity.class);
	}

}
