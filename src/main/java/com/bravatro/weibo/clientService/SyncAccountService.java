/*
 * Keeps the list of bindable third-party accounts as XML in account.xml under PATH_XML.
 * loadSyncAcc fetches the XML from UserService and writes it only if it parses. checkSyncAcc
 * reloads when the file is over an hour old, and AsyncLoadSyncAcc does the load on a single
 * background thread. getAccounts parses the file, or when it cannot be read starts a background
 * load and falls back to the bundled asset. Account ids map to drawables by binary search over a
 * sorted id array.
 */
package com.bravatro.weibo.clientService;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.SyncAccountHandler;
import com.bravatro.weibo.service.UserService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 同步帐号服务
 */
public class SyncAccountService {
	/**
	 * Created lazily by getService with no locking.
	 */
	static SyncAccountService _service;
	public static final String FLAG_SINA="sina";
	public static final String FLAG_RENREN="renren";
	public static final String FLAG_KAIXIN="kaixin";
	public static final String FLAG_QQ="tencent";
	String mPahtAccount = MyEnvironment.PATH_XML + "account.xml";
	/**
	 * A new loader starts only when Helper.isActive reports this thread as not active.
	 */
	Thread mThread ;
	public static SyncAccountService getService(){
		if(_service==null){
			_service = new SyncAccountService();
		}
		return _service;
	}
	public void AsyncLoadSyncAcc(){
		AsyncLoadSyncAcc(false);
	}
	public void AsyncLoadSyncAcc(final boolean toFindRelation){
		if(!Helper.isActive(mThread)){
			mThread = new Thread(){
				public void run(){
					loadSyncAcc(toFindRelation);
				};
			};
			mThread.start();
		}
	}
	/**检查是否更新同步帐号*/
	public void checkSyncAcc(){
		// File.lastModified returns 0 for a missing file, so a missing file always counts as
		// stale. Example: a file modified 90 minutes ago gives 5400000, which is over 3600000, so
		// it reloads.
		long times = Math.abs(System.currentTimeMillis()-(new File(mPahtAccount)).lastModified());
		if(times > 3600000L){//同步帐号一小时更新一次
			if(!Helper.isActive(mThread)){
				// Runs synchronously on the caller's thread, which is the timer thread when called
				// from CheckService.
				loadSyncAcc(false);
			}
		}
	}
	/**加载同步帐号*/
	public boolean loadSyncAcc(boolean toFindRelation){
		UserService service = new UserService();
		String xml = service.loadBindableAccount(toFindRelation);
		if(xml!=null){
			SyncAccountHandler handler = new SyncAccountHandler();
			// The XML must parse before it is written, so invalid responses never replace the
			// stored file.
			if(ParserFactory.parse(xml, handler)){
				FileWriter wr = null;
				try {
					// This shares the instance lock with getAccounts, so a reader never sees a
					// half-written file.
					synchronized (this) {
						wr = new FileWriter(mPahtAccount);
						wr.write(xml);
						wr.close();
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The partial file is deleted, so getAccounts falls back to the asset and a
					// new load.
					Helper.closeWriter(wr);
					(new File(mPahtAccount)).delete();
				}
			}
		}
		return false;
	}
	public synchronized List<SyncAccount> getAccounts(){
		List<SyncAccount> list= null;
		String rs = FileIO.readFile(mPahtAccount, "utf-8");
		if(rs==null){
			// This runs while holding the lock, so the started thread's write waits until
			// getAccounts returns.
			AsyncLoadSyncAcc();
			rs = Helper.readAsset("account.xml");
			if(rs==null){
				return list;
			}
		}
		SyncAccountHandler handler = new SyncAccountHandler();
		if(ParserFactory.parse(rs, handler)){
			list = handler.getValue();
		}
		return list;
	}

	/**
	 * Must stay sorted ascending for binarySearch; both icon arrays are indexed in the same order.
	 * The sync icons have 8 entries, so weixin has a logo but no sync icon.
	 */
	private final int[] account_ids = {SyncAccount.ID_sina, SyncAccount.ID_renren, SyncAccount.ID_kaixin,
			SyncAccount.ID_qq, SyncAccount.ID_163, SyncAccount.ID_sohu, SyncAccount.ID_qqwb,
			SyncAccount.ID_douban, SyncAccount.ID_weixin};
	private final int[] account_icons = {R.drawable.account_sina, R.drawable.account_renren, R.drawable.account_kaixin,
			R.drawable.account_qq, R.drawable.account_163, R.drawable.account_sohu,R.drawable.account_qqwb,
			R.drawable.account_douban, R.drawable.account_wx};
	private final int[] account_sync_icons = {R.drawable.sync_sina, R.drawable.sync_renren, R.drawable.sync_kaixin,
			R.drawable.sync_qq, R.drawable.sync_163, R.drawable.sync_sohu,R.drawable.sync_qqwb, R.drawable.sync_douban};

	/**
	 * 同步时显示已同步的icon
	 * @param syncView
	 * @param sync
	 */
	public void drawView(ImageView syncView,SyncAccount sync){
		// binarySearch returns a negative value for unknown ids. weixin's index 8 is past the sync
		// icon array, so the view is left unchanged.
		int index = getIndex(sync.accoutId);
		if (index>-1 && index<account_sync_icons.length) {
			syncView.setImageResource(account_sync_icons[index]);
		}
	}
	/**同步页，显示同步帐号*/
	public void drawLogo(ImageView pageView,SyncAccount sync){
		int index = getIndex(sync.accoutId);
		if (index>-1) {
			pageView.setImageResource(account_icons[index]);
		}
	}
	/**
	 * 获取同步帐号标识
	 * @param sync
	 * @return
	 */
	public Drawable getLogo(SyncAccount sync){
		int index = getIndex(sync.accoutId);
		// Returns null for ids not in account_ids.
		return (index>-1)? MyEnvironment.getDrawable(account_icons[index]) :null;
	}
	/**获取同步帐号小标识*/
	public Drawable getLogoLitt(SyncAccount sync){
		int index = getIndex(sync.accoutId);
		return (index>-1 && index<account_sync_icons.length)? MyEnvironment.getDrawable(account_sync_icons[index]) :null;	
	}
	private int getIndex(int accoutId){
		return Arrays.binarySearch(account_ids,accoutId);
	}
}
