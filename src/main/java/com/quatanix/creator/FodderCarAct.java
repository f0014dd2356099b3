/*
 * Shows the fodder-car items in a two-column grid, with null list entries acting as section
 * headers that split recently added items from older ones. If the car is in its temporary mode,
 * the screen sends the user straight back to CreateAct and closes without building its own UI.
 * Selection is held in selectArray, which runs parallel to the adapter's list with one flag per
 * position, and in selectCount. Item, header and button clicks in onClick update both and notify
 * the adapter. Selected items can be removed from the car or packed into a Draft for CreateAct.
 * LoadAsync rebuilds the list, headers and selection together, and onDataChange triggers it again
 * when Monitor reports a car change.
 */
package com.quatanix.creator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.Monitor;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;
import com.widget.support.FloatPlayer;
import com.widget.support.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FodderCarAct extends BaseActivity implements View.OnClickListener, Monitor.DataChangeListener {
    /**
     * Gap in pixels used by the SpaceItemDecoration between grid cells.
     */
    final int itemSpace = ViewHelper.dip2px(4);
    /**
     * Starts in selection mode. Here item clicks toggle selection instead of opening the detail
     * screen, and the create bar and the header select-all buttons are shown.
     */
    boolean isModeEdit = true;
    View
            viewDel,
            viewCreate;
    RecyAdapter listAdapter;
    /**
     * Number of FLAG_SELECT_DATA entries in selectArray. It is updated step by step and recomputed
     * by resetSelectCount wherever it may have drifted.
     */
    int selectCount;
    /**
     * One flag per adapter position, so its length must equal the list size; LoadAsync and the
     * delete handler resize it. It stays empty until the first load.
     */
    int[] selectArray = new int[0];
    /**
     * Binding treats any flag above FLAG_SELECT_NOT as selected. HEAD is only set on header
     * positions, DATA only on items.
     */
    static final int
            FLAG_SELECT_NOT = 0,
            FLAG_SELECT_DATA = 1,
            FLAG_SELECT_HEAD = 2
            ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In temporary mode the user resumes the pending edit, and this activity finishes before
        // any layout is set.
        if (FodderCar.get().isInTmpMode()) {
            goOnEdit();
            finish();
            return;
        }
        setRecycleContentView(R.layout.fodder_car);
        setTitle("电影包");
        setActionBarIconR(R.drawable.search_input);
        setActionBarBack();
        // This right-hand action-bar text is the edit-mode toggle handled under action_bar_txtR in
        // onClick.
        TextView txtEdit = (TextView) getAtionBarView().findViewById(R.id.action_bar_txtR);
        txtEdit.setTextColor(ViewHelper.getColor(R.color.colorAccent));
        init();
        // Zero is passed as the clicked-view id, so this first load is not tied to a refresh view.
        new LoadAsync(this, 0).execute();
    }

    @Override
    public void onDataChange(int type, int event, Object data) {
        // Reloads are skipped in temporary mode, because onCreate does not build the list then.
        if (!FodderCar.get().isInTmpMode())
            new LoadAsync(this, 0).execute();
    }
    /**
     * Uses the temporary list from FodderCar. When that list is non-null and Draft.checkResExist
     * reports missing resources, a progress dialog loads the videos first; if loading fails, the
     * list is cleared before CreateAct opens. The dialog is attached to BaseActivity.getTop()
     * because onCreate finishes this activity right after this call.
     */
    private void goOnEdit() {
        List<Fodder> ls = FodderCar.get().listTmpCar();
        boolean needLoad = ls != null && !Draft.checkResExist(ls);
        if (needLoad) {
            new AlertDlgProgress(BaseActivity.getTop())
                    .start(
                            new FodderVideoLoadExecutable(ls) {
                                @Override
                                protected void onComplete(boolean canceled, boolean bRunOk) {
                                    if (!bRunOk) ls.clear();
                                    goOnEditAct();
                                }
                            }
                    );
        } else
            goOnEditAct();
    }
    private void goOnEditAct() {
        Intent it = new Intent(this, CreateAct.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing CreateAct in the task is brought forward and
        // the activities above it are cleared, instead of a second copy being stacked.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
    }
    private void init() {
        RecyclerView recyclerView = getRecyclerView();
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        // Any position that is not a data item, including header rows and any extra view types
        // from the base adapter, spans both columns, so each header starts a fresh row.
        glm.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return listAdapter.getItemViewType(position) != RecyAdapter.TYPE_DATA ? 2 : 1;
                    }
                }
        );
        recyclerView.setLayoutManager(glm);
        listAdapter = new RecyAdapter();
        recyclerView.setAdapter(listAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpace));

        viewDel = findViewById(R.id.del);
        viewDel.setOnClickListener(this);
        viewCreate = findViewById(R.id.start_create);
        viewCreate.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        int position;
        switch (v.getId()) {
            case R.id.action_bar_iconR:
                Intent it = new Intent(this, SearchAct.class);
                startActivity(it);
                // Listens for fodder-car events so items added from search reload this list via
                // onDataChange.
                Monitor.get().registListen(Monitor.TARGET_FODDERCAR, this);
                break;
            case R.id.action_bar_txtR:
                // Flipping the mode toggles the create and edit bars and rebinds the headers so
                // their select-all buttons appear or vanish. The toggle text then shows the action
                // to take next.
                isModeEdit = !isModeEdit;
                findViewById(R.id.start_create).setVisibility(isModeEdit ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_edit).setVisibility(isModeEdit ? View.VISIBLE : View.GONE);
                invalidHeadItem();
                ((TextView) v).setText(isModeEdit ? "取消" : "选择");
                break;
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadAsync(this, v.getId()).execute();
                break;
            case R.id.switch_layout:
                Toast.makeText(this, "not  implementd...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.select_all:
                // The button's tag holds its header position. The loop walks forward to the next
                // null header or the list end and sets every item in that section the same way.
                // Example: for [null,a,b,null,c], tapping header 0 while it is unselected sets
                // positions 1 and 2 to DATA, stops at 3 with end=3, and notifies range (1, 2).
                position = (int) v.getTag();
                List<Fodder> listFaodder = listAdapter.getListItems();
                int end = listFaodder.size();
                // The header's own flag decides whether this tap selects or clears its section.
                boolean isToSelectAll = selectArray[position] == FLAG_SELECT_NOT;
                for (int i = position + 1, size = listFaodder.size(); i < size; i++) {
                    if (listFaodder.get(i) == null) {
                        end = i;
                        break;
                    }
                    if (isToSelectAll)
                        selectArray[i] = FLAG_SELECT_DATA;
                    else
                        selectArray[i] = FLAG_SELECT_NOT;
                }
                // The count is recomputed over the whole array, because other sections may also
                // hold selected items.
                selectCount = resetSelectCount();
                selectArray[position] = isToSelectAll ? FLAG_SELECT_HEAD : FLAG_SELECT_NOT;
                v.setSelected(isToSelectAll);
                // Skips the notify when the section has no items.
                if (end > position + 1)
                listAdapter.notifyItemRangeChanged(position + 1, end - position - 1);
                onSelectCountChange();
                break;
            case R.id.start_create:
                intoCreateMovie();
                break;
            case R.id.del:
                if (selectCount == 0) {
                    Toast.makeText(this, "还没有选择要删除的片段", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("确认删除选中的片段？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton
                                (
                                        "确认删除",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only DATA flags are collected, so header rows are
                                                // never passed to removeFromCar.
                                                List<Fodder> listToDel = new ArrayList<Fodder>(10);
                                                for (int i = 0, s = selectArray.length; i < s; i++) {
                                                    if (selectArray[i] == FLAG_SELECT_DATA)
                                                        listToDel.add(listAdapter.getItem(i));
                                                }
                                                FodderCar.get().removeFromCar(listToDel);
                                                // Removed items leave their header entries in place,
                                                // even when a section becomes empty.
                                                listAdapter.getListItems().removeAll(listToDel);
                                                // Sizing the array as old length minus deleted count
                                                // matches the shrunken list. The fresh zeroed array
                                                // also clears every header flag.
                                                selectArray = new int[selectArray.length - listToDel.size()];
                                                listAdapter.notifyDataSetChanged();
                                                setSelectCount(0);
                                                // This also reaches this activity's onDataChange
                                                // once it has registered for it, which reloads the
                                                // car.
                                                Monitor.get().notifyEvent(Monitor.TARGET_FODDERCAR, Monitor.ACTION_DEL, null);
                                            }
                                        }
                                )
                        .show();
                break;
            case R.id.layout_fodder_item:
                // The tag holds the adapter position. Deselecting an item also clears its section
                // header's flag through checkSelectAll. A count that would go negative is rebuilt
                // from the array.
                position = (int) v.getTag();
                if (isModeEdit) {
                    v.setSelected(!v.isSelected());
                    selectArray[position] = v.isSelected() ? FLAG_SELECT_DATA : FLAG_SELECT_NOT;
                    if (v.isSelected()) {
                        selectCount++;
                    } else {
                        selectCount--;
                        if (selectCount < 0) selectCount = resetSelectCount();
                        checkSelectAll(position);
                    }
                    onSelectCountChange();
                } else {
                    Fodder fodder = listAdapter.getItem(position);
                    // FodderDetailAct first looks for a Fodder in BeanCache through
                    // getOnce(Fodder.class), and otherwise falls back to a FodderId intent extra.
                    BeanCache.get().put(Fodder.class.getSimpleName(), fodder);
                    startActivity(new Intent(this, FodderDetailAct.class));
                }
                break;
        }
    }
    /**
     * Collects the selected items in list order and resyncs selectCount from them. needLoad is
     * decided before the list is reversed, so the Draft receives the items in reverse list order.
     * The list is reversed back for video loading. If loading fails, this screen stays open.
     * resetRecentTime runs as soon as the load or launch starts, not when it completes.
     */
    private void intoCreateMovie() {
        List<Fodder> listToCreate = new ArrayList<>(selectCount);
        List<Fodder> listFodders = listAdapter.getListItems();
        for (int i = 0, s = selectArray.length;i<s;i++) {
            if (selectArray[i] == FLAG_SELECT_DATA)
                listToCreate.add(listFodders.get(i));
        }
        selectCount = listToCreate.size();
        if (selectCount == 0) {
            Toast.makeText(this, "还没有选择要编辑的片段", Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean needLoad = !Draft.checkResExist(listToCreate);
        Collections.reverse(listToCreate);
        Draft draft = Draft.createDraft(listToCreate.toArray(new Fodder[listToCreate.size()]));
        BeanCache.get().put(draft);
        if (needLoad) {
            Collections.reverse(listToCreate);
            new AlertDlgProgress(this)
                    .start(
                            new FodderVideoLoadExecutable(listToCreate) {
                                @Override
                                protected void onComplete(boolean canceled, boolean bRunOk) {
                                    if (bRunOk) {
                                        startActivity(new Intent(LibApp.APP_CONTEXT, CreateAct.class));
                                        finish();
                                    }
                                }
                            }
                    );
        } else {
            startActivity(new Intent(this, CreateAct.class));
            finish();
        }
        FodderCar.get().resetRecentTime();
    }
    /**
     * Rebinds every header row so its select-all visibility follows isModeEdit.
     */
    private void invalidHeadItem() {
        List<Fodder> lsFodder = listAdapter.getListItems();
        int size = lsFodder.size();
        for (int i = 0; i < size; i++) {
            if (lsFodder.get(i) == null)
                listAdapter.notifyItemChanged(i);
        }
    }
    /**
     * Counts item selections only; header flags are not included.
     */
    private int resetSelectCount() {
        int count = 0;
        for (int i = 0, s = selectArray.length; i < s; i++) {
            if (selectArray[i] == FLAG_SELECT_DATA) count++;
        }
        return count;
    }
    /**
     * With nothing selected, both create and delete are dimmed to half alpha and create is shown
     * unselected.
     */
    private void onSelectCountChange() {
        boolean isVisableCreate = selectCount > 0;
        viewCreate.setAlpha(selectCount == 0 ? 0.5f : 1);
        viewDel.setAlpha(selectCount == 0 ? 0.5f : 1);
        viewCreate.setSelected(isVisableCreate);
    }
    private void setSelectCount(int count) {
        selectCount = count;
        onSelectCountChange();
    }
    /**
     * Scans backward from index to the nearest header. If that header is flagged, its flag is
     * cleared, the header is rebound, and true is returned. The result is false when the header is
     * already clear or when no header lies before index.
     */
    private boolean checkSelectAll(int index) {
        List<Fodder> listItems = listAdapter.getListItems();
        for (int i = index - 1; i > -1; i--) {
            if (listItems.get(i) == null) {
                if (selectArray[i] != FLAG_SELECT_NOT) {
                    selectArray[i] = FLAG_SELECT_NOT;
                    listAdapter.notifyItemChanged(i);
                    return true;
                } else
                    return false;
            }
        }
        return false;
    }
    private class LoadAsync extends LoaderAsyncTask {
        public LoadAsync(Context context, int viewClick) {
            super(context, viewClick);
            taskAdapter = listAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads at most 100 car items.
            List<Fodder> list = FodderCar.get().listCar(100);
            if (list != null) {
                int recentCount = FodderCar.get().recentCount;
                // Adds a header at the top and another after the recent block, unless every item
                // is recent. Example: 5 items with recentCount 2 give [null,a,b,null,c,d,e] and a
                // 7-slot array, with 0 = HEAD, 1–2 = DATA and selectCount 2. With recentCount 5,
                // list.size()-1 equals 5, so no second header is added.
                if (list.size() > 0) list.add(0, null);
                if (recentCount > 0 && recentCount != list.size() - 1) list.add(recentCount + 1, null);
                selectArray = new int[list.size()];
                // Recently added items start out selected, so they can go straight to create.
                selectCount = recentCount;
                if (recentCount > 0) {
                    selectArray[0] = FLAG_SELECT_HEAD;
                    for (int i = 1; i <= recentCount; i++) {
                        selectArray[i] = FLAG_SELECT_DATA;
                    }
                }
            }
            mListData = list;
            // A null list from FodderCar is reported as a failed load.
            return mListData == null ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Refreshes the create and delete buttons to match the selection count just rebuilt in
            // the background.
            onSelectCountChange();
        }
    }
    /**
     * Data holders keep the player and description views, and the activity receives clicks on the
     * whole item. Header holders only wire their select-all button. A non-null floatPlayer is how
     * binding tells a data holder apart.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private FloatPlayer floatPlayer;
        private TextView des;

        public ItemHolder(View v, int viewType) {
            super(v);
            if (viewType == RecyAdapter.TYPE_DATA) {
                floatPlayer = (FloatPlayer) v.findViewById(R.id.float_palyer);
                des = (TextView) v.findViewById(R.id.des);
                v.setOnClickListener(FodderCarAct.this);
            } else if (viewType == RecyAdapter.TYPE_HEADER) {
                v.findViewById(R.id.select_all).setOnClickListener(FodderCarAct.this);
            }
        }
    }
    public class RecyAdapter extends RecyBaseAdapter<Fodder, ItemHolder> {
        /**
         * Null list entries use TYPE_HEADER; all other entries use TYPE_DATA.
         */
        static final int TYPE_HEADER = 1;
        static final int TYPE_DATA = 0;

        public RecyAdapter() {
            super.setEmptyTip("点击 右上角搜索 添加更多素材.");
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == TYPE_DATA) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fodder_car_item, parent, false);
            } else if (viewType == TYPE_HEADER) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fodder_car_item_head, parent, false);
            } else {
                // Any other view type is created by the base adapter.
                v = super.getHoderView(parent, viewType);
            }
            return new ItemHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            if (holder.floatPlayer != null) {
                Fodder fodder = lsData.get(position);
                holder.des.setText("<<" + fodder.film_title + ">>: " + fodder.text);
                Gallery.get().drawView(holder.floatPlayer.getPosterImgView(), fodder);
                holder.floatPlayer.set(fodder.video_url, Config.whScale);
                holder.floatPlayer.setSrtfile(null, fodder.createZimu());
                // The item's position is stored in its tag for the layout_fodder_item case in
                // onClick.
                holder.itemView.setSelected(selectArray[position] > FLAG_SELECT_NOT);
                holder.itemView.setTag(position);
            } else if (getItemViewType(position) == TYPE_HEADER) {
                TextView txt = (TextView) holder.itemView.findViewById(R.id.txt_when_add);
                // Only the header at position 0 gets the recent label, and only when the car
                // reports recent items. Every other header gets the history label.
                txt.setText(position == 0 && FodderCar.get().recentCount > 0 ? "最近添加" : "历史记录");
                View view = holder.itemView.findViewById(R.id.select_all);
                view.setSelected(selectArray[position] > FLAG_SELECT_NOT);
                // The tag gives the select_all handler its header position. The button is hidden
                // outside edit mode.
                view.setTag(position);
                view.setVisibility(isModeEdit ? View.VISIBLE : View.GONE);
            } else
                super.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the data list are typed by the base adapter.
            if (lsData.size() > position)
                return lsData.get(position) == null ? TYPE_HEADER : TYPE_DATA;
            else
                return super.getItemViewType(position);
        }
    }
}
