/*
 * Lists local audio tracks in pages and returns the chosen file's path to the caller as the
 * "media_path" result extra. onCreate attaches RecyAdapter and starts a first LoadAudioTask with
 * mode 0. The refresh views start further tasks that pick a page from the adapter's current size.
 * Each row uses this activity as its click listener and carries its AudioEntry as a tag, so one
 * onClick handles both refreshes and track choice.
 */
package com.quatanix.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.clientservice.MediaResolver;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

/**
 * 本地音乐列表，点选后以 "media_path" 返回文件路径
 */
public class AudioChooserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Rows requested per query; it is also the divisor used to work out which page to fetch next.
     */
    static final int PAGE_SIZE = 60;
    RecyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBack();
        setTitle("选择音乐");
        setRecycleContentView();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyAdapter();
        recyclerView.setAdapter(adapter);
        // Mode 0 is the initial load, so doInBackground asks for page 1.
        new LoadAudioTask(this, 0).execute();
    }

    @Override
    public void onClick(View v) {
        // The three refresh ids are checked first; any other clicked view is taken to be a track
        // row.
        switch (v.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadAudioTask(this, v.getId()).execute();
                break;
            default:
                // The tag is set in onBindDataViewHolder, so only rows bound by RecyAdapter can
                // reach this cast.
                MediaResolver.AudioEntry audio = (MediaResolver.AudioEntry) v.getTag();
                setResult(RESULT_OK, new Intent().putExtra("media_path", audio.fileUrl));
                finish();
        }
    }

    class RecyAdapter extends RecyBaseAdapter<MediaResolver.AudioEntry, RecyBaseAdapter.BaseViewHoder> {
        @Override
        public BaseViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // Every row shares the activity as its listener, and onClick tells rows apart by their
            // tag.
            view.setOnClickListener(AudioChooserActivity.this);
            return new BaseViewHoder(view);
        }

        @Override
        public void onBindDataViewHolder(BaseViewHoder holder, int position) {
            // The second line shows the artist plus two spaces, or nothing when the artist is
            // null, then the duration divided by 1000 and formatted by Helper (215000 becomes
            // 215).
            MediaResolver.AudioEntry audio = getItem(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(audio.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                    (audio.artist == null ? "" : audio.artist + "  ") + Helper.getDurationFormat(audio.duration / 1000));
            // onClick reads this tag back to get the file path.
            holder.itemView.setTag(audio);
        }
    }

    class LoadAudioTask extends LoaderAsyncTask {
        public LoadAudioTask(Context context, int viewId) {
            super(context, viewId);
            // The task is bound to this activity's adapter so its results land in the list that is
            // on screen.
            taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A foot pull asks for the page after the rows already loaded: with 120 rows, 120 / 60
            // + 1 = 3. Every other mode asks for page 1.
            int page = mViewClicked == R.id.refresh_pull_foot ? adapter.getDataSize() / PAGE_SIZE + 1 : 1;
            mListData = MediaResolver.queryAudioes(AudioChooserActivity.this, page, PAGE_SIZE);
            // A null query result counts as failure; an empty list still counts as success.
            return mListData != null;
        }
    }
}
