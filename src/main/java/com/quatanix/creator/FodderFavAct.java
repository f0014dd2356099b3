/*
 * Shows the user's saved items in a paged recycler view, filled by VideoService.loadFav on a
 * LoaderAsyncTask. onCreate must call init before starting the first load, because the LoadAsync
 * constructor copies adapterNow into taskAdapter and would otherwise copy null. Refresh and pull
 * clicks start new loads; the right action-bar icon shows FodderCar's fodderSize and opens
 * FodderCarAct.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quatanix.R;
import com.quatanix.model.FodderCar;
import com.quatanix.model.Topic;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.support.BaseActivity;

public class FodderFavAct extends BaseActivity implements View.OnClickListener{

    AdapterFodderUsing adapterNow;
    Topic topicNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        setActionBarBack();
        setTitle("我的收藏");
        setActionBarIconR(R.drawable.fodder_car_selector).setNum(FodderCar.get().fodderSize);
        init();
        // Task type 0 marks the first load; later loads pass the clicked view's id instead.
        new LoadAsync(this,0).execute();
    }

    private void init(){
        RecyclerView recyclerView=getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapterNow=new MyAdaper();
        recyclerView.setAdapter(adapterNow);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_bar_iconR:
                startActivity(new Intent(this,FodderCarAct.class));
                break;
            case R.id.refresh:
            case R.id.refresh_pull_foot:
            case R.id.refresh_pull_head:
                // Every click starts another task, and nothing here cancels or waits for one
                // already running.
                new LoadAsync(this,v.getId()).execute();
                break;
        }
    }

    private class LoadAsync extends LoaderAsyncTask {

        public LoadAsync(Context context,int taskType){
            super(context,taskType);
            // Ties the task to the adapter that the recycler view shows.
            this.taskAdapter=adapterNow;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service=new VideoService();
            mService=service;
            // The page position and the click-refresh flag come from the base task, and a null
            // list makes the task report failure.
            mListData=service.loadFav(getPageRowIndex(),isClickRefresh());
            return mListData != null;
        }

    }
    private class MyAdaper extends AdapterFodderUsing{
        public MyAdaper() {
            super(0);
            setEmptyTip(R.string.empty_tip);
        }
    }
}
