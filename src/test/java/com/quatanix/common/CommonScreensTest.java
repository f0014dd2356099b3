/*
 * Robolectric tests for the common screens. They pick a local video from a provider registered
 * under the media store authority, and they pick an image and crop it to a fixed size, including
 * after a rotation while the gallery is in front. They also close the player with a tap and check
 * how the upgrade check stores, keeps and drops its download id. Each test opens activities
 * through Screens.open, which lays them out at 480×800, then drives views directly and checks
 * finishing state, result intents, callbacks and preferences.
 */
package com.quatanix.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.widget.LibApp;
import com.widget.Prefers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    /** The phone's media store, holding one video. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can set it before the provider is registered; every video query reads
         * it when building its row.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor takes the caller's projection as its columns, so the nine-value row must
         * match the number of columns the picker asks for, or MatrixCursor.addRow throws. Only
         * URIs whose path contains "video" get the row; any other query gets an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().contains("video")) c.addRow(new Object[]{7, "海边", path, 12000, 1280, 720, 1000, 1, 1});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a blank bitmap of the given size as a lossless PNG into the activity's files dir. Its
     * Uri is then fed back as a gallery result, with the size chosen above or below the crop
     * target.
     */
    static File png(Activity act, String name, int w, int h) throws Exception {
        File f = new File(act.getFilesDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void localVideoIsPicked() throws Exception {
        // The file only has to exist (it is empty); its path is what the result intent must carry
        // back.
        File video = new File(LibApp.CACHE_DIR, "beach.mp4");
        video.createNewFile();
        Media.path = video.getPath();
        // Registered before the screen opens, so the picker's media queries reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        VideoSelectAct act = Screens.open(VideoSelectAct.class, null);
        RecyclerView grid = act.findViewById(R.id.recycle_view);
        // Loading is asynchronous; once the adapter holds the single row, draw again so the row's
        // view exists.
        Screens.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        Screens.draw(act);
        // The row's 12000 becomes "00:12", read as milliseconds shown as minutes and seconds.
        assertEquals("00:12", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_dur)).getText().toString());
        // Selecting the row turns the action bar's right text into the confirm button; confirming
        // finishes with RESULT_OK and the video path.
        grid.getChildAt(0).performClick();
        TextView ok = act.getAtionBarView().findViewById(R.id.action_bar_txtR);
        assertEquals("确定", ok.getText().toString());
        ok.performClick();
        assertTrue(act.isFinishing());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(video.getPath(), result.getData().getPath());
        assertNotNull(result.getStringExtra("path_profile"));
        assertFalse(result.hasExtra("position_pause"));
    }

    @Test
    public void pickedImageIsCroppedToTheRatio() throws Exception {
        // The video picker serves only as a host activity for imgSelect.
        Activity host = Screens.open(VideoSelectAct.class, null);
        // A two-slot array so the callback lambda can hand back both the bitmap and the file path.
        final Object[] got = new Object[2];
        ImgCropSelectAct.imgSelect(host, 200, 100, (bmp, file) -> { got[0] = bmp; got[1] = file; });
        // Row 1 of the source dialog starts the crop screen with CameraFrom false.
        Screens.clickMenu(1);
        Intent it = shadowOf(host).getNextStartedActivity();
        assertFalse(it.getBooleanExtra("CameraFrom", true));
        ImgCropSelectAct act = Screens.open(ImgCropSelectAct.class, it);
        // On creation the crop screen starts an ACTION_PICK for a result.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An 800×600 image is larger than the 200×100 target, so the cropper is shown instead of
        // returning at once.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(act, "big.png", 800, 600))));
        Screens.draw(act);
        // The callback has not fired yet: it waits for the confirm button.
        assertTrue(Screens.dragCorner(Screens.find(act.getWindow().getDecorView(), com.widget.support.ImageCroper.class)));
        assertNull(got[0]);
        act.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
        assertTrue(act.isFinishing());
        Bitmap crop = (Bitmap) got[0];
        // The confirmed crop is scaled to exactly the requested 200×100 and written to
        // imageCroper.jpg in the cache dir.
        assertEquals(200, crop.getWidth());
        assertEquals(100, crop.getHeight());
        assertEquals(LibApp.CACHE_DIR + "/imageCroper.jpg", got[1]);
        assertTrue(new File((String) got[1]).exists());

        ImgCropSelectAct.imgSelect(host, 200, 100, (bmp, file) -> got[0] = bmp);
        Screens.clickMenu(1);
        // This second run only calls setup, without Screens.draw, before the recreate below.
        org.robolectric.android.controller.ActivityController<ImgCropSelectAct> turned = Robolectric.buildActivity(ImgCropSelectAct.class, shadowOf(host).getNextStartedActivity()).setup();
        pick = shadowOf(turned.get()).getNextStartedActivityForResult().intent;
        shadowOf(host).clearNextStartedActivities();
        act = turned.recreate().get(); // the phone turns while the gallery is in front
        // After recreate no second pick is started, so the result has to reach the new instance
        // through the first request.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(act, "small.png", 120, 80))));
        // A 120×80 image is smaller than 200×100, so the screen finishes at once and hands back
        // the bitmap at its own width of 120.
        assertTrue(act.isFinishing());
        assertEquals(120, ((Bitmap) got[0]).getWidth());
    }

    @Test
    public void playerClosesOnTap() throws Exception {
        // Tapping the root layout is enough to finish the player.
        PlayAct act = Screens.open(PlayAct.class, IntentFactory.goPlay("http://service.app.example:8080/down/servlet/video/1.mp4"));
        assertFalse(act.isFinishing());
        act.findViewById(R.id.layout_root).performClick();
        assertTrue(act.isFinishing());
        ((com.widget.support.FloatPlayer) act.findViewById(R.id.float_palyer)).stop(); // PlayAct leaves its media server bound after closing
    }

    @Test
    public void upgradeCheckFetchesTheStandInsReleaseKeepsItRunningAndDropsItFailed() throws Exception {
        // The server is stopped in finally, so a failing assertion does not leave it running for
        // later tests.
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            DownloadManager dm = (DownloadManager) LibApp.APP_CONTEXT.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            dm.enqueue(new DownloadManager.Request(Uri.parse("http://media-host.example:8080/other.bin"))); // the host numbers downloads from 0, a device from 1 (the check keeps only ids > 0)
            server.api.release("1.0", "当前版本", "apk".getBytes()); // the installed version
            // The server offers the same version as the installed one, so no download id is
            // stored.
            Upgrader.get().checkVer();
            java.util.concurrent.CountDownLatch checked = new java.util.concurrent.CountDownLatch(1);
            com.widget.clientservice.AsyncExecutor.get().submit(checked::countDown); // runs after the check, on its one thread
            // Blocks until the executor has run the latch's task, which it runs after the check.
            checked.await();
            assertEquals(-1, Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1));
            server.api.release("2.0", "新版本", "apk".getBytes());
            Upgrader.TIME_LAST_CHECK = 0; // the launcher checks at most every 20 hours in a process
            Screens.open(com.quatanix.MainActivity.class, null); // its resume runs the check
            // The launcher's check runs in the background; wait until it stores the new download's
            // id.
            Screens.waitFor(() -> Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1) != -1);
            long id = Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1);
            assertEquals(20, Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_VER_CODE, 0));
            DownloadManager.Request req = shadowOf(dm).getRequest(id);
            // The download URL is built from the released version name, here 2.0.
            assertEquals("http://service.app.example:8080/down/servlet/app/2.0.apk", shadowOf(req).getUri().toString());
            shadowOf(req).setStatus(DownloadManager.STATUS_RUNNING); // the system's download service doesn't run on the host
            Upgrader.get().checkVer();
            // While the download is running, another check keeps the same id.
            assertEquals(id, Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1));
            shadowOf(req).setStatus(DownloadManager.STATUS_FAILED);
            Upgrader.get().checkVer();
            // A failed download clears the stored id, and no install Uri is offered.
            assertEquals(-1, Prefers.getPrefers().getValue(Prefers.IND_UPGRADE_DOWNLOAD_ID, -1));
            assertNull(Upgrader.get().getIntallUri());
        } finally {
            server.stop();
        }
    }
}
