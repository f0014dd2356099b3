/*
 * Detail screen for one Fodder. The Fodder comes either from BeanCache or, when none is cached,
 * from a FodderId intent extra that LoadAsync resolves through VideoService. A header row shows
 * the player, favourite and add-to-car controls, and the rows below list items loaded page by page
 * with loadFodderByFodder. Favourite toggling runs on the server in ExeAsync before the local
 * state flips. Car toggling goes straight to FodderCar. All instances share one static
 * StackActivity: each instance adds itself in onCreate and pops it in onDestroy.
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
import android.widget.TextView;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.Monitor;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.quatanix.rmi.VideoService;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.support.PopAnimST;
import com.widget.util.NetManager;
import com.widget.util.StackActivity;

public class FodderDetailAct extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by every instance and built with 2. onCreate adds each new screen and onDestroy pops
     * it, even when onCreate finished early.
     */
    static StackActivity stackActivity = new StackActivity(2);
    long fodderId;
    Fodder fodder;
    AdapterFodderUsing adapterNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stackActivity.add(this);
        // A cached Fodder wins. Without one, a positive FodderId extra is required, otherwise the
        // activity closes.
        fodder = BeanCache.get().getOnce(Fodder.class);
        if (fodder == null){
            fodderId = getIntent().getLongExtra("FodderId", 0);
            if (fodderId <= 0) {
                finish();
                return;
            }
        }
        setRecycleContentView();
        setActionBarBack();
        // The right-hand action-bar icon leads to the car and shows the car's item count as a
        // badge.
        setActionBarIconR(FodderCar.get().getActionbarIconRRes()).setNum(FodderCar.get().getCount());
        init();
        new LoadAsync(this, R.id.refresh).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stackActivity.pop();
    }

    private void init() {
        initWhenFodderExist();
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapterNow = new MyAdaper();
        recyclerView.setAdapter(adapterNow);
    }
    private void initWhenFodderExist() {
        if (fodder != null) {
            setTitle(fodder.getTitle());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadAsync(this, v.getId()).execute();
                break;
            case R.id.action_bar_iconR:
                startActivity(new Intent(this, FodderCarAct.class));
                break;
            case R.id.add_to_car:
                // The button's selected state means the fodder is in the car, as set by the header
                // binding. Adding plays an animation from the button to the car icon. The shared
                // indicator is refreshed before the button flips.
                if (v.isSelected())
                    FodderCar.get().removeFromCar(fodder);
                else {
                    FodderCar.get().addToCar(fodder);
                    PopAnimST aniAddToCar = new PopAnimST(v, v, getAtionBarView().findViewById(R.id.action_bar_iconR), R.drawable.indi_anim_add_to_car);
                    aniAddToCar.show();
                }
                AdapterFodderUsing.checkFodderCarIndi();
                v.setSelected(!v.isSelected());
                break;
            case R.id.fav:
                // Favouriting needs the Fodder to be loaded, since LoadAsync may not have resolved
                // it yet.
                if (fodder != null)
                    new ExeAsync(this, v.getId()).execute();
                break;
        }
    }

    private class ExeAsync extends LoaderAsyncTask {
        public ExeAsync(Context context, int viewClick) { super(context, viewClick);}

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            switch (mViewClicked) {
                case R.id.fav:
                    boolean requestOk = false;
                    // The current local state picks between delFav and addFav. Only a request that
                    // counts as successful flips the local state, so a failed call leaves the
                    // button unchanged.
                    boolean isFaved = fodder.isFaved();
                    if (isFaved) {
                        if (service.delFav(fodder.id)) requestOk = true;
                    } else
                        if (service.addFav(fodder.id)) requestOk = true;
                    // error code 40803 is handled like a successful switch
                    if (requestOk || service.getErrCode() == 40803) {
                        fodder.switchFav();
                        return true;
                    }
                    break;
            }
            // Click ids other than fav are reported as failures.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The toast text is set before super.onPostExecute runs. The fav button is updated
            // only when the header at position 0 is laid out, and a TARGET_FAV event is posted
            // with ADD or DEL for other screens.
            if (aBoolean) {
                if (mViewClicked == R.id.fav) {
                    boolean isFaved = fodder.isFaved();
                    mToastStr = isFaved ? "收藏成功" : "已经取消收藏";
                    View head = getRecyclerView().getLayoutManager().findViewByPosition(0);
                    if (head != null) head.findViewById(R.id.fav).setSelected(fodder.isFaved());
                    Monitor.get().notifyEvent(Monitor.TARGET_FAV, isFaved ? Monitor.ACTION_ADD : Monitor.ACTION_DEL, fodder);
                }
            }
            super.onPostExecute(aBoolean);
        }
    }
    private class LoadAsync extends LoaderAsyncTask {
        boolean initedFodder;
        public LoadAsync(Context context, int viewClick) {
            super(context, viewClick);
            taskAdapter = adapterNow;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            // When only the id is known, the Fodder is fetched first; if it cannot be found, the
            // activity closes. initedFodder tells onPostExecute to fill in the title and header.
            if (fodder == null) {
                Fodder f = service.loadFodder(fodderId);
                if (f == null) {
                    finish();
                    return false;
                }
                else
                    fodder = f;
                initedFodder = true;
            }
            // Loads related items for this fodder's id, paged by the base task's row index and
            // refresh flag.
            mListData = service.loadFodderByFodder(fodder.id, getPageRowIndex(), isClickRefresh());
            return mListData == null ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The header bound earlier with a null fodder stayed empty, so position 0 is rebound
            // now that data exists.
            if (initedFodder) {
                initWhenFodderExist();
                adapterNow.notifyItemChanged(0);
            }
            super.onPostExecute(aBoolean);
        }
    }

    private class MyAdaper extends AdapterFodderUsing {
        public MyAdaper() { super(1); }
        /**
         * Auto-play happens once per adapter, and only on the first header bind made while Wi-Fi
         * is connected.
         */
        boolean first = true;
        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD) {
                View v = LayoutInflater.from(LibApp.APP_CONTEXT).inflate(R.layout.fodder_detail_item_head, parent, false);
                v.findViewById(R.id.fav).setOnClickListener(FodderDetailAct.this);
                v.findViewById(R.id.add_to_car).setOnClickListener(FodderDetailAct.this);
                return new ItemHoder(v, viewType);
            } else
                return super.onCreateViewHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_HEAD) {
                // Leaves the header blank until LoadAsync supplies the fodder.
                if (fodder == null) return;
                FloatPlayer floatPlayer = (FloatPlayer) holder.itemView.findViewById(R.id.float_palyer);
                floatPlayer.set(fodder.video_url, Config.whScale);
                floatPlayer.setSrtfile(null, fodder.createZimu());
                if (first && NetManager.get().isWifiConnected()) {
                    floatPlayer.play();
                    first = false;
                }
                Gallery.get().drawView(floatPlayer.getPosterImgView(), fodder);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(fodder.text);
                holder.itemView.findViewById(R.id.fav).setSelected(fodder.isFaved());
                // Marks the button selected when the car already holds this id, matching the
                // add/remove branch in onClick.
                holder.itemView.findViewById(R.id.add_to_car).setSelected(FodderCar.get().countExist(fodder.id) > 0);
            } else
                super.onBindViewHolder(holder, position);
        }
    }
}
