/*
 * Wraps the system DownloadManager and remembers one download id per URL. Each id is stored as
 * text in a temp file named from the URL's hash. startInView reads that id and asks getStatus for
 * a normalized status. It then tells the user a download is running, offers to view or restart a
 * finished one, or enqueues a new one. startLoad keeps a single shared DownloadReceiver in the
 * application cache, registered for completion broadcasts, which tracks pending ids and
 * unregisters itself when the last one completes.
 */
package com.bravatro.weibo.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bravatro.weibo.FunApplication;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.AlertDlg2;

import java.io.File;

public class DownloadManagerFace {
	private DownloadManager downloadManager;

	public DownloadManagerFace(Context ctt) {
		downloadManager = (DownloadManager) ctt.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * 根据已有下载的状态给出提示或开始新的下载
	 * @param activityContext
	 * @param url
	 * @param title
	 * @param saveName
	 * @param isUpgrade
	 * @return 下载id
	 */
	public long startInView(Context activityContext, String url, String title, String saveName, boolean isUpgrade) {

		String idKVFilePath = getIDKvFile(url);

		// This is -1 when there is no id file or its text is not an integer; getStatus then
		// reports STATUS_FAILED, so a new download starts.
		long idExist = getIDExist(idKVFilePath);
		final long id = idExist;
		int status = getStatus(id);

		switch (status) {
		case DownloadManager.STATUS_PAUSED:// 暂停
		case DownloadManager.STATUS_PENDING:// 已经在pending中
		case DownloadManager.STATUS_RUNNING:// 正在下载
			Toast.makeText(activityContext, "正在下载中...", Toast.LENGTH_SHORT).show();
			break;
		// For a finished download whose file is still present, the ok button opens the system
		// downloads list. The other button removes the old entry and enqueues again, which
		// overwrites the id file.
		case DownloadManager.STATUS_SUCCESSFUL: // 下载成功
			new AlertDlg2(activityContext, title + "已经下载完成", false).setOk("查看下载").setCancel("重新下载", true).setClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == R.id.ok) {
						activityContext.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
					} else {
						// 1.先清除队列，
						removeExist(id);
						// 开启一个新下载
						long idNew = start(idKVFilePath, url, title, saveName);
						Toast.makeText(activityContext, "已经加入系统下载队列", Toast.LENGTH_SHORT).show();
						// Only upgrade downloads hand the replacement id to Upgrader.
						if (isUpgrade) // 回调upgrader
							Upgrader.get().updateDownloadId(idNew);
					}
				}
			}).show();
			break;
		case DownloadManager.STATUS_FAILED:// ==16
		// A failed download, an unknown status or no recorded id all land here, and the returned
		// id becomes the new download's id.
		default:
			// 需要开启一个新的下载了
			idExist = start(idKVFilePath, url, title, saveName);
			Toast.makeText(activityContext, "已经加入系统下载队列", Toast.LENGTH_SHORT).show();
			break;
		}
		// For running and finished downloads this is the stored id; a restart chosen later in the
		// dialog does not change it.
		return idExist;
	}

	/**
	 * 获取下载状态(根据url对应的下载id查询) DownloadManager.STATUS_PAUSED ||
	 * DownloadManager.STATUS_PENDING || DownloadManager.STATUS_RUNNING||
	 * DownloadManager.STATUS_SUCCESSFUL||DownloadManager.STATUS_FAILED;
	 * 如果是暂停，可能是网络问题
	 * 
	 * @param url
	 * @return
	 */
	public int getStatus(String url) {
		long id = getIDExist(getIDKvFile(url));
		return getStatus(id);
	}

	/**
	 * Normalizes the system status in two cases: a success whose file is gone, and a pause for any
	 * reason other than retry, waiting for network or queued for Wi-Fi. Both remove the system
	 * entry and report STATUS_FAILED, so callers start a fresh download.
	 */
	public int getStatus(long idExist) {
		if (idExist != -1) {
			int status = queryDownloadStatus(idExist);
			if (status == DownloadManager.STATUS_SUCCESSFUL && !isExistLoadedFile(idExist)) {
				// 这个下载完成
				removeExist(idExist);
				return DownloadManager.STATUS_FAILED;// 重新下载
			}
			if (status == DownloadManager.STATUS_PAUSED) {
				// 说明暂停了，网络有问题
				int reason = queryDownloadStatusReason(idExist);
				if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY || reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK
						|| reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
					return status;
				} else {
					removeExist(idExist);
					return DownloadManager.STATUS_FAILED;// 重新下载
				}
			}
			return status;
		}
		return DownloadManager.STATUS_FAILED;

	}

	/**
	 * 取消正在下载的任务
	 * 
	 * @param id
	 */
	public void removeExist(long id) {
		// A value of -1 means no id was recorded, so there is nothing to remove.
		if (id > -1)
			downloadManager.remove(id);
	}

	// 保存下载id的文件，以url的hash命名
	private String getIDKvFile(String url) {
		// The same URL always gives the same file name, which is how later calls find its id.
		return MyEnvironment.APP_TMP_PATH + Helper.getUrlHashFileName(url) + ".nkv";
	}

	// 创建一个下载
	private long start(String idKVFile, String url, String title, String saveName) {
		long id = startLoad(url, title, saveName);
		// Overwrites any earlier id for this URL, so only the latest download is remembered.
		FileIO.writeFile(String.valueOf(id), idKVFile);
		return id;
	}

	// 开始下载
	private long startLoad(String url, String title, String saveName) {
		Uri resource = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(true);

		// 设置文件类型，可以在下载结束后自动打开该文件
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);

		// 在系统下载列表中显示
		request.setVisibleInDownloadsUi(true);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveName);

		request.setTitle(title);
		request.setDescription("Sample downloader");

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		long id = downloadManager.enqueue(request);
		// add to receiver
		final FunApplication app = FunApplication.getApplication();
		// The receiver is created and registered only once and shared through the application
		// cache; later downloads just add their ids to it.
		com.bravatro.weibo.component.DownloadManagerFace.DownloadReceiver receiver = (DownloadReceiver) app.getCache(FunApplication.CACHE_INDEX_DOWNLOAD_RECEIVER);
		if (receiver == null) {
			receiver = new DownloadReceiver();
			app.setCache(FunApplication.CACHE_INDEX_DOWNLOAD_RECEIVER, receiver);
			app.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		receiver.addLoadId(id);
		return id;
	}

	public long getIDExistByUrl(String url) {
		return getIDExist(getIDKvFile(url));
	}

	private long getIDExist(String idKVFile) {
		String strExist = FileIO.readFile(idKVFile, "utf-8");
		long idExist = -1;
		if (strExist != null && Helper.isInteger(strExist))
			idExist = Helper.parseLong(strExist);

		return idExist;
	}

	public String getDownloadFilePath(long id) {
		Uri uri = downloadManager.getUriForDownloadedFile(id);
		if (uri != null) {
			String filePath = uri.getPath();
			if (filePath != null)
				return filePath;
		}

		return null;
	}

	private boolean isExistLoadedFile(long id) {
		Uri uri = downloadManager.getUriForDownloadedFile(id);
		if (uri != null) {
			String filePath = uri.getPath();
			if (filePath != null) {
				File f_loaded = new File(filePath);
				return f_loaded.exists();
			}
		}

		// Returns true when the system gives no URI or path, so getStatus marks a success as
		// failed only when a known path is missing.
		return true;
	}

	private int queryDownloadStatus(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = downloadManager.query(query);
		// STATUS_FAILED is returned when the cursor is null or has no row for the id.
		int status = DownloadManager.STATUS_FAILED;// 16
		if (c != null) {
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				status = c.getInt(columnIndex);
			}
			c.close();
		}
		return status;
	}

	private int queryDownloadStatusReason(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = downloadManager.query(query);
		// This value is used when no row matches; it is none of the three waiting reasons that
		// getStatus accepts, so the entry is then removed.
		int reason = 1000;
		if (c != null) {
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				reason = c.getInt(columnIndex);
			}
			c.close();
		}
		return reason;
	}

	public static class DownloadReceiver extends BroadcastReceiver {
		/**
		 * Holds pending ids as "id;" entries; adding 12 and then 7 gives "12;7;".
		 */
		StringBuilder sBuilder = new StringBuilder();

		public void addLoadId(long id) {
			sBuilder.append(id).append(';');
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (id >= 0) {// 移除这个id
				final String key = id + ";";
				int index = sBuilder.indexOf(key);
				if (index > -1) {
					sBuilder.delete(index, index + key.length());
				}
				// Once no ids remain, the receiver unregisters itself and clears the cache slot,
				// so the next startLoad registers a fresh receiver.
				if (sBuilder.length() == 0) {
					FunApplication app = FunApplication.getApplication();
					app.unregisterReceiver(this);
					app.setCache(FunApplication.CACHE_INDEX_DOWNLOAD_RECEIVER, null);
				}
				// If Upgrader does not claim the id, the downloaded file's URI is passed to
				// AppHelper.startActivity with the package-archive MIME type.
				boolean ret = Upgrader.get().notifyDownloadOver(id);
				if (!ret) {
					DownloadManager downloadManager = (DownloadManager) context
							.getSystemService(Context.DOWNLOAD_SERVICE);

					// 获取下载地址
					Uri uri = downloadManager.getUriForDownloadedFile(id);
					if (uri != null)
						AppHelper.startActivity(uri, "application/vnd.android.package-archive", context);
				}
			}
		}
	}
}
