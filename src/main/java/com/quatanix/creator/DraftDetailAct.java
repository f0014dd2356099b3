/*
 * Shows one draft's finished video for the user to publish, save locally, edit or delete. The
 * draft comes from BeanCache, and onCreate finishes at once when there is none. The FromCreate
 * extra picks the mode: coming from creation, the bottom buttons become publish and save-locally,
 * and missing resources are not checked. Tag chips load on a background task, and a horizontal
 * strip of video frames lets the user pick a new poster. onDestroy cleans up afterwards: it asks
 * VideoService to delete a release that never got a successful upload callback here, and deletes
 * the project directory of a draft not kept locally.
 */
package com.quatanix.creator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.common.Monitor;
import com.quatanix.common.ResLoadExecutable;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.VOpus;
import com.quatanix.openplat.PlatHelper;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.clientservice.BeanCache;
import com.widget.extend.AdapterSingleSelectRecyclerView;
import com.widget.image.Gallery;
import com.widget.image.VideoFrame;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.support.FlowLayout;
import com.widget.util.FileIO;
import com.widget.util.NetManager;

import java.io.File;
import java.util.List;

public class DraftDetailAct extends BaseActivity implements View.OnClickListener {
    Draft draftNow;
    /**
     * Read from the draft only when not coming from creation; otherwise it stays false, so the
     * "发布" action bar text is not shown.
     */
    boolean isFinalVideoOk;
    /**
     * Set only in the success callback of startPublish. onDestroy checks it to decide whether a
     * positive releaseID is deleted on the server.
     */
    boolean isReleaseOk;
    boolean fromCreate;
    FloatPlayer floatPlayer;
    GalleryAdapter galleryAdapter;
    LinearLayout layoutGallery;
    /**
     * True while the frame strip is open. It makes the right action bar text close the strip
     * instead of publishing.
     */
    boolean isShowingPostGallery;
    String videoPath;
    /**
     * Pixel height of the frame strip. It must be set before GalleryAdapter creates views, because
     * each frame's width is derived from it.
     */
    int galleryHeight;
    /**
     * Chosen tags, each followed by a comma, for example "a,b,". preparePublish drops the final
     * comma.
     */
    StringBuilder sbTag = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromCreate = getIntent().getBooleanExtra("FromCreate",false);
        setContentView(R.layout.draft_detail);
        setTitle("完成作品");
        setActionBarBack();
        // When no draft was handed over, finish and return; onDestroy then stops at its null
        // check.
        draftNow = BeanCache.get().get(Draft.class);
        if (draftNow == null) {
            finish();
            return;
        }
        videoPath = draftNow.getVideoFinal();
        if (!fromCreate)
            isFinalVideoOk = draftNow.isFinalVideoMaked();
        if (isFinalVideoOk)
            setActionBarTxtR("发布");

        init();
        new LoadAsync(this,0).execute();
        // Resource downloads are checked only for an existing draft, not one just created.
        if (!fromCreate)
            checkFileResExist();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the adapter's MediaMetadataRetriever, which exists only after the poster strip was
        // opened.
        if (galleryAdapter != null)
            galleryAdapter.release();
        if (draftNow == null)
            return;
        // A release id exists without a confirmed upload in this screen, so it is deleted on a
        // background thread, using a copy of the id taken before it is reset below.
        if(draftNow.releaseID>0 && !isReleaseOk){
            final int id = draftNow.releaseID;
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    new VideoService().delOpus(id);
                }
            });
        }
        draftNow.releaseID = 0;
        // A draft the user never saved loses its whole project directory here, and
        // delFromDraftStore clears saveLocal to get the same result.
        if (!draftNow.saveLocal)
            FileIO.deleteFile(draftNow.gotProjectDir());
    }

    private void init() {
        ViewHelper.setClickListener(getWindow().getDecorView(),
                new int[]{R.id.poster_select, R.id.del, R.id.edit}, this);

        floatPlayer = (FloatPlayer) findViewById(R.id.float_palyer);
        floatPlayer.set(videoPath, 2f);

        ImageView imageView = (ImageView) findViewById(R.id.poster);
        imageView.setOnClickListener(this);
        // The draft's poster is drawn both into the standalone poster view and into the player's
        // own poster view.
        Gallery.get().drawView(imageView, draftNow);

        Gallery.get().drawView(floatPlayer.getPosterImgView(), draftNow);

        //发布 path
        if (fromCreate) {
            ((TextView) findViewById(R.id.edit)).setText("发布");
            ((TextView) findViewById(R.id.del)).setText("保存至本地");
        }
        if (draftNow.des!=null)
            ((TextView) findViewById(R.id.des)).setText(draftNow.des);
        if (draftNow.title!=null)
            ((TextView) findViewById(R.id.title)).setText(draftNow.title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poster_select:
            case R.id.poster:
                showPosterGallery();
                break;
            case R.id.del:
                if (fromCreate){
                    // Saving locally stores the edited title and description first, so the saved
                    // draft matches what is on screen.
                    draftNow.title = ((TextView) findViewById(R.id.title)).getText().toString().trim();
                    draftNow.des = ((TextView) findViewById(R.id.des)).getText().toString().trim();
                    // Captured before saveLocal is forced true, so the event tells a first save
                    // from a resave.
                    final boolean alreadySave = draftNow.saveLocal;
                    draftNow.saveLocal = true;
                    Draft.saveDraft(draftNow);
                    Monitor.get().notifyEvent(Monitor.TARGET_DRAFT,alreadySave?Monitor.ACTION_UPDATE:Monitor.ACTION_ADD,draftNow);
                    finish();
                }
                else
                    new AlertDialog.Builder(this).setTitle("确认删除？")
                        .setNegativeButton("取消", null).setPositiveButton("确认"
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delFromDraftStore();
                                finish();
                            }
                        }).show();
                break;
            case R.id.edit:
                if (fromCreate){
                    preparePublish();
                }
                else{
                    // For an existing draft, editing reopens the creation screen and closes this
                    // one.
                    startActivity(new Intent(this, CreateAct.class));
                    draftNow.checkValid();
                    finish();
                }
                break;
            case R.id.creating_tag_select:
                TextView tvTag = (TextView) v;
                // Chips read "#tag#", so the hashes are stripped to get the bare tag.
                String tag = tvTag.getText().toString().trim().replace("#", "");
                if (v.isSelected()) {
                    // Prefixing a comma lets the first tag match too, and the match index equals
                    // the tag's start in sbTag. Example: sbTag "a,bc," with tag "bc" gives
                    // ",a,bc,".indexOf(",bc,") = 2, and replacing 2..5 removes "bc," to leave
                    // "a,".
                    int index = ("," + sbTag).indexOf("," + tag + ",");
                    sbTag.replace(index, index + tag.length() + 1, "");
                } else
                    sbTag.append(tag).append(',');
                v.setSelected(!v.isSelected());
                break;
            case R.id.layout_gallery:
                closePosterSelectView();
                break;
            case R.id.action_bar_txtR:
                // The right action bar text first confirms the poster choice while the strip is
                // open, and only publishes once it is closed.
                if (isShowingPostGallery)
                    closePosterSelectView();
                else
                    preparePublish();
                break;
            case R.id.action_bar_iconR:
                showShare();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open frame strip before it leaves the screen.
        if (layoutGallery!=null && layoutGallery.getVisibility() == View.VISIBLE)
            closePosterSelectView();
        else
            super.onBackPressed();
    }

    private void preparePublish(){
        String title = ((TextView) findViewById(R.id.title)).getText().toString().trim();
        String des = ((TextView) findViewById(R.id.des)).getText().toString().trim();
        // A title or a description is required; with both empty, the description field gets focus
        // and an error.
        if (title.length()==0 && des.length()==0) {
            TextView et = (TextView) findViewById(R.id.des);
            et.requestFocus();
            et.setError("简单介绍下作品呗");
        } else {
            // A release id from an earlier upload is dropped when the title or description changed
            // since then.
            if (draftNow.releaseID>0 && (!title.equals(draftNow.title)
                    || !des.equals(draftNow.des)))
                draftNow.releaseID = 0;
            draftNow.title = title;
            draftNow.des  = des;
            // Removing the final comma turns "a,b," into "a,b". With no chip selected, the draft
            // keeps its previous tags.
            if (sbTag.length() > 0)
                draftNow.tags = sbTag.substring(0, sbTag.length() - 1);
            // A logged-in user without a bound phone is sent to phone binding and publishing does
            // not start. Anyone else, including a user who is not logged in, goes straight to the
            // upload.
            if (!Session.get().isMobileBind() && Session.logined()) {
                startActivity(IntentFactory.goPhoneBind());
                Toast.makeText(this,"手机绑定一个呗",Toast.LENGTH_SHORT).show();
            } else startPublish();
        }
    }

    private void startPublish() {
        // The upload runs behind a progress dialog. Only success opens the share dialog and marks
        // the release as kept.
        new AlertDlgProgress(this
        ).start(new VideoUploadExecutable(draftNow){
            @Override
            public void onComplete(boolean stopped,boolean success) {
                if (success) {
                    showShare();
                    isReleaseOk = true;
                }
            }
        });
    }

    private void delFromDraftStore(){
        // Clearing saveLocal also makes onDestroy remove the project directory.
        draftNow.saveLocal = false;
        Draft.delDraft(draftNow);
        Monitor.get().notifyEvent(Monitor.TARGET_DRAFT,Monitor.ACTION_DEL,draftNow);
    }

    private void showShare(){
        VOpus opus = draftNow.getCorrespondingOpus();
        // The share uses the draft's release id and a copy of the draft's poster file saved under
        // the opus's own path. Dismissing the share dialog closes the screen.
        opus.id = draftNow.releaseID;

        String fromPath = Gallery.get().getSavePath(draftNow);
        String toPath = Gallery.get().getSavePath(opus);
        FileIO.copyFile(new File(fromPath),new File(toPath));
        opus.img_url = draftNow.getFodderFirst().img_url;

        PlatHelper.share(this,opus,"作品发布成功，快来向朋友分享:",false)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
    }

    private void showPosterGallery(){
        isShowingPostGallery = true;
        // While the strip is open, the action bar icon is hidden and the text becomes a confirm
        // button.
        setActionBarIconR(0);
        setActionBarTxtR("确定");

        if (layoutGallery==null) {
            layoutGallery = (LinearLayout) findViewById(R.id.layout_gallery);
            layoutGallery.setOnClickListener(this);
        }
        layoutGallery.setVisibility(View.VISIBLE);

        // The strip's RecyclerView is built only the first time; later openings just make the
        // layout visible again.
        if (layoutGallery.getChildCount() == 0){
            // The height is set before the adapter exists, because onCreateViewHolder reads it for
            // every frame view.
            galleryHeight = ViewHelper.dip2px(55);
            RecyclerView recyclerView = new RecyclerView(this);
            initPosterGallery(recyclerView);
            LinearLayout.LayoutParams galleryLP =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,galleryHeight);
            // The strip is placed at the divider's current vertical position less 3 pixels, so it
            // lines up just under the poster.
            galleryLP.topMargin = (int)findViewById(R.id.divider_below_poster).getY() - 3;
            layoutGallery.addView(recyclerView,galleryLP);
        }
    }

    private void closePosterSelectView(){
        isShowingPostGallery = false;
        // "发布" comes back only when the final video is ready; otherwise the right text is cleared.
        setActionBarTxtR(isFinalVideoOk?"发布":null);
        findViewById(R.id.layout_gallery).setVisibility(View.GONE);
        // An index below zero means no frame was picked, and the poster stays as it was. Otherwise
        // the chosen frame's cached image, if it decodes, becomes the poster, is saved under the
        // draft's logo key, and is redrawn in the player.
        if (galleryAdapter.getIndexSelect()>=0){
            String path =  galleryAdapter.getPosterSelectPath();
            Drawable posterDrawable = Drawable.createFromPath(path);
            if (posterDrawable!=null) {
                ((ImageView) findViewById(R.id.poster)).setImageDrawable(posterDrawable);
                Gallery.get().saveImg(path, draftNow.getLogoKey());
                Gallery.get().drawView(floatPlayer.getPosterImgView(), draftNow);
            }
        }
    }

    private void initPosterGallery(RecyclerView recyclerView){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        galleryAdapter = new GalleryAdapter(videoPath);
        recyclerView.setAdapter(galleryAdapter);
    }

    /**
     * Null means no resource is missing. Otherwise the missing urls are downloaded to their save
     * paths behind a progress dialog.
     */
    private void checkFileResExist(){
        String[][] strFiles = draftNow.gotUnExistVideoRes();
        if (strFiles == null)
            return;
        String[] urls = strFiles[0];
        String[] savePaths = strFiles[1];
        new AlertDlgProgress(DraftDetailAct.this
        ).start(new ResLoadExecutable(urls,savePaths){
            @Override
            protected void onComplete(boolean canceled, boolean allDone) {
                // When every file arrives, init runs again so the views are drawn with the
                // downloaded resources.
                if (!canceled && allDone)
                    init();
                else{
                    // Only failures while the network is up are counted on the draft. The draft is
                    // deleted on counts 3, 7, 11 and so on, since (++count) % 4 == 3; for example,
                    // the third such failure removes it. Every outcome other than full success
                    // closes the screen.
                    if (!allDone && NetManager.get().checkNetWork()){
                        if ((++draftNow.countTryResLoadFail)%4==3)
                            delFromDraftStore();
                    }
                    finish();
                }
            }
        });
    }

    /**
     * Builds the tag chips. Colours, text size and paddings are read once per instance and shared
     * by every chip.
     */
    private class KeyViewIniter{
        ColorStateList colorStateList = getResources().getColorStateList(R.color.creating_tag_txt_state);
        float txtDimen = getResources().getDimension(R.dimen.title_body_size);
        int dp10 = ViewHelper.dip2px(10);
        int dp15 = ViewHelper.dip2px(15);
        int dp30 = ViewHelper.dip2px(30);
        private void setTags(List<String> list){
            FlowLayout flowLayout = (FlowLayout) findViewById(R.id.flow_tag);
            // Old chips are removed first, so a second load does not duplicate tags.
            if (flowLayout.getChildCount() > 0)
                flowLayout.removeAllViews();
            for (String k: list)
                initKeyView(k,flowLayout);
        }

        private void initKeyView(String k,FlowLayout parent){
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT, dp30);
            lp.setMargins(dp10,0,dp10,0);
            TextView textView = new TextView(getBaseContext());
            textView.setPadding(dp15,0,dp15,0);
            textView.setTextColor(colorStateList);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtDimen);
            textView.setText("#"+k+"#");
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLines(1);
            // All chips share this id, which routes their clicks to the tag-toggling branch of
            // onClick.
            textView.setId(R.id.creating_tag_select);
            textView.setOnClickListener(DraftDetailAct.this);
            parent.addView(textView,lp);
        }
    }

    private class LoadAsync extends LoaderAsyncTask{
        List<String> lsTag;
        public LoadAsync(Context context, int requestId) {
            super(context, requestId);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service goes into the base task's mService field before the tags are requested
            // for the current draft.
            mService = new VideoService();
            lsTag = ((VideoService)mService).loadCreatingTag(draftNow,true);
            return lsTag!=null;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // The tag section and its divider appear only when at least one tag came back.
            if (lsTag!=null && lsTag.size()>0){
                new KeyViewIniter().setTags(lsTag);
                findViewById(R.id.divider_below_tag).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_tag_select).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Supplies evenly spaced frames of the final video for the poster strip, with single selection
     * handled by the base adapter. The retriever is opened in the constructor and reused until
     * release.
     */
    public class GalleryAdapter extends AdapterSingleSelectRecyclerView<GalleryAdapter.ViewHolder> {
        private MediaMetadataRetriever retriever;
        File videofile;
        int count,interval;
        int padding = ViewHelper.dip2px(0.7f);
        public GalleryAdapter(String path) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(path);
            int duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever = metadataRetriever;
            videofile = new File(path);
            // The duration in milliseconds becomes whole seconds, clamped to 5..30 frames. For
            // example, 12,500 ms gives 12 frames 1041 ms apart, 2,000 ms gives 5 frames 400 ms
            // apart, and 90,000 ms gives 30 frames 3,000 ms apart.
            int c = duration/1000;//s
            if (c>30)
                c = 30;
            else if (c<5)
                c = 5;
            count = c;
            interval = duration/count;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView img;

            public ViewHolder(View v) {
                super(v);
                img = (ImageView) v;
            }
        }

        @Override
        public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView v = new ImageView(DraftDetailAct.this);
            v.setPadding(padding,padding,padding,padding);
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setBackgroundResource(R.drawable.bg_border_selector);
            // Each frame is as tall as the strip and as wide as that height times Config.whScale.
            v.setLayoutParams(new ViewGroup.LayoutParams((int)(galleryHeight*Config.whScale)
                    , galleryHeight));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position set in onBindViewHolder. Tapping the frame that
                    // is already selected confirms it and closes the strip; tapping any other
                    // frame selects it.
                    int index = (int) v.getTag();
                    if (indexSelect == index)
                        closePosterSelectView();
                    else
                        onClickSelect(v,index);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Frame time is interval * position, for example position 3 at 1041 ms is 3123 ms.
            // getPosterSelectPath uses the same formula, so it finds the image drawn here.
            VideoFrame videoFrame = new VideoFrame(videofile, interval * position, retriever);
            Gallery.get().drawView(holder.img,videoFrame);
            holder.img.setTag(position);
            onBindViewSelect(holder.img,position);
        }

        public String getPosterSelectPath(){
            return Gallery.get().getSavePath(
                    new VideoFrame(videofile,indexSelect*interval,retriever));
        }

        /**
         * Called from onDestroy; any throwable from releasing the retriever is rethrown unchecked.
         */
        public void release(){
            try {
                if (retriever != null)
                    retriever.release();
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
