/*
 * Shows one topic as a header row with its title, description and banner, followed by a paged list
 * of its videos. The topic comes from BeanCache when present. Otherwise only the "TopicId" extra
 * is kept, and LoadTopicVideoTask fetches the topic in the background before listing videos. The
 * topic and topicId fields are shared by the activity, the inner adapter and the task. onCreate
 * must call init before starting a task, because the task's constructor reads the adapter field.
 */
package com.quatanix.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.Topic;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.extend.DividerDecoration;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

public class SpecialActivity extends BaseActivity implements View.OnClickListener {
    Topic topic;
    private RecyclerView recyclerView; 
    private TopicAdapter adapter;
    int topicId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        setActionBarBack();
        setTitle(getString(R.string.title_activity_special));

        // getOnce returns the Topic put there by go; if it is null, the id extra is the fallback,
        // and a missing or non-positive id (default 0) closes the activity.
        final Topic o = BeanCache.get().getOnce(Topic.class);
        if(o == null){
           int _id = getIntent().getIntExtra("TopicId", 0);
            if(_id <= 0){
                finish(); 
                return;
            }
            topicId = _id;
        }
        // If o is null, topic stays null here and the first task loads it by topicId.
        topic = o;
        init();
       // The first load passes type 0, while refresh clicks pass the clicked view's id.
       new  LoadTopicVideoTask(this, 0).execute();
    }

    private void init() {
        recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerDecoration divider = new DividerDecoration(this, LinearLayoutManager.VERTICAL, getResources().getDrawable(
                R.drawable.divider));
        divider.setDividerTail(false);
        recyclerView.addItemDecoration(divider);
        adapter = new TopicAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new  LoadTopicVideoTask(this, v.getId()).execute();
                break;
            default:break;
        }
    }
    /**
     * One head row comes before the videos, so position 0 is the topic header and positions from 1
     * go to the base adapter.
     */
    class TopicAdapter extends AdapterOpus{
        public TopicAdapter() { 
            setHeadCount(1);
            setEmptyTip(R.string.empty_tip);
        }
        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) { 
            if (viewType == TYPE_HEAD) {
                View root = getLayoutInflater().inflate(R.layout.activity_special, parent, false);
                return new ItemHoder(root, viewType);
            } 
            return super.onCreateViewHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            if (position > 0) {
                super.onBindViewHolder(holder, position);
            } else {
                // The header stays blank until topic is known; the task notifies item 0 once it
                // has loaded it.
                if (topic == null)
                    return;
                View root = holder.itemView;
                
                ((TextView)root.findViewById(R.id.topic_title)).setText(topic.name);
                ((TextView)root.findViewById(R.id.topic_desc)).setText(topic.detail);
                final View bh = root.findViewById(R.id.topic_h);
                // The banner height is ViewHelper.Width divided by 1.8; for a width of 1080 this
                // gives 600 pixels.
                bh.getLayoutParams().height = (int) (ViewHelper.Width / 1.8f);
                // When onDrawableOk receives the loaded drawable, the callback stored under this
                // tag sets it as bh's background.
                bh.setTag(R.id.tag_view_img_callback, new Gallery.ViewCallback() {
                    @Override
                    public void onDrawableOk(View target, Drawable res) {
                        ViewCompat.setBackground(bh, res);
                    }
                });
                Gallery.get().drawView(bh, topic.getImgUri(), R.drawable.profile_default);
            }
        }
    }

    /**
     * Uses the activity's adapter as its taskAdapter; the base class's page row index and
     * click-refresh flag choose which rows are fetched.
     */
    class LoadTopicVideoTask extends LoaderAsyncTask {
        boolean initedTopic = false;
        public LoadTopicVideoTask(Context context, int typeFor) {
            super(context, typeFor);
            this.taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final VideoService service = new VideoService();
            mService = service;
            // When onCreate found no cached topic, it is fetched by id here; a failed fetch closes
            // the activity and reports failure.
            if (topic == null) {
                topic = service.loadTopic(topicId);
                if (topic == null) {
                    finish();
                    return false;
                }
                initedTopic = true;
            }
            mListData = service.listTopicVideos(topic.id, getPageRowIndex(), isClickRefresh());
            // A null list counts as a failed load.
            return mListData == null ? false : true;
        }
        @Override
        protected void onPostExecute(Boolean result) { 
            // Only a topic loaded by this task needs the header row rebound.
            if(initedTopic)
                adapter.notifyItemChanged(0);
            super.onPostExecute(result);
        }
    }
    public static void go(Activity actSource,Topic topic){
        Intent intent = new Intent(actSource,SpecialActivity.class);
        // The topic is passed through BeanCache, and onCreate reads it back. Its id also goes in
        // the "TopicId" extra so a recreated activity can load it again.
        intent.putExtra("TopicId", topic.id);
        BeanCache.get().put(topic);
        actSource.startActivity(intent);
    }
}
