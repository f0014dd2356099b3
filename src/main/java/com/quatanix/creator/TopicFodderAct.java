/*
 * Shows one topic: a header row with the topic's name, detail and image, followed by its fodder
 * items in a vertical list. The topic is read from BeanCache at start, and the activity closes if
 * none is there. LoadAsync first reloads the topic from VideoService and then loads one page of
 * the topic's fodder. onPostExecute redraws the header before the base class updates the list.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.FodderCar;
import com.quatanix.model.Topic;
import com.quatanix.rmi.VideoService;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;

public class TopicFodderAct extends BaseActivity implements View.OnClickListener {
    Topic topicNow;
    AdapterFodderUsing adapterNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        Topic topic = BeanCache.get().get(Topic.class);
        // Without a cached topic there is nothing to show or load, so the activity closes at once.
        if(topic == null){
            finish();
            return;
        }
        topicNow = topic;
        setActionBarBack();
        setTitle("专题");
        // The right action bar icon shows the current fodder count; clicking it opens FodderCarAct
        // through onClick.
        setActionBarIconR(R.drawable.fodder_car_selector).setNum(FodderCar.get().fodderSize);

        init();

        new LoadAsync(this, 0).execute();
    }

    private void init() {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapterNow = new MyAdaper();
        recyclerView.setAdapter(adapterNow);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_iconR:
                startActivity(new Intent(this, FodderCarAct.class));
                break;
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh:
                new LoadAsync(this, v.getId()).execute();
                break;
        }
    }

    private class MyAdaper extends AdapterFodderUsing {
        public MyAdaper() {
            super(1);
            setEmptyTip(R.string.empty_tip);
        }

        @Override
        public AdapterFodderUsing.ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header row has its own layout and is filled from topicNow; every other row type
            // is left to AdapterFodderUsing.
            if(viewType == TYPE_HEAD)
                return new ItemHoder(LayoutInflater.from(LibApp.APP_CONTEXT).inflate( R.layout.topic_fodder_head_item, parent, false), viewType);
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AdapterFodderUsing.ItemHoder holder, int position) {
            if(getItemViewType(position) == TYPE_HEAD){
                ((TextView) holder.itemView.findViewById(R.id.des)).setText(topicNow.detail);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(topicNow.name);
                Gallery.get().drawView((ImageView) holder.itemView.findViewById(R.id.profile), topicNow);
            }else
                super.onBindViewHolder(holder, position);
        }
    }

    private class LoadAsync extends LoaderAsyncTask {
        public LoadAsync(Context ctx, int viewId) {
            super(ctx, viewId);
            taskAdapter = adapterNow;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;

            // The topic is fetched again on every load, and the fresh copy replaces topicNow. If
            // the server returns nothing, the activity is closed and the load fails.
            Topic loadTopic = service.loadTopic(topicNow.id);
            if(loadTopic == null){
                finish();
                return false;
            }
            topicNow = loadTopic;
            mListData = service.loadFodderByTopic(topicNow.id, getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Position 0 is the header, and it is redrawn with the reloaded topic only when the
            // topic has a detail text.
            if(topicNow.detail != null)
                adapterNow.notifyItemChanged(0);
            super.onPostExecute(result);
        }
    }
}
