/*
 * Drives the camera screens under Robolectric's camera, recorder, player and retriever shadows:
 * recording a take in CameraAct, covers, music, voice and cuts in CameraEffectAct, the post
 * screen, the local video list, picture cropping and saving a cut in VideoCutAct. The @Before
 * method registers two cameras, two camcorder profiles and the effect folders, and video()
 * registers an 8 s file with the player and retriever so the screens can open it. Helpers fire
 * surface callbacks the shadows never fire, find the progress dialog and dispatch touch drags.
 * Screens hand results to each other, and to the assertions, through CacheService keys such as
 * "LocalVideo" and through ModelVideoDB.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.library.LibraryEditAct;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.player.VideocutView;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.*;
import com.bravatro.weibo.VideoCutAct;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The camera, its effects, cutting and cropping, as far as Robolectric's camera, recorder, player and retriever shadows run them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboCameraTest extends WeiboTestBase {

    /** The device: a back and a front camera, a 720p and a 480p profile, and the effect folders (fixed at first use, under an earlier test's storage). */
    @Before
    public void devices() {
        // Native graphics looks up its java.nio classes at its first buffer call: done here on the test's thread (a loader thread doing it first has aborted the JVM).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // The effect screen and the music download write into these folders, so they are created
        // before any screen starts.
        new File(CameraEffectAct.workDir).mkdirs();
        new File(CameraEffectAct.DirMusic).mkdirs();
        new File(MyEnvironment.PATH_OTHER, "music").mkdirs();
        // Two cameras are registered, facing 0 (back) and 1 (front), both mounted at 90 degrees;
        // the recording test checks that the switch button is visible.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(i, info);
        }
        // Both profiles belong to camera 0: 1280x720 at 12 Mbit/s for QUALITY_HIGH and 720x480 at
        // 2 Mbit/s for QUALITY_480P, each at 30 frames per second with 44.1 kHz stereo AAC.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
    }

    /** A video file of 8 s as the player and the frame retriever know it. */
    static File video(String name) throws Exception {
        // The file sits under PATH_CAMERA, where the recorder writes its takes, and holds 64 KiB
        // of zero bytes; the shadows report its duration and frames, not its contents.
        File f = new File(MyEnvironment.PATH_CAMERA, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[64 * 1024]); }
        DataSource ds = DataSource.toDataSource(f.getAbsolutePath());
        // The player is told the file runs for 8000 ms, which is the 00:08 that the cut labels
        // show.
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        // Frame times are in microseconds: ten 640x480 frames at 0, 0.8, 1.6 … 7.2 s, so any frame
        // the effect screen asks for inside the 8 s is found; the 640x480 size is what the cover
        // assertion checks.
        for (int i = 0; i < 10; i++) ShadowMediaMetadataRetriever.addFrame(ds, i * 800000L, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        return f;
    }

    /**
     * Robolectric never creates the surface itself, so every callback registered on the view's
     * holder is called by hand; idling the main looper then runs whatever those callbacks posted,
     * such as starting the preview or the player.
     */
    static void surfaceCreated(Activity a, int id) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(id)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        ShadowLooper.idleMainLooper();
    }

    /** The progress dialog shown last, showing or already closed (the client's background checks may pop up their own after it). */
    static android.app.Dialog progress() {
        // Walks from the newest dialog to the oldest and returns the first one holding
        // R.id.progress_des, or null when none has been shown.
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).findViewById(R.id.progress_des) != null) return shown.get(i);
        return null;
    }

    static void touch(View v, int action, float x) {
        // Down time and event time are the same instant, and y is the view's vertical middle, so
        // only x and the action differ between the events of one drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    /** Draws the cut bar (it places its handles when first drawn) and drags its left handle to a quarter of the track. */
    static void cutFromAQuarter(VideocutView cut) {
        // createBitmap throws on a zero width or height, so the bar must already be laid out with
        // a size before this draw.
        cut.draw(new Canvas(Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.ARGB_8888)));
        // x = 1 lands on the track's left edge, where the left handle sits after the first draw.
        touch(cut, MotionEvent.ACTION_DOWN, 1);
        touch(cut, MotionEvent.ACTION_MOVE, cut.getWidth() / 4f);
        touch(cut, MotionEvent.ACTION_UP, cut.getWidth() / 4f);
    }

    @Test
    public void recordsATakeAndHandsItToTheEffects() throws Exception {
        CameraAct a = start(CameraAct.class);
        // The switch is visible because two cameras were registered in devices().
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera_switch).getVisibility());
        surfaceCreated(a, R.id.camera_surface);
        // Reads the screen's private mCamera through field(); previewing only starts once
        // surfaceCreated has run the surface callbacks.
        assertTrue(shadowOf((Camera) field(a, "mCamera")).isPreviewing());
        // The first click starts recording and resets the clock label to 00:00.
        a.findViewById(R.id.camera_record).performClick();
        assertEquals("00:00", ((TextView) a.findViewById(R.id.camera_record_time)).getText().toString());
        ShadowMediaRecorder r = shadowOf((MediaRecorder) field(a, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        // The recorder runs at the 480P profile's size and frame rate, but its bit rate is set
        // apart from the profile: 380 × 1024 × 2 = 778,240 bit/s, not 2,000,000.
        assertEquals(720, r.getVideoWidth());
        assertEquals(480, r.getVideoHeight());
        assertEquals(30, r.getVideoFrameRate());
        assertEquals(380 * 1024 * 2, r.getVideoEncodingBitRate());
        String path = r.getOutputPath();
        assertTrue(path.startsWith(MyEnvironment.PATH_CAMERA) && path.endsWith(".3gp"));

        // The recorder shadow writes no bytes, so 40 KiB are put at its output path for the stop
        // step to find.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(new byte[40 * 1024]); } // what the encoder would have written
        // Recording for 2.1 s of wall time; the take below is expected to carry a duration of 2000
        // ms.
        Thread.sleep(2100);
        // The second click stops recording, hands the take to the effects screen and finishes the
        // camera screen.
        a.findViewById(R.id.camera_record).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraEffectAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromCamera", false));
        // The take reaches the next screen through the "LocalVideo" cache key and is also stored
        // in ModelVideoDB under its path.
        ModelVideo take = (ModelVideo) CacheService.get("LocalVideo", false);
        assertEquals(path, take.storePath);
        assertEquals(2000, take.duration);
        assertTrue(new ModelVideoDB().getVideos().containsKey(path));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTakeWithoutItsFileGoesToTheSystemCamera() throws Exception {
        CameraAct a = start(CameraAct.class);
        surfaceCreated(a, R.id.camera_surface);
        // Here nothing is written at the recorder's output path, so stopping shows the failure
        // toast and opens the confirm screen in place of the effects.
        a.findViewById(R.id.camera_record).performClick();
        Thread.sleep(2100);
        a.findViewById(R.id.camera_record).performClick();
        assertEquals("本次录制失败,建议您使用手机自带拍摄功能一样可分享！", toast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraLocalConfirmAct.class.getName(), next.getComponent().getClassName());
        CameraLocalConfirmAct c = start(CameraLocalConfirmAct.class, next);
        click(c, R.id.ok);
        // Confirming asks the system camera app for a video through ACTION_VIDEO_CAPTURE,
        // expecting a result.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(c).getNextStartedActivityForResult().intent.getAction());

        CameraVisitorAct v = start(CameraVisitorAct.class);
        assertEquals("拍摄功能", ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.layout_visitor_top).getVisibility());
        click(v, R.id.bar_main_login);
        // The visitor screen's login button wraps the login screen's intent in the
        // "RedirectIntent" extra of the activity it starts.
        Intent login = shadowOf(v).getNextStartedActivity().getParcelableExtra("RedirectIntent");
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void effectsMakeACoverAndGoOnToPublish() throws Exception {
        login("xiaoming@videoapp.example");
        File f = video("walk.3gp");
        // ModelVideo.getModel builds the model for the file; caching it under "LocalVideo" is what
        // the effects screen reads on start.
        CacheService.set("LocalVideo", ModelVideo.getModel(f.getAbsolutePath(), false, true));
        CameraEffectAct a = start(CameraEffectAct.class, new Intent().putExtra("FromCamera", true));
        surfaceCreated(a, R.id.video_view);
        ViewGroup themes = a.findViewById(R.id.layout_face_theme);
        // The theme thumbnails are made off the main thread: the wait ends when nine theme views
        // exist and the file bmp9 has been written in workDir.
        waitFor(() -> themes.getChildCount() == 9 && new File(CameraEffectAct.workDir + "bmp9").exists());
        assertEquals("经典相框", ((TextView) themes.getChildAt(1)).getText().toString());
        ((TextView) themes.getChildAt(3)).performClick();

        click(a, R.id.effect_tab_music);
        ViewGroup music = a.findViewById(R.id.layout_part_music_options);
        assertEquals("福娃", text(music.getChildAt(2), R.id.effect_mursic_name));
        assertEquals("原音音量:50%", text(a, R.id.scale_show_left));
        click(a, R.id.effect_tab_sound);
        View press = a.findViewById(R.id.btn_presss);
        // Holding the press button records a voice track: its label changes while held, and
        // rerecord afterwards is clicked too.
        touch(press, MotionEvent.ACTION_DOWN, 1);
        assertEquals("松手结束录音", ((TextView) press).getText().toString());
        // Keeps the button held for 1.1 s before the release.
        Thread.sleep(1100);
        touch(press, MotionEvent.ACTION_UP, 1);
        assertEquals("按住   录音", ((TextView) press).getText().toString());
        click(a, R.id.btn_rerecord);

        click(a, R.id.submit);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PublishAct.class.getName(), next.getComponent().getClassName());
        ModelVideo v = (ModelVideo) CacheService.get("LocalVideo", false);
        // With no cut and no music chosen, the video handed to publishing is still the original
        // file; only a cover has been added.
        assertEquals(f.getAbsolutePath(), v.storePath);
        Bitmap cover = android.graphics.BitmapFactory.decodeFile(v.videoCover);
        // The cover is decoded from disk at 640x480, the size of the frames registered in video().
        assertEquals(640, cover.getWidth());
        assertEquals(480, cover.getHeight());
    }

    @Test
    public void aCutIsMadeBeforePublishing() throws Exception {
        login("xiaoming@videoapp.example");
        File f = video("run.3gp");
        CacheService.set("LocalVideo", ModelVideo.getModel(f.getAbsolutePath(), false, true));
        CameraEffectAct a = start(CameraEffectAct.class);
        surfaceCreated(a, R.id.video_view);
        click(a, R.id.effect_tab_cut);
        // The label reads start-end / total; before any drag it covers the whole 8 s.
        assertEquals("00:00-00:08 / 00:08", text(a, R.id.cut_time));
        VideocutView cut = a.findViewById(R.id.video_cut_view);
        cutFromAQuarter(cut);
        int left = cut.getLeftBoundProgress();
        assertTrue(left > 0);
        // The left bound is on a 0..1000 scale of the track: left = 250 gives 8 × 250 / 1000 = 2,
        // so "00:02-00:08 / 00:08"; integer division truncates, so 249 would give 00:01.
        assertEquals(String.format("00:%02d-00:08 / 00:08", 8 * left / 1000), text(a, R.id.cut_time));
        click(a, R.id.submit);
        android.app.Dialog progress = progress();
        assertEquals("正在处理...", text(progress.getWindow().getDecorView(), R.id.progress_des));
        // The cut runs in the background behind the progress dialog; its closing marks the end of
        // the work.
        waitFor(() -> !progress.isShowing());
        // The clip (fun_3gpclip's stand-in in stubs/jni) is written and goes on to publishing.
        assertEquals(PublishAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        File clip = new File(((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
        assertTrue(clip.getName().startsWith("Vclip_"));
        // The clip is named with the Vclip_ prefix and is asserted to be the same length as the 64
        // KiB source.
        assertEquals(f.length(), clip.length());
    }

    @Test
    public void musicIsFetchedAndMixedIn() throws Exception {
        login("xiaoming@videoapp.example");
        File f = video("song.3gp");
        CacheService.set("LocalVideo", ModelVideo.getModel(f.getAbsolutePath(), false, true));
        CameraEffectAct a = start(CameraEffectAct.class);
        surfaceCreated(a, R.id.video_view);
        click(a, R.id.effect_tab_music);
        View fuwa = ((ViewGroup) a.findViewById(R.id.layout_part_music_options)).getChildAt(2);
        // The first click on an option whose song is not on disk starts its download behind a
        // progress dialog.
        fuwa.performClick();
        assertEquals("正在下载音乐资源...", text(progress().getWindow().getDecorView(), R.id.progress_des));
        File song = new File(MyEnvironment.PATH_OTHER, "music/fuwa.aac");
        // The wait ends when a second song's file exists; only after that is the first song read
        // and checked by its leading text.
        waitFor(() -> new File(MyEnvironment.PATH_OTHER, "music/yuanshan.aac").exists());
        assertTrue(new String(java.nio.file.Files.readAllBytes(song.toPath()), "UTF-8").startsWith("seed music fuwa"));
        // The player knows nothing about the downloaded file until it is registered, here as a 30
        // s track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The second click, with the song on disk, selects it for the mix.
        fuwa.performClick();
        click(a, R.id.submit);
        android.app.Dialog progress = progress();
        assertEquals("正在处理...", text(progress.getWindow().getDecorView(), R.id.progress_des));
        waitFor(() -> !progress.isShowing());
        // The mix (fun_filter's stand-in in stubs/jni) is written and goes on to publishing.
        assertEquals(PublishAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        File mixed = new File(((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
        // The mixed result is a new file with the effect_ prefix and becomes the video handed to
        // publishing.
        assertTrue(mixed.getName().startsWith("effect_"));
        assertTrue(mixed.isFile());
    }

    @Test
    public void postScreenSendsTheTakeOn() throws Exception {
        File f = video("take.3gp");
        CameraPostAct a = start(CameraPostAct.class, new Intent().putExtra("VideoPath", f.getAbsolutePath()));
        // Tapping the play icon brings up the play bar.
        click(a, R.id.play_ico);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_bar_play).getVisibility());
        click(a, R.id.camera_publish);
        assertEquals(CameraEffectAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Publishing caches the take under "LocalVideo", stores it in ModelVideoDB and finishes
        // the post screen.
        assertEquals(f.getAbsolutePath(), ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
        assertTrue(new ModelVideoDB().getVideos().containsKey(f.getAbsolutePath()));
        assertTrue(a.isFinishing());

        // Each case below is a fresh screen: no VideoPath at all, then a path with no file, both
        // ending in the same storage failure toast.
        CameraPostAct b = start(CameraPostAct.class, new Intent());
        click(b, R.id.camera_publish);
        assertEquals("您拍摄的视频存储失败！请检查", toast());
        b = start(CameraPostAct.class, new Intent().putExtra("VideoPath", f.getAbsolutePath() + ".lost"));
        click(b, R.id.camera_publish);
        assertEquals("您拍摄的视频存储失败！请检查", toast());
        b = start(CameraPostAct.class, new Intent().putExtra("VideoPath", f.getAbsolutePath()));
        // Shooting again goes back to the camera screen.
        click(b, R.id.layout_camera_again);
        assertEquals(CameraAct.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        // Closed while playing: a progress tick still queued finds the player released.
        CameraPostAct c = start(CameraPostAct.class, new Intent().putExtra("VideoPath", f.getAbsolutePath()));
        // Creating the surface starts playback, which schedules the progress updates.
        surfaceCreated(c, R.id.video_view);
        // As on a device: a released player throws.
        shadowOf((android.media.MediaPlayer) get(get(c, "mVideoPlayer"), "mediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Waits 400 ms so progress updates are already scheduled when the screen is closed.
        Thread.sleep(400);
        click(c, R.id.layout_close);
        assertTrue(c.isFinishing());
    }

    /** The device's media store: one video, as LoadVideoAsync's query reads it. */
    public static class MediaStoreVideos extends android.content.ContentProvider {
        /**
         * Set by the test before the provider is registered; query() reports this file and uses
         * its real length as the size.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * The row holds six values, so the caller's projection must name six columns or
         * MatrixCursor.addRow throws; the values go in order as id 7, title, path, 8000 ms, size
         * and a time value.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { 7, "街景", path, 8000, new File(path).length(), 1700000000L });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void localVideosListTheStoreAndTheTakes() throws Exception {
        // Two registered files: one reported by the media store, one saved as the app's own take.
        File street = video("street.3gp"), take = video("mine.3gp");
        MediaStoreVideos.path = street.getAbsolutePath();
        // Registers the provider under MediaStore's authority, so the screen's media store query
        // reaches query() above.
        Robolectric.setupContentProvider(MediaStoreVideos.class, MediaStore.AUTHORITY);
        // getModel is called on the take's path; the list is then expected to show this take
        // before the media store's video.
        ModelVideo mine = ModelVideo.getModel(take.getAbsolutePath(), false, true);
        ModelVideoAct a = start(ModelVideoAct.class);
        ListView list = a.findViewById(R.id.list);
        // The list wraps its adapter with header views, so the VideoAdapter is unwrapped to count
        // the loaded items.
        VideoAdapter videos = (VideoAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> videos.getCount() == 2);
        assertEquals(mine.storePath, videos.getItem(0).storePath);
        assertEquals("街景", videos.getItem(1).name);
        // Row positions count the list's header views, so the second item sits at headers + 1.
        View row = row(list, list.getHeaderViewsCount() + 1);
        assertEquals("街景", text(row, R.id.title));
        list.performItemClick(row, list.getHeaderViewsCount() + 1, 1);
        assertEquals(CameraEffectAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(street.getAbsolutePath(), ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
        // The effects screen is handed the list's own adapter under "PrevAdapter", the same
        // instance and not a copy.
        assertSame(videos, CacheService.get("PrevAdapter", false));
        assertTrue(new ModelVideoDB().getVideos().containsKey(street.getAbsolutePath()));
        // a row read back and saved again keeps its link to the store's video
        ModelVideoDB db = new ModelVideoDB();
        // A row read back from the database and updated again must keep the media store id, so
        // deleting by id 7, the provider's id, removes it.
        assertTrue(db.update(db.getVideos().get(street.getAbsolutePath())));
        db.deleteMedia(7);
        assertFalse(db.getVideos().containsKey(street.getAbsolutePath()));
    }

    @Test
    public void cropsAPickedPictureForALibraryCover() throws Exception {
        login("xiaoming@videoapp.example");
        LibraryEditAct lib = start(LibraryEditAct.class);
        click(lib, R.id.layout_profile_update);
        // Menu item 1 starts the crop screen for a result with CameraFrom set to false; the
        // default of true in the check proves the extra is there.
        clickMenu(1);
        Intent crop = shadowOf(lib).getNextStartedActivityForResult().intent;
        assertFalse(crop.getBooleanExtra("CameraFrom", true));
        ImgCropSelectAct a = start(ImgCropSelectAct.class, crop);
        // The crop screen at once asks for a picture with ACTION_PICK, expecting a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File jpg = new File(MyEnvironment.PATH_OTHER, "pick.jpg");
        jpg.getParentFile().mkdirs();
        // An 800x600 JPEG on disk is the picture handed back as the pick result.
        try (FileOutputStream out = new FileOutputStream(jpg)) { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // The cropper is the first child of layout_parent; Robolectric lays nothing out, so it is
        // measured and laid out at 480x640 by hand before the corner drag.
        View croper = ((ViewGroup) a.findViewById(R.id.layout_parent)).getChildAt(0);
        croper.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        croper.layout(0, 0, 480, 640);
        assertTrue(dragCorner(croper));
        click(a, R.id.submit);
        assertTrue(a.isFinishing());
        android.widget.ImageView cover = lib.findViewById(R.id.library_profile);
        assertEquals(View.VISIBLE, cover.getVisibility());
        Bitmap picked = ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap();
        // The cover shown on the library screen is expected at 320x240, the same 4:3 shape as the
        // 800x600 source.
        assertEquals(320, picked.getWidth());
        assertEquals(240, picked.getHeight());
    }

    @Test
    public void aCutIsSaved() throws Exception {
        File f = video("cut.3gp");
        VideoCutAct a = start(VideoCutAct.class, new Intent().putExtra("Path", f.getAbsolutePath()).putExtra("Title", "cut"));
        // Saving before any change only shows the toast that the source is unchanged and nothing
        // needs storing.
        click(a, R.id.save);
        assertEquals("源视频文件未做改变,无需存储!", toast());
        surfaceCreated(a, R.id.video_view);
        // The cut label fills in only after the surface exists and the player has reported the 8 s
        // duration.
        waitFor(() -> "00:00-00:08 / 00:08".equals(text(a, R.id.cut_time)));
        VideocutView cut = a.findViewById(R.id.video_cut_view);
        cutFromAQuarter(cut);
        assertEquals(String.format("00:%02d-00:08 / 00:08", 8 * cut.getLeftBoundProgress() / 1000), text(a, R.id.cut_time));
        click(a, R.id.save);
        assertTrue(toast().startsWith("剪辑保存成功:"));
        assertTrue(a.isFinishing());
        // The saved clip is cached under ModelVideo's simple class name, named from the "cut"
        // title with "_clip" added.
        assertTrue(((ModelVideo) CacheService.get(ModelVideo.class.getSimpleName(), false)).name.equals("cut_clip"));
    }

    /** A private member of the screen: the device objects (camera, recorder) it holds. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible opens private fields.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
