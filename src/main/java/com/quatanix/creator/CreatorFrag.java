/*
 * Builds a creator home screen: one header row with draft previews and fodder-car items, followed
 * by a list of favourites whose rows can be deleted by swiping. LoadAsync fills lsFodderCar and
 * lsDraft in the background and fetches a page of favourites only when a session is logged in. The
 * adapter reads those two fields each time it binds the header. onDataChange receives Monitor
 * events for drafts, the fodder car and favourites, patches the same fields or the adapter, and
 * then refreshes the header or the list. Every click from the header, the rows, the refresh ids
 * and the search box goes through the single onClick switch.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.common.Monitor;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.quatanix.rmi.VideoService;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.Logger;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.RecycleViewFragment;
import com.widget.support.SearchLayout;
import com.widget.swipe.SwipeMenu;
import com.widget.swipe.SwipeMenuBridge;
import com.widget.swipe.SwipeMenuItem;
import com.widget.swipe.SwipeMenuItemClickListener;
import com.widget.swipe.SwipeMenuLayout;
import com.widget.swipe.SwipeMenuView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CreatorFrag extends RecycleViewFragment implements View.OnClickListener, Monitor.DataChangeListener {

    /**
     * Fodder-car items shown in the header grid. Null until the first load or add event, and
     * initFodderCar treats null the same as empty.
     */
    List<Fodder> lsFodderCar;
    /**
     * Drafts loaded up to six at a time. The header shows only the first three and uses the rest
     * to decide whether the more marker is visible.
     */
    List<Draft> lsDraft;
    RecyAdapter listAdapter;

    public CreatorFrag() {
        super(R.layout.creator_frag);
    }

    @Override
    protected void onViewCreated() {
        RecyclerView listView = getRecyclerView();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        listView.setLayoutManager(layoutManager);
        init();
        // The adapter must exist before LoadAsync is built, because its constructor copies
        // listAdapter into taskAdapter.
        listAdapter = new RecyAdapter();
        listView.setAdapter(listAdapter);
        new LoadAsync(hostActivity, R.id.refresh).execute();
        // From here on, onDataChange is called for draft, fodder-car and favourite events.
        Monitor.get().registListen(Monitor.TARGET_DRAFT, this);
        Monitor.get().registListen(Monitor.TARGET_FODDERCAR, this);
        Monitor.get().registListen(Monitor.TARGET_FAV, this);
    }

    private void init() {
        View fragRoot = getFragmentView();
        SearchLayout searchLayout = (SearchLayout) fragRoot.findViewById(R.id.search_layout);
        searchLayout.setLinkMode();
        searchLayout.setHint("搜索台词/电影名");
        // A tap on the search box opens SearchAct through the edit_key case in onClick.
        findViewById(R.id.edit_key).setOnClickListener(this);
    }

    @Override
    public void onDataChange(int type, int action, Object msg) {
        // Fodder-car events are ignored while FodderCar reports tmp mode.
        if (type == Monitor.TARGET_FODDERCAR && !FodderCar.get().isInTmpMode()) {
            if (action == Monitor.ACTION_DEL) {
                // A deletion reloads the list rather than removing the single item locally.
                lsFodderCar = FodderCar.get().listCar(3);
            } else if (action == Monitor.ACTION_ADD) {
                if (lsFodderCar == null) {
                    lsFodderCar = new ArrayList<>(3);
                }
                // The new item goes to the front and the list is capped at three. For example,
                // [A,B,C] plus D becomes [D,A,B,C], then removing index 3 leaves [D,A,B].
                lsFodderCar.add(0, (Fodder) msg);
                if (lsFodderCar.size() > 3) {
                    lsFodderCar.remove(3);
                }
            }
            // The header sits at position 0, so rebinding it rebuilds both the draft and
            // fodder-car sections.
            listAdapter.notifyItemChanged(0);
        } else if (type == Monitor.TARGET_DRAFT) {
            // A full reload happens on an update, or when no list has been loaded yet, so the add
            // and remove branches always work on a non-null list.
            if (lsDraft == null || action == Monitor.ACTION_UPDATE) {
                lsDraft = Draft.loadDrafts(6);
            } else if (action == Monitor.ACTION_ADD) {
                // Adds are not capped here, so the list can grow past six, but the header still
                // shows only three.
                lsDraft.add(0, (Draft) msg);
            } else if (action == Monitor.ACTION_DEL) {
                // Removes by object equality. If fewer than three remain, up to six are reloaded
                // so the header can fill its three slots; for example, deleting one of three
                // leaves two and triggers a reload.
                lsDraft.remove(msg);
                if (lsDraft.size() < 3) {
                    lsDraft = Draft.loadDrafts(6);
                }
                // Checked after the reload, so cleanProject runs only when storage also has no
                // drafts.
                if (lsDraft.size() == 0) {
                    Draft.cleanProject();
                }
            }
            listAdapter.notifyItemChanged(0);
        } else if (type == Monitor.TARGET_FAV) {
            if (action == Monitor.ACTION_ADD) {
                listAdapter.addItem(0, (Fodder) msg);
                // Rebinds every data row after the header, because the insert at data index 0
                // shifts every row down.
                listAdapter.notifyItemRangeChanged(listAdapter.getHeadCount(), listAdapter.getDataSize());
            } else if (action == Monitor.ACTION_DEL) {
                listAdapter.removeItem(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh:
                // Each refresh id starts its own load and passes along the clicked id.
                new LoadAsync(hostActivity, v.getId()).execute();
                break;
            case R.id.action_bar_iconR:
                startActivity(new Intent(getActivity(), FodderCarAct.class));
                break;
            case R.id.layout_draft_title:
                startActivity(new Intent(getActivity(), DraftsActivity.class));
                break;
            case R.id.layout_draft_item:
                Draft draft = (Draft) v.getTag();
                // The draft is handed to DraftDetailAct through BeanCache, not through intent
                // extras.
                BeanCache.get().put(draft);
                startActivity(new Intent(hostActivity, DraftDetailAct.class));
                break;
            case R.id.edit_key:
            case R.id.empty_tip_do:
                startActivity(new Intent(hostActivity, SearchAct.class));
                break;
            case R.id.layout_fodder_car_more:
                hostActivity.startActivity(IntentFactory.goFodderCar());
                break;
            case R.id.layout_fodder_item:
                // The tag is set on each grid item in initFodderCar.
                Fodder fodder = (Fodder) v.getTag();
                hostActivity.startActivity(IntentFactory.goFodderDetail(fodder, 0));
                break;
        }
    }

    /**
     * Adds a header at position 0 to the favourite rows from AdapterFodderUsing, plus a
     * swipe-to-delete wrapper on normal rows.
     */
    public class RecyAdapter extends AdapterFodderUsing {

        LayoutInflater inflater = LayoutInflater.from(LibApp.APP_CONTEXT);

        public RecyAdapter() {
            super(1);
            // The empty-tip action uses the fragment as its click listener.
            setEmptyTip("添加更多收藏, 发现更多精彩", R.drawable.fav_empty_tip, "去吧！宝宝", CreatorFrag.this);
            setHeadViewChangeWith(true);
        }

        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only data rows get the swipe-to-delete menu.
            if (viewType == TYPE_HEAD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.creator_head_item, parent, false);
                // Only the draft title is wired here. Draft tiles and fodder-car items get their
                // listeners each time the header is bound.
                view.findViewById(R.id.layout_draft_title).setOnClickListener(CreatorFrag.this);
                return new ItemHoder(view, viewType);
            }
            if (viewType == TYPE_NORMAL) {
                ItemHoder hoder = super.onCreateViewHolder(parent, viewType);
                addItemSwipeAction(hoder, parent);
                return hoder;
            }
            return super.onCreateViewHolder(parent, viewType);
        }


        /**
         * Wraps the holder's row in a SwipeMenuLayout with a single delete item, 70dp wide and
         * full height, on the right side.
         */
        private void addItemSwipeAction(ItemHoder hoder, ViewGroup fatherV) {
            SwipeMenuLayout swipeLayout = (SwipeMenuLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.swipe_menu_layout, fatherV, false);
            SwipeMenu viewMenu = new SwipeMenu(swipeLayout);

            SwipeMenuItem delItem = new SwipeMenuItem(getActivity())
                    .setBackground(R.drawable.swipe_menu_selector_red)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setWidth(ViewHelper.dip2px(70))
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            viewMenu.addMenuItem(delItem);


            SwipeMenuView menuView = (SwipeMenuView) swipeLayout.findViewById(R.id.swipe_right);
            menuView.bindViewHolder(hoder);
            menuView.setOrientation(viewMenu.getOrientation());
            // The listener field is set when the fragment is constructed, so it is non-null by the
            // time holders are created.
            menuView.createMenu(viewMenu, swipeLayout, swipeMenuItemClickListener, -1);

            ViewGroup contentLayout = (ViewGroup) swipeLayout.findViewById(R.id.swipe_content);
            // The original row view becomes the child of swipe_content, so the swipe layout now
            // contains it.
            contentLayout.addView(hoder.itemView);

            // itemView is final in the view holder, so swap in the swipe wrapper via reflection
            try {
                // getField finds only public fields, inherited ones included, and itemView is
                // public in RecyclerView.ViewHolder. If setting it fails, the error is logged and
                // the holder keeps its original itemView.
                Field itemView = ItemHoder.class.getField("itemView");
                itemView.setAccessible(true);
                itemView.set(hoder, swipeLayout);
            } catch (Exception e) {
                Logger.e(e);
            }
        }


        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_HEAD) {
                // The cast requires creator_head_item to have a LinearLayout root.
                LinearLayout layout = (LinearLayout) holder.itemView;
                initDrafts(layout);
                initFodderCar(holder.itemView);
            } else {
                super.onBindViewHolder(holder, position);
            }
        }

        private void initDrafts(LinearLayout layout) {
            LinearLayout layoutDrafts = (LinearLayout) layout.findViewById(R.id.layout_draft_container);
            // Clearing first stops each rebind from adding a second set of tiles.
            layoutDrafts.removeAllViews();
            if (lsDraft == null || lsDraft.size() == 0) {
                layout.findViewById(R.id.draft_more).setVisibility(View.INVISIBLE);
                TextView textView = new TextView(getActivity());
                textView.setText("暂无保存的作品哦");
                textView.setGravity(Gravity.CENTER);
                layoutDrafts.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                return;
            }
            int margin = ViewHelper.dip2px(8);
            // Three tiles share the screen width minus two gaps. For example, a Width of 1080 with
            // an 8dp margin of 24px gives (1080 - 48) / 3 = 344px per tile.
            int itemWdt = (ViewHelper.Width - margin * 2) / 3;
            List<Draft> showList = lsDraft;
            int len;
            if (showList.size() > 3) {
                len = 3;
            } else {
                len = showList.size();
            }
            // The more marker is visible only when more than three drafts are held; with four
            // drafts it shows.
            layout.findViewById(R.id.draft_more).setVisibility(showList.size() > 3 ? View.VISIBLE : View.INVISIBLE);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < len; i++) {
                Draft draft = showList.get(i);
                ViewGroup child = (ViewGroup) inflater.inflate(R.layout.draft_preface_item, null);
                // These lookups depend on draft_preface_item keeping the image at child 0 and the
                // title at child 1.
                TextView viewTitle = (TextView) child.getChildAt(1);
                viewTitle.setText(draft.gotShowingTitle());
                ImageView viewCover = (ImageView) child.getChildAt(0);
                Gallery.get().drawView(viewCover, draft);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWdt, LinearLayout.LayoutParams.MATCH_PARENT);
                // The last tile gets no right margin, so only the two gaps already subtracted from
                // the width are used.
                if (i != len - 1) {
                    params.rightMargin = margin;
                }
                layoutDrafts.addView(child, params);
                child.setOnClickListener(CreatorFrag.this);
                // onClick reads this tag back as a Draft under the layout_draft_item case.
                child.setTag(draft);
            }
        }

        private void initFodderCar(View parent) {
            GridLayout layoutFodderCar = (GridLayout) parent.findViewById(R.id.layout_fodder_car);
            layoutFodderCar.removeAllViews();
            if (lsFodderCar == null || lsFodderCar.size() == 0) {
                // A single column lets the placeholder span the grid; its height is eight times
                // PX_DIP10.
                layoutFodderCar.setColumnCount(1);
                TextView textView = new TextView(getActivity());
                textView.setText("暂无添加的素材哦");
                textView.setGravity(Gravity.CENTER);
                layoutFodderCar.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.PX_DIP10 * 8));
                return;
            }
            layoutFodderCar.setColumnCount(2);
            int len = lsFodderCar.size();
            LayoutInflater inflater = LayoutInflater.from(hostActivity);
            for (int i = 0; i < len; i++) {
                Fodder fodder = lsFodderCar.get(i);
                View fodderItem = inflater.inflate(R.layout.fodder_car_item_index, null);
                TextView textTitle = (TextView) fodderItem.findViewById(R.id.title);
                textTitle.setText(fodder.getTitle());
                TextView textDesc = (TextView) fodderItem.findViewById(R.id.des);
                textDesc.setText(fodder.text);
                ImageView image = (ImageView) fodderItem.findViewById(R.id.profile);
                Gallery.get().drawView(image, fodder);
                fodderItem.setTag(fodder);
                fodderItem.setOnClickListener(CreatorFrag.this);

                // Items fill two equal columns, row by row: row i / 2, column i % 2, weight 1 and
                // width 0. For example, i = 2 lands in row 1, column 0.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(i / 2, 1F),
                        GridLayout.spec(i % 2, 1F));
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = 0;
                layoutFodderCar.addView(fodderItem, params);
            }
            // The more tile takes the next free cell. With three items it lands in row 1, column
            // 1; with two items, in row 1, column 0.
            View moreItem = inflater.inflate(R.layout.creator_fodder_car_more, null);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(len / 2, 1F),
                    GridLayout.spec(len % 2, 1F));
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = 0;
            int margin = ViewHelper.getDimension(R.dimen.marginHalf);
            params.setMargins(margin, margin, margin, margin);
            layoutFodderCar.addView(moreItem, params);
            moreItem.setOnClickListener(CreatorFrag.this);
        }
    }

    SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The favourite at the swiped position is resolved at swipe time and the deletion
            // runs off the UI thread.
            new ExeAsync(hostActivity, menuBridge.getAdapterPosition()).execute();
        }
    };

    /**
     * Refreshes both header lists and loads one page of favourites. It hands listAdapter to the
     * base task as its taskAdapter.
     */
    private class LoadAsync extends LoaderAsyncTask {

        public LoadAsync(Context context, int id) {
            super(context, id);
            taskAdapter = listAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The header lists are reloaded on every run, including page and pull refreshes.
            lsFodderCar = FodderCar.get().listCar(3);
            lsDraft = Draft.loadDrafts(6);
            VideoService service = new VideoService();
            mService = service;
            // With no logged-in session the task still succeeds, but only the header data is
            // loaded.
            if (!Session.logined()) {
                return true;
            }
            // The page index and click-refresh flag come from the base task. A null result makes
            // the task report failure.
            mListData = service.loadFav(getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }
    }

    /**
     * Deletes one favourite on the server and removes it from the list once the server confirms.
     */
    private class ExeAsync extends LoaderAsyncTask {

        Fodder video;

        public ExeAsync(Context context, int position) {
            super(context);
            // The swipe position from the menu bridge is mapped to the adapter's data item.
            video = listAdapter.getItem(position);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            // The item was looked up on the UI thread when the task was created.
            return service.delFav(video.id);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The row is removed only after the server reports success, and before the base task's
            // own post-execute handling runs.
            if (result) {
                listAdapter.removeItem(video);
            }
            super.onPostExecute(result);
        }
    }

}
