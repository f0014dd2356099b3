/*
 * Finds, downloads and checks a newer build of the running app so that callers can offer it for
 * install. existInstall and checkVer read the saved download id from Prefers; with no id,
 * VersionRunnable asks AppService for the latest version and queues it in DownloadManager, saving
 * the id and target version code. CompleteReceiver and later checkVer calls set intallUri only
 * when the finished file's package name and signatures match the installed app. A finished
 * download that is stale or fails the check is removed and its id reset, so the next check starts
 * over.
 */
package com.quatanix.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.quatanix.R;
import com.quatanix.model.Version;
import com.quatanix.rmi.AppService;
import com.widget.LibApp;
import com.widget.Prefers;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.util.Helper;

import java.util.Arrays;

public class Upgrader {

    /**
     * Lazily created shared instance, so intallUri and the receiver's result are seen by every
     * caller of get().
     */
    static Upgrader _upgrader;

    public static Upgrader get() {
        if (_upgrader == null) {
            _upgrader = new Upgrader();
        }
        return _upgrader;
    }

    private Uri intallUri;
    public boolean existInstall() {
        // Re-checks at most once per 20 hours (1000*60*60*20 = 72,000,000 ms); since
        // TIME_LAST_CHECK starts at 0, the first call always checks.
        if (System.currentTimeMillis() - TIME_LAST_CHECK > 1000 * 60 * 60 * 20) {
            checkVer();
        }
        return intallUri != null;
    }

    static long TIME_LAST_CHECK;
    public void checkVer() {
        TIME_LAST_CHECK = System.currentTimeMillis();
        // The download id is stored by VersionRunnable, and -1 means none is recorded.
        int ref = Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1);
        // Nothing recorded yet, so the server query and download run off the calling thread and
        // this call returns without setting intallUri.
        if (ref == -1) {
            AsyncExecutor.get().submit(new VersionRunnable());
            return;
        }
        DownloadManager dm = (DownloadManager) LibApp.APP_CONTEXT.getSystemService(Context.DOWNLOAD_SERVICE);
        int status = queryDownloadStatus(ref, dm);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            int newVer = Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_VER_CODE,0);
            // A completed download is used only while its saved version code is still above the
            // installed one, so a file already installed falls through to cleanup.
            if (getVersionCode() < newVer) {
                Uri uri = dm.getUriForDownloadedFile(ref);
                if (uri != null && matchesInstalledPackage(dm, ref)) {
                    intallUri = uri;
                    return;
                }
            }
        } else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
            // An active download keeps its id so a later check can pick it up.
            return;
        }
        // Reached for failed, paused, missing, stale or mismatched downloads; clearing the id lets
        // the next checkVer start a fresh version query.
        Prefers.getPrefers().setValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1);
        dm.remove(ref);
    }

    private int queryDownloadStatus(long downloadId, DownloadManager manager) {
        // Defaults to failed so a download that no longer exists, with no cursor or no row, is
        // cleaned up by checkVer.
        int status = DownloadManager.STATUS_FAILED;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        cursor = manager.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return status;
    }

    /**
     * Returns true only when the downloaded file parses as a package with the app's own package
     * name and a non-empty signature array equal, element by element, to the installed app's
     * signatures.
     */
    private boolean matchesInstalledPackage(DownloadManager dm, long downloadId) {
        String path = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = dm.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null)
                    path = Uri.parse(local).getPath();
            }
            cursor.close();
        }
        // No local file is recorded for the download, so there is nothing to inspect.
        if (path == null)
            return false;
        PackageManager pm = LibApp.APP_CONTEXT.getPackageManager();
        String packageName = LibApp.APP_CONTEXT.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || !packageName.equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns 0 when the lookup fails; VersionRunnable treats 0 as a reason to skip the upgrade.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageManager manager = LibApp.APP_CONTEXT.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(LibApp.APP_CONTEXT.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public Uri getIntallUri() {
        return intallUri;
    }

    public void cleanInstallFlag() {
        intallUri = null;
    }

    private class VersionRunnable implements Runnable {

        @Override
        public void run() {
            AppService appService = new AppService();
            Version version = appService.checkVer();
            if (version == null)
                return;
            if (version.version != null) {
                // The server version drops its dots to form an integer to compare with the version
                // code, e.g. "1.2.3" becomes 123.
                int newVerf = Helper.parseInteger(version.version.replaceAll("\\.", ""));
                int oldVerf = getVersionCode();
                if (oldVerf == 0 || newVerf <= oldVerf)
                    return;
                String uri = version.url;
                if (!Helper.isValidUrl(uri))
                    return;
                // The file is saved as the app name plus "V" and the version string, e.g. app name
                // then "V1.2.3".
                long ref = startLoad(uri, ViewHelper.getString(R.string.app_name)+"V"+version.version);
                // Ids are saved only for a queued download, so checkVer never sees an id without
                // its version code.
                if (ref > 0) {
                    // The id is stored as an int. The version code is what checkVer compares.
                    Prefers.getPrefers().setValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, (int)ref);
                    Prefers.getPrefers().setValue(Prefers.IND_UPGRADE_DOWNLOAD_VER_CODE, newVerf);
                }
            }
        }

        private long startLoad(String downloadUrl, String title) {
            long refId = 0;
            Uri downloadUri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(true);
            // The MIME type is taken from the URL's file extension.
            String mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
            request.setMimeType(mineType);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
            request.setDescription(ViewHelper.getString(R.string.app_name)+" downloader");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) LibApp.APP_CONTEXT.getSystemService(Context.DOWNLOAD_SERVICE);
            refId = dm.enqueue(request);
            // A receiver is registered per queued download and watches only that id.
            if (refId > 0) {
                CompleteReceiver receiver = new CompleteReceiver();
                receiver.setDownloadId(refId);
                LibApp.get().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            return refId;
        }
    }

    private class CompleteReceiver extends BroadcastReceiver {

        long id;
        public void setDownloadId(long downloadId) {
            id = downloadId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long _id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for other downloads are ignored and leave the receiver registered.
            if (_id <= 0 || id != _id)
                return;
            // Unregisters after its own completion, so each receiver handles a single event.
            LibApp.get().unregisterReceiver(this);
            DownloadManager dm = (DownloadManager) LibApp.APP_CONTEXT.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = dm.getUriForDownloadedFile(_id);
            // Only the package and signature check is applied here; the version comparison happens
            // in checkVer.
            if (uri != null && matchesInstalledPackage(dm, _id)) {
                intallUri = uri;
            }
        }
    }
}
