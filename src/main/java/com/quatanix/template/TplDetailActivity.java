/*
 * Shows one template taken from BeanCache: its title, detail text, tag chips, a floating video
 * player with a poster, and a paged list of related videos that LoadAboutVideo loads into an
 * AdapterOpus. Tapping the create button leads to TplConfigActivity, possibly through two
 * downloads. If no config.json parses in the template directory, LoadTplConfig fetches it. Then
 * checkTplRes fetches any missing texture images and config.draw.byt behind a progress dialog. The
 * parsed TplReader is handed on by putting it into BeanCache just before the next activity starts,
 * and the refresh controls, tag chips and create button all route through the single onClick.
 */
package com.quatanix.template;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.ResLoadExecutable;
import com.quatanix.model.Template;
import com.quatanix.rmi.TemplateService;
import com.quatanix.show.AdapterOpus;
import com.widget.LoaderAsyncTask;
import com.widget.Logger;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.http.HttpUrlClient;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.support.FlowLayout;
import com.widget.video.tpl.TextureBox;
import com.widget.video.tpl.TplReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 参数：Template 必须
 */
public class TplDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from BeanCache in onCreate, so a caller has to put a Template there before starting
     * this activity, or the activity finishes at once.
     */
    private Template template;
    private FloatPlayer floatPlayer;

    private View createBtn;
    private TextView detailView;
    /**
     * Template directory, cached by getTplDir after the first non-null result so later calls skip
     * template.getTplDir().
     */
    private String dir_tpl;
    private AdapterOpus listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRecycleContentView(R.layout.activity_tpl_detail);
        setActionBarBack();

        // initView and both loaders dereference the template, so finishing and returning here
        // keeps them from running without one.
        template = BeanCache.get().get(Template.class);
        if (template == null) {
            Logger.w("template obj into TplDetailAct is null.");
            finish();
            return;
        }
        setTitle(template.title);

        // initView has to run before LoadAboutVideo is constructed, because the task's constructor
        // captures listAdapter; built earlier it would capture null.
        initView();
        new LoadAboutVideo(this, 0).execute();

        if (Session.get().getBoolean("test", true)) {
            findViewById(R.id.start_create).performClick();
        }
    }

    private void initView() {
        createBtn = findViewById(R.id.start_create);
        createBtn.setOnClickListener(this);

        detailView = (TextView) findViewById(R.id.tpl_detail);
        detailView.setText(template.detail);

        if (template.tags != null) {
            String[] tags = template.getTagItems();
            // Chips are built only when template.tags is set, one chip per value from getTagItems.
            new TagViewIniter().setTags(Arrays.asList(tags));
        }

        floatPlayer = (FloatPlayer) findViewById(R.id.float_palyer);
        floatPlayer.set(template.video_url, Config.whScale);
        Gallery.get().drawView(floatPlayer.getPosterImgView(), template);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        listAdapter = new AdapterOpus();
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        // The three refresh controls reload related videos and pass the clicked control's id to
        // the task, where onCreate passes 0 for the first load.
        switch (vId) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadAboutVideo(this, view.getId()).execute();
                return;
            default:
                break;
        }

        if (vId == R.id.tag_item) {
            // Chips display "#" plus the tag, so removing every "#" recovers it: "#travel" becomes
            // "travel", which TplsTagActivity reads from the "Tag" extra.
            String tag = ((TextView) view).getText().toString().replaceAll("#", "");
            Intent intent = new Intent(this, TplsTagActivity.class);
            intent.putExtra("Tag", tag);
            startActivity(intent);
            return;
        }

        if (vId == R.id.start_create) {
            // A non-null reader lets checkTplRes run straight away; null sends the request through
            // LoadTplConfig, which downloads config.json and parses the directory again.
            TplReader tplReader = TplReader.parseDir(getTplDir());
            if (tplReader != null) {
                checkTplRes(tplReader);
            } else {
                new LoadTplConfig(this, 0).execute();
            }
        }
    }

    private String getTplDir() {
        if (dir_tpl == null) {
            dir_tpl = template.getTplDir();
        }
        return dir_tpl;
    }

    /**
     * 检测模板是否下载完毕
     *
     * @param tplReader 此时已经下载了config.json
     */
    private void checkTplRes(final TplReader tplReader) {
        TextureBox[] boxes = tplReader.getBoxes();
        // URL and local path sit in alternating slots, URL first, so the size is always even;
        // config.draw.byt can add one pair beyond the two slots per box.
        List<String> urlAndsaveNames = new ArrayList<>(2 * boxes.length);
        for (TextureBox b : boxes) {
            // A box that has a model image is checked and fetched by its model file, otherwise by
            // its plain file, and only files not yet on disk are queued.
            String saveFile = getTplDir() + (b.isExistModelImg() ? b.fileModelSaveName() : b.fileSaveName());
            if (!new File(saveFile).exists()) {
                urlAndsaveNames.add(template.url + "/" + (b.isExistModelImg() ? b.file_model : b.file));
                urlAndsaveNames.add(saveFile);
            }
        }

        // config.draw.byt is queued the same way when it is absent.
        File config = new File(getTplDir() + "/config.draw.byt");
        if (!config.exists()) {
            urlAndsaveNames.add(template.url + "/config.draw.byt");
            urlAndsaveNames.add(config.getAbsolutePath());
        }

        // 是否资源都已经存在
        if (urlAndsaveNames.size() == 0) {
            goConfigActivity(tplReader);
            return;
        }

        // 下载资源
        String[] urls = new String[urlAndsaveNames.size() / 2];
        String[] saveNames = new String[urls.length];
        for (int i = 0, len = urlAndsaveNames.size(); i < len; i++) {
            int index = i / 2;
            urls[index] = urlAndsaveNames.get(i);
            saveNames[index] = urlAndsaveNames.get(++i);
        }

        // Only a successful download moves on; on cancel or failure the user stays here, and a
        // later tap checks again which files are still missing.
        ResLoadExecutable executable = new ResLoadExecutable(urls, saveNames) {
            @Override
            protected void onComplete(boolean canceled, boolean res_ok) {
                if (res_ok) {
                    goConfigActivity(tplReader);
                }
            }
        };

        new AlertDlgProgress(this).start(executable);
    }

    private void goConfigActivity(TplReader tplReader) {
        // The reader travels through BeanCache rather than through the Intent.
        BeanCache.get().put(tplReader);
        startActivity(new Intent(this, TplConfigActivity.class));
    }

    /**
     * Downloads config.json into the template directory and, on success, parses the directory and
     * continues into checkTplRes; if parsing yields null nothing further happens.
     */
    private class LoadTplConfig extends LoaderAsyncTask {
        public LoadTplConfig(Context context, int itemId) {
            super(context, itemId);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return new HttpUrlClient().downloadUrl(template.url + "/config.json", getTplDir() + "config.json", false);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                TplReader tplReader = TplReader.parseDir(getTplDir());
                if (tplReader != null) {
                    checkTplRes(tplReader);
                }
            }
            super.onPostExecute(ok);
        }
    }

    /**
     * Loads one page of videos related to this template into listAdapter, with the page position
     * and refresh flag coming from the base task.
     */
    private class LoadAboutVideo extends LoaderAsyncTask {
        public LoadAboutVideo(Context context, int itemId) {
            super(context, itemId);
            // Toasts are turned off for this list's loads.
            setToastShow(false);
            this.taskAdapter = listAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mService = new TemplateService();
            mListData = ((TemplateService) mService).aboutVideos(
                    template.id, getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }
    }

    /**
     * Builds tag chips inside the flow_tag FlowLayout, with the colour list, text size and dp
     * sizes resolved once in the constructor and reused for every chip.
     */
    private class TagViewIniter {
        ColorStateList colorStateList;
        float txtDimen;

        int dp10;
        int dp15;
        int dp30;

        private TagViewIniter() {
            colorStateList = getResources().getColorStateList(R.color.creating_tag_txt_state);
            txtDimen = getResources().getDimension(R.dimen.title_body_size);

            dp10 = ViewHelper.dip2px(10);
            dp15 = ViewHelper.dip2px(15);
            dp30 = ViewHelper.dip2px(30);
        }

        private void setTags(List<String> vals) {
            FlowLayout flowLayout = (FlowLayout) TplDetailActivity.this.findViewById(R.id.flow_tag);
            // Clearing first keeps a repeated setTags call from stacking a second set of chips.
            if (flowLayout.getChildCount() > 0) {
                flowLayout.removeAllViews();
            }

            for (String tag : vals) {
                initKeyView(tag, flowLayout);
            }
        }

        private void initKeyView(String tag, FlowLayout flowLayout) {
            // Each chip is 30dp tall, as wide as its text, with a 10dp gap to its right neighbour
            // and 15dp side padding.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, dp30);
            params.setMargins(0, 0, dp10, 0);

            TextView txtItem = new TextView(getBaseContext());
            txtItem.setPadding(dp15, 0, dp15, 0);
            txtItem.setBackgroundResource(R.drawable.bg_unit_key);
            txtItem.setTextColor(colorStateList);
            // getDimension already returns pixels, hence COMPLEX_UNIT_PX; passing the value as sp
            // would scale it a second time.
            txtItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtDimen);
            txtItem.setText("#" + tag);
            txtItem.setGravity(Gravity.CENTER_VERTICAL);
            txtItem.setLines(1);
            // Every chip shares the id tag_item, which is how onClick recognises a chip and reads
            // its text.
            txtItem.setId(R.id.tag_item);
            txtItem.setOnClickListener(TplDetailActivity.this);

            flowLayout.addView(txtItem, params);
        }
    }
}
