/*
 * Activity that lists the device's videos in a four-column grid and returns the chosen one to its
 * caller. LoadVideoTask fills RecyAdapter from MediaResolver in pages of PAGE_SIZE, pulling the
 * next page when the footer is used. Tapping a cell plays it in the FloatPlayer preview and shows
 * the action-bar confirm text; confirming stops the preview and returns the video's Uri with a
 * cover image path and, if playback was paused, the pause position. closeVideo must run before the
 * result is built because it records the pause position and frame capture that the result uses.
 */
package com.quatanix.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.Config;
import com.quatanix.R;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.clientservice.MediaResolver;
import com.widget.image.Gallery;
import com.widget.image.VideoLocal;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.support.SpaceItemDecoration;
import com.widget.util.Helper;
import com.widget.video.player.Player;

import java.io.File;

public class VideoSelectAct extends BaseActivity implements View.OnClickListener{

    RecyAdapter adapter;
    MediaResolver.Video videoSelect;
    boolean isShowVideo;
    int positionPause;
    private String profileCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBack();
        setTitle("选择视频");
        setRecycleContentView(R.layout.activity_video_select);
        init();
    }

    private void init() {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpaceItemDecoration(ViewHelper.dip2px(1)));
        adapter = new RecyAdapter();
        recyclerView.setAdapter(adapter);
        // The initial load passes view id 0, so doInBackground loads page 1.
        new LoadVideoTask(this, 0).execute();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.item_root:{
                // The tag is the video bound to this cell in onBindViewHolder.
                MediaResolver.Video video = (MediaResolver.Video) v.getTag();
                showVideo(video);
                break;}
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                // Each refresh view passes its id so the task can tell a footer pull (next page)
                // from a reload (page 1).
                new LoadVideoTask(this, v.getId()).execute();
                break;
            case R.id.action_bar_txtR:
                // Copied first because closeVideo sets videoSelect to null and fills positionPause
                // and profileCapture.
                MediaResolver.Video video = videoSelect;
                closeVideo();
                Intent data = new Intent();
                data.setData(Uri.fromFile(new File(video.path)));
                // Cover choice order: the frame captured at pause, then a frame extracted at the
                // pause position, then the Gallery's save path for the video.
                String path = profileCapture;
                if (path == null)
                    path = getVideoDestProfile(video.path, positionPause);
                data.putExtra("path_profile", path == null ? Gallery.get().getSavePath(new VideoLocal(video)) : path);
                // The position extra is sent only when playback was paused past the start.
                if (positionPause > 0)
                    data.putExtra("position_pause", positionPause);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview first instead of leaving the screen.
        if (isShowVideo) {
            closeVideo();
        } else {
            super.onBackPressed();
        }
    }

    private void showVideo(MediaResolver.Video video) {
        final FloatPlayer fPlayer = (FloatPlayer) findViewById(R.id.float_palyer);
        // The player height is the screen width divided by Config.whScale.
        fPlayer.getLayoutParams().height = (int) (ViewHelper.Width / Config.whScale);
        // The aspect ratio is width over height, e.g. 1280x720 gives about 1.78; 0 is passed when
        // the height is unknown.
        fPlayer.set(video.path, video.height > 0 ? video.width * 1f / video.height : 0);
        fPlayer.asPreviewStyle();
        fPlayer.setVisibility(View.VISIBLE);
        fPlayer.play();
        setActionBarTxtR("确定");
        videoSelect = video;
        isShowVideo = true;
    }

    private void closeVideo() {
        final FloatPlayer fPlayer = (FloatPlayer) findViewById(R.id.float_palyer);
        profileCapture = null;
        // Keep the current frame and position as the selection's cover.
        if (fPlayer.getCurrentState() == Player.STATE_PAUSED) {
            positionPause = fPlayer.getCurrentPostion();
            Bitmap bitmap = fPlayer.getCurrentVideoBmp();
            if (bitmap != null && bitmap.getHeight() > 0) {
                profileCapture = Gallery.cacheDir + "videoSelectCapture.jp";
                Helper.bmpOutput(bitmap, new File(profileCapture));
            }
        } else {
            // Leaving the preview while not paused resets the position, so no pause position is
            // returned.
            positionPause = 0;
        }
        fPlayer.stop();
        fPlayer.setVisibility(View.INVISIBLE);
        setActionBarTxtR(null);
        videoSelect = null;
        isShowVideo = false;
    }

    public class RecyAdapter extends RecyBaseAdapter<MediaResolver.Video, ItemHolder> {

        public RecyAdapter() {
            super(0);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(LibApp.APP_CONTEXT).inflate(R.layout.video_select_item, parent, false);
            // Cell height is a quarter of the screen width, matching the four grid columns.
            view.getLayoutParams().height = ViewHelper.Width / 4;
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int pos) {
            // Normal rows are videos. Other types are bound by the base adapter.
            if (getItemViewType(pos) == TYPE_NORMAL) {
                MediaResolver.Video mm = getItem(pos);
                Gallery.get().drawView(holder.profile, new VideoLocal(mm));
                // The duration is divided by 1000 before formatting.
                holder.txtDuration.setText(Helper.getDurationFormat(mm.duration / 1000));
                holder.itemView.setTag(mm);
            } else {
                super.onBindViewHolder(holder, pos);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView txtDuration;
        ImageView profile;

        public ItemHolder(View itemView) {
            super(itemView);
            // Every cell click is routed to the activity's onClick, which reads the video from the
            // cell's tag.
            itemView.setOnClickListener(VideoSelectAct.this);
            txtDuration = (TextView) itemView.findViewById(R.id.txt_dur);
            profile = (ImageView) itemView.findViewById(R.id.profile);
        }
    }

    class LoadVideoTask extends LoaderAsyncTask {

        public LoadVideoTask(Context context, int viewId) {
            super(context, viewId);
            // Gives the base task the adapter that receives the loaded page.
            this.taskAdapter = VideoSelectAct.this.adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int pageIndex = 1;
            if (mViewClicked == R.id.refresh_pull_foot) {
                // The next page follows the rows already loaded, e.g. 120 rows with PAGE_SIZE 60
                // requests page 3.
                pageIndex = adapter.getDataSize() / PAGE_SIZE + 1;
            }
            mListData = MediaResolver.queryVideo(VideoSelectAct.this, pageIndex, PAGE_SIZE);
            // A null query result reports failure; an empty list still counts as success.
            return mListData != null;
        }
    }

    private String getVideoDestProfile(String file, long seek) {
        // The cache name joins the file's hash key and the seek position, so each video and
        // position gets its own frame file.
        String path = Gallery.cacheDir + Helper.getFileHashKey(new File(file)) + seek;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // An existing cached frame that decodes is reused; the decoded bitmap is only a check and
        // is recycled.
        if (bitmap != null) {
            bitmap.recycle();
            return path;
        }
        bitmap = MediaResolver.extractVideoBmp(file, seek);
        if (bitmap != null) {
            boolean output = Helper.bmpOutput(bitmap, new File(path));
            bitmap.recycle();
            // Returns the path only if writing the frame succeeded, otherwise null so the caller
            // falls back to the Gallery path.
            if (output)
                return path;
        }
        return null;
    }

    static final int PAGE_SIZE = 60;
}
