/*
 * Lists the user's saved drafts in a two-column grid, with 4 dp spacing between cards. A
 * LoaderAsyncTask whose taskAdapter is the grid adapter loads up to 30 drafts into mListData.
 * Pull-to-refresh at the head or foot runs the same load again, with the pull view's id as the
 * request id. Tapping a card opens the draft through IntentFactory.goRelease. The action bar icon
 * opens FodderCarAct and shows a count badge.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.model.Draft;
import com.quatanix.model.FodderCar;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.SpaceItemDecoration;

public class DraftsActivity extends BaseActivity implements View.OnClickListener {
    RecyAdapter listAdapter;
    final int itemSpace = ViewHelper.dip2px(4);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();
        setTitle("我的电影集");
        setActionBarBack();
        setActionBarIconR(R.drawable.fodder_car);
        init();
        new LoadAsync(this,0).execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The badge is refreshed on every resume, so count changes made in FodderCarAct show on
        // return.
        setActionBarLayoutIconRNum(FodderCar.get().fodderSize);
    }

    private void init(){
        RecyclerView recyclerView = getRecyclerView();
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        listAdapter = new RecyAdapter();
        recyclerView.setAdapter(listAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpace));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_bar_iconR:
                startActivity(new Intent(this,FodderCarAct.class));
                break;
            case R.id.layout_itemview:
                // The card's tag holds its adapter position, which picks the draft to open.
                startActivity(IntentFactory.goRelease(listAdapter.getItem((int) v.getTag()),false));
                break;
            case R.id.refresh_pull_foot:
            case R.id.refresh_pull_head:
                new LoadAsync(this,v.getId()).execute();
                break;
        }
    }

    private class LoadAsync extends LoaderAsyncTask{
        public LoadAsync(Context context, int requestId) {
            super(context, requestId);
            // The list adapter is handed to the base task before execution, so the loaded drafts
            // can reach the grid.
            taskAdapter = listAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // At most 30 drafts are loaded, and a null result reports failure.
            mListData = Draft.loadDrafts(30);
            return mListData != null;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView title;
        private TextView des;

        public ItemHolder(View itemView,int id) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            title = (TextView) itemView.findViewById(R.id.title);
            des = (TextView) itemView.findViewById(R.id.des);

            // Every card's clicks go to the activity, which identifies the draft from the tag set
            // in onBindViewHolder.
            itemView.setOnClickListener(DraftsActivity.this);
        }
    }

    public class RecyAdapter extends RecyBaseAdapter<Draft, ItemHolder> {


        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.draft_item, parent, false);
            return new ItemHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            Draft f = lsData.get(position);
            holder.title.setText(f.title);
            holder.des.setText(f.des);
            Gallery.get().drawView(holder.imageView,f);
            // The position is stored on the card so onClick can map a tap back to its draft.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return lsData.size();
        }
    }
}
