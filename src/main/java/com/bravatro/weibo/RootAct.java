/*
 * A task-root Activity with no screen of its own, through which the app jumps to other screens and
 * shuts down. Callers build an intent with getForward or forward, carrying an optional
 * RedirectIntent and an IsFinish flag. onCreate and onNewIntent both hand that intent to
 * onComeIntent, which starts the redirect and, when IsFinish is set, finishes and calls exit. exit
 * stops loaders and the check loop, then either leaves the process running (on wifi with an
 * upgrade or transfer active) or shuts down services, network, cache, database and logger on a
 * thread before killing the process.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.HttpClientFactory;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.service.AndroidService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 所有新建的APP切换到主界面后必须有一个没有任何界面的Activity来处理程序退出（非后台）事宜。
 * 以下功能需由该RootAct来实现：
 * 	1 cancel AsyncRun of loaders
 *  2 stop CheckService and other services running by thread
 *  3 stop TransferService
 *  4 release HttpClient, close database and logger
 */
public class RootAct extends Activity {
	/**
	 * Set in onCreate and never cleared in this class, so finishRoot may act on an instance that
	 * has already been destroyed.
	 */
	static Activity _rootAct=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_rootAct=this;
	    // mustFinish=true marks the first delivery, which lets onComeIntent drop the redirect when
	    // this activity starts the task.
	    onComeIntent(getIntent(),true);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later deliveries arrive here through the CLEAR_TOP|SINGLE_TOP flags and always honour
		// the redirect.
		onComeIntent(intent,false);
	}

	/**
	 * 该RootAct只是用来处理是否关闭整个程序或转向其它界面，
	 * 只要没有需要，外界不应该直接进入该RootAct，必须通过forward方法来进入该RootAct。
	 * @param intent 由forward方法传递进来的intent。<br>
	 * 参数说明：RedirectIntent通知转向的子界面，IsFinish=T则调用exit来关闭整个程序。
	 */
	private void onComeIntent(Intent intent,boolean mustFinish){
		if(intent!=null){
		    boolean isFinish=intent.getBooleanExtra("IsFinish", false);
		    Intent subIntent=(Intent)intent.getParcelableExtra("RedirectIntent");
		    // Example: the app is launched with RootAct as task root and a RedirectIntent; no sub
		    // screen is started, but IsFinish is still honoured.
		    if(mustFinish && isTaskRoot()){//首次创建且为任务根时不转向
		    	subIntent=null;
		    }
		    if(subIntent!=null){
		    	startActivity(subIntent);//直接显示子界面
		    } 
		    if(isFinish){
		    	finish();
		    	// finish runs first so the screen leaves before exit tears the services down.
		    	RootAct.this.exit();//销毁对象，关闭进程
		    }
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch closes this screen-less activity without calling exit, so the process keeps
		// running.
		finish();
		return true;
	}
	

	/**
	 * 把初始化的服务关闭、卸载；wifi下仍在升级或上传时保留后台进程。
	 */
	private void exit() {
		LoaderAsyncTask.cancelPrev();
		// The check loop is stopped unconditionally, even when the process is kept alive below.
		CheckService.getThis().stopService();//结束循环
		// Both conditions are needed: with an active transfer on mobile data the else branch still
		// runs and closes it.
		if(NetManager.isWifiConnected() && (
				Upgrader.get().isActive() || TransferService.getService().isActive() ) ){
			//直接退出不停止后台，继续升级和上传
		}else{
			AndroidService.stopThis();
			// The steps run in sequence on one thread, so the process is killed only after every
			// close call has returned.
			Thread exitAgent=new Thread(){
				public void run() {
					Logger.w("app exit........pid="+android.os.Process.myPid());
					TransferService.closeService();
					HttpClientFactory.getInstance().release();
					CacheService.getService().checkCacheExpire();
					DatabaseHelper.getInstance().close();
					Logger.getThis().close();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};
			exitAgent.start();
		}
	}
	
	
	public static void forward(Activity activity, Intent redirect,boolean closeRoot){
		Intent toRoot=getForward(activity,redirect,closeRoot);
		activity.startActivity(toRoot);
	}
	/** 关闭RootAct */
	public static void finishRoot(){
		if(_rootAct!=null)
			_rootAct.finish();
	}
	/** 返回一个给Rootact的存放了子Intent的Intent，它的跳转效率较高 */
	public static Intent getForward(Context context, Intent redirect,boolean closeRoot){
		Intent toRoot=new Intent(context,RootAct.class);
		if(redirect!=null){
			toRoot.putExtra("RedirectIntent", redirect);//直接显示子界面
		}
		if(closeRoot)
			toRoot.putExtra("IsFinish", true);//关闭程序
	    // CLEAR_TOP removes activities above an existing RootAct, and SINGLE_TOP lets that
	    // instance take the intent in onNewIntent instead of being recreated.
	    toRoot.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return toRoot;
	}

}
