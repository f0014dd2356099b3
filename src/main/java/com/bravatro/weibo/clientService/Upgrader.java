/*
 * Checks a server for a newer app version, downloads the package through the system download
 * manager and installs it once the download finishes. State lives in one lazily created instance
 * reached through get(): mStep moves from STEP_NOTHING to STEP_ING when a download starts, to
 * STEP_INSTALL when a matching completion id arrives, and back to STEP_NOTHING after installNow.
 * checkUpgradeInfo runs the periodic check and sends a notice message. checkUpgradeNotice then
 * shows the dialog, whose buttons lead to startDown, installNow or noticeLater. mDownloadUrl lets
 * a lost download id be recovered by looking the download up by URL.
 */
package com.bravatro.weibo.clientService;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.FunApplication;
import com.bravatro.weibo.MainFragmentAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.component.DownloadManagerFace;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Version;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.VersionHandler;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.widget.AlertDlg2;

import java.io.File;

/**
 * app升级，检查和下载。
 */
public class Upgrader {
	/**
	 * Delay of six hours that noticeLater adds to the current time before the update dialog may
	 * show again.
	 */
	public static final long ALERT_NEXT_INTERVAL = 6 * 60 * 60 * 1000;
	
	final long UPGRADE_CHECK_INTERVAL = 4 * 60 * 60 * 1000;
	final int MSG_WHAT_DOWN_OVER_ALERT = 1000;
	
	static final int STEP_NOTHING = 0, STEP_ING = 1, STEP_INSTALL = 2;
	
	/**
	 * Earliest time for the next server check; zero lets the next checkUpgradeInfo call go ahead,
	 * and several paths reset it to zero to force a recheck.
	 */
	long mUpgradeCheckTime = 0;
	/**
	 * Persisted under "UpgradeAlertT" so a postponed notice survives restarts; -1 when never
	 * stored.
	 */
	long mUpgradeAlertTime;
	long mDownloadID = -1;
	int mStep; //STEP_NOTHING,STEP_ING,STEP_INSTALL;
	Version mVersionNew;
	String mDownloadUrl;
	/**
	 * Raw version string of any newer server version, set even when checkNew returns null because
	 * only the build number is newer.
	 */
	String mVersionNewFind;
	
	static Upgrader _upgrader;
	public static Upgrader get(){
		if(_upgrader==null) {
			_upgrader = new Upgrader();
		}
		return _upgrader; 
	}
	private Upgrader(){
		mUpgradeAlertTime = Prefers.getPrefers().getLongValue("UpgradeAlertT", -1);
	}
	/**
	 * 从服务器检查到更新了的版本。不一定是极新一次的版本。
	 * @return
	 */
	public String findNewVersion() {
		// Yields null until checkNew has seen a newer version.
		return (_upgrader!=null) ? _upgrader.mVersionNewFind : null;
	}
	
	/** 升级包下载中 */
	public boolean isActive() {
		return mStep == STEP_ING;
	}

	public Version checkNew(boolean checkBuildV) {
		Version vNew = null;
		AppService bs = new AppService();
		if (bs.checkUpgradeInfo()) {
			String sXml = bs.getXml();
			String sVer = Helper.getXmlContent(sXml, "update_ver");
			String sUrl = Helper.getXmlContent(sXml, "update_url");
			if (Helper.isNullEmpty(sVer) || Helper.isNullEmpty(sUrl)) {
				return vNew;
			}
			// The version must have exactly three dot-separated parts, folded into one code as
			// a*100+b*10+c; for example "2.3.5" gives 235, compared with Define.APP_VER_CODE.
			String[] sv = sVer.split("\\.");
			int[] iv = new int[3];
			if (sv.length == 3) {
				for (int i = 0; i < 3; i++)
					iv[i] = Helper.parseInteger(sv[i]);
				if (iv[0] * 100 + iv[1] * 10 + iv[2] > Define.APP_VER_CODE) {
					mVersionNewFind = sVer;
				}
				// Without checkBuildV the third part is ignored: with app code 231, "2.3.5" still
				// sets mVersionNewFind (235 > 231) but becomes 230 here, so no Version is
				// returned.
				if (!checkBuildV)
					iv[2] = 0;
				if (iv[0] * 100 + iv[1] * 10 + iv[2] > Define.APP_VER_CODE) {
					VersionHandler xmlHandler = new VersionHandler();
					if (ParserFactory.parse(sXml, xmlHandler)) {
						vNew = xmlHandler.getValue();
					}
				}
			}
		}
		return vNew;
	}

	public synchronized void startDown(Version v, Activity act){
		// Without mounted external storage the download manager path is skipped and
		// AppHelper.apkDownload handles it, with mStep unchanged.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AppHelper.apkDownload(act, MyEnvironment.context.getPackageName());
			return;
		}
		DownloadManagerFace df = new DownloadManagerFace(act);
		mDownloadID = df.startInView(act, v.url, SkinDef.APP_NAME_CN+"升级下载", SkinDef.APP_NAME+"_upgrade_v"+v.ver+".apk", true);
		// Only a positive id counts as started; otherwise the step and URL stay as they were.
		if(mDownloadID>0){
			mDownloadUrl = v.url;
			mStep = STEP_ING;
		}
	}
	
	public void updateDownloadId(long id){
		mDownloadID = id;
	}
	/**
	 * 由广播来通知的下载完成消息id。
	 * @param id
	 * @return 
	 */
	public boolean notifyDownloadOver(long id){
		boolean isMy = false;
		// If the id was lost but the URL is known, the id is looked up by URL before comparing
		// with the broadcast id.
		if(mDownloadID<0 && mDownloadUrl!=null) {
			DownloadManagerFace df = new DownloadManagerFace(FunApplication.getApplication());
			mDownloadID = df.getIDExistByUrl(mDownloadUrl);
		}
		if(mDownloadID==id){
			isMy = true;
			mStep = STEP_INSTALL;
			checkDownloadOverAlert();
		}
		return isMy;
	}
	/**
	 * 检查是否有升级提示要弹出。
	 * 有新版本或者有下载成功的app。
	 */
	public void checkUpgradeNotice(final Activity curActivity){
		// Shown only when a new version is known, no download is running, and the alert-time check
		// passes.
		if(mVersionNew==null || (mStep != STEP_INSTALL && mStep!=STEP_NOTHING)
				|| !Helper.isUntilTime(mUpgradeAlertTime, 12*60*60*1000) ){
			return;
		}
		String s0 = (mStep==STEP_INSTALL) ? "新版本下载完毕,现在安装？" : "发现新版本，现在下载？";
		AlertDlg2 ad2 = new AlertDlg2(curActivity, s0, true);
		ad2.setCancel("稍后提醒", true)
			.setDes(mVersionNew.des)
			.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==R.id.ok){
						if(mStep==STEP_INSTALL)
							installNow(curActivity);
						else
							startDown(mVersionNew, curActivity);
					}else if(which==R.id.cancel){
						noticeLater();
					}
				}
			})
			.show();
	}

	/**
	 * 查看是否有app更新提示或者弹出提示。
	 */
	public void checkUpgradeInfo(){
		if(!Helper.isUntilTime(mUpgradeCheckTime, 12*3600*1000))
			return;
		// The next check time is moved ahead before the server call, so a failing or empty check
		// still waits out the interval.
		mUpgradeCheckTime = System.currentTimeMillis()+UPGRADE_CHECK_INTERVAL;
		Version v = checkNew(false);
		if(v!=null){
			mVersionNew = v;
			DownloadManagerFace df = new DownloadManagerFace(FunApplication.getApplication());
			mDownloadUrl = mVersionNew.url;
			mDownloadID = df.getIDExistByUrl(mDownloadUrl);
			int status ;
			// A missing download (id not positive) is treated as failed, so mStep becomes
			// STEP_NOTHING and the dialog offers a fresh download.
			if(mDownloadID>0) {
				status = df.getStatus(mDownloadID);
			}else
				status = DownloadManager.STATUS_FAILED;
			if(status== DownloadManager.STATUS_SUCCESSFUL) {
				mStep = STEP_INSTALL;
			}else if(status==DownloadManager.STATUS_RUNNING || status==DownloadManager.STATUS_PENDING || status==DownloadManager.STATUS_PAUSED) {
				mStep = STEP_ING;
			}
			else {
				mStep = STEP_NOTHING;
			}
			// Update message for the load handler
			if (mStep == STEP_INSTALL || mStep == STEP_NOTHING)
				LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UPGRADE_NOTICE);
		}
	}
	public void noticeLater(){
		// Persisting the time keeps the six-hour postponement across restarts.
		mUpgradeAlertTime = System.currentTimeMillis()+ALERT_NEXT_INTERVAL;;
		Prefers.getPrefers().setValue("UpgradeAlertT", mUpgradeAlertTime);
	}

	/**
	 * 开始安装升级包
	 */
	public void installNow(Activity cur){
		DownloadManagerFace df = new DownloadManagerFace(cur);
		// The file is renamed to a name ending in "_ok.apk" (e.g. "x_v2.3.5.apk" becomes
		// "x_v2.3.5_ok.apk"), after deleting any earlier copy, and the download record is removed.
		// The archive must name this app's package and must not carry a lower versionCode before
		// it is handed to AppHelper.runFile.
		final long id = mDownloadID;
		final String path = df.getDownloadFilePath(id);
		if(path==null) return;
		
		final File fOk = new File(path.replace(".apk", "_ok.apk"));
		if(fOk.exists()) fOk.delete();
		new File(path).renameTo(fOk);
		df.removeExist(id);
		boolean toOk = true;
		try {
			PackageManager pk = MyEnvironment.context.getPackageManager();
			PackageInfo packageInfo = pk.getPackageArchiveInfo(fOk.getAbsolutePath(), 0);
			if (packageInfo == null || !cur.getPackageName().equals(packageInfo.packageName)) {
				Toast.makeText(cur, "安装文件验证错误！", Toast.LENGTH_SHORT).show();
				Logger.e("upgrade package does not match app package.");
				toOk = false;
			} else {
				int ver = packageInfo.versionCode;
				if (ver < Define.APP_VER_CODE) {
					Toast.makeText(cur, "安装文件验证错误！", Toast.LENGTH_SHORT).show();
					Logger.e("upgrade version code <= now app ver. New=" + ver);
					toOk = false;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			toOk = false;
		}
		if(toOk)
			new AppHelper().runFile(cur, fOk);
		
		// Runs whether or not installation started, clearing the step and zeroing the check time
		// so the server is checked again.
		mUpgradeCheckTime = 0;
		mStep = STEP_NOTHING;
	}
	/**
	 * 检查下载完成，来弹出升级对话框。如果前台是微吧，启动一dialog通知安装。如果前台是其他，让微吧界面稍后检测升级/安装。
	 */
	private void checkDownloadOverAlert() {
		// The foreground app decides the route: if it is this package, a DlgAlertAct with Type 2
		// is started; otherwise the main activity is flagged to check later. In either case, with
		// no main activity, the check time is zeroed instead.
		boolean isBackMyApp = false;
		ComponentName cn = MyEnvironment.getFrontActivity();
		if (cn != null && MyEnvironment.context.getPackageName().equals(cn.getPackageName()))
			isBackMyApp = true;
		if (isBackMyApp) {//前台是微吧
			Activity top = BaseFrameUser.getBaseMainAct();
			if (top != null) {
				// Type 2: upgrade notice
				top.startActivity(new Intent(top, DlgAlertAct.class).putExtra("Type", 2));
			} else {
				mUpgradeCheckTime = 0;
			}
		} else {//前台是其他app
			MainFragmentAct top = BaseFrameUser.getBaseMainAct();
			if(top!=null){ 
				top.setCheckUpgrade();
			}else{
				mUpgradeCheckTime = 0;
			}
		}
	}
}
