/*
 * Backs a RecyclerView with a list of items placed after headCount header rows, plus an optional
 * single empty-tip row shown in place of data when the list is empty. Subclasses supply view
 * holders and bind header and data rows in onBindDataViewHolder, while this class sorts positions
 * into header, empty and data view types. setListItems and addItems replace or append data, update
 * the has-more flag and send range notifications. notifyGetDataFinished then reports that flag to
 * the PullToRefreshRecyclerView found among the list's parents when the adapter was attached.
 */
package com.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.widget.pullrefresh.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyBaseAdapter<E, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEAD = 1;
    public static final int TYPE_EMPTY = 2;
    /**
     * After setListItems this is the caller's own list object, not a copy.
     */
    protected List<E> lsData = new ArrayList<E>();
    /**
     * When true, getItemCount and getItemViewType give one empty-tip row at position headCount
     * instead of data rows.
     */
    protected boolean isEmptyShow;
    /**
     * When true, setListItems falls back to notifyDataSetChanged, so header rows are rebound too.
     */
    boolean isHeadViewChangeWith;
    PullToRefreshRecyclerView pullToRefreshRecyclerView;
    boolean mShouldMore = true;
    boolean isHasMore;
    /**
     * isHasMore becomes true only when a list or batch holds at least this many items and
     * mShouldMore is set; with 8, a batch of 8 gives true and a batch of 7 gives false.
     */
    int countIndiMore = 8;
    protected String emptyTips;
    protected String emptyTipAction;
    protected int emptyIconRes;
    /**
     * Stays 0 until setEmptyTip picks empty_tip or empty_tip_comb; onBindViewHolder compares it to
     * decide how to fill the tip row.
     */
    private int layoutEmptyTip;
    protected int headCount;
    protected boolean existEmptyTip;
    View.OnClickListener emptyTipActionCall;
    public RecyBaseAdapter() {}

    public RecyBaseAdapter(int headCount) {
        this.headCount = headCount;
    }

    public void setHeadCount(int headCount){
        this.headCount=headCount;
    }

    @SuppressWarnings("unchecked")
    public void setListItems(List<?> data) {
        // The count is taken before the swap so the removal range matches what the view currently
        // shows.
        int oldSize = getItemCount();
        if (data != null) {
            // The list is kept by reference, so later changes by the caller alter the adapter's
            // data without any notification.
            this.lsData = (List<E>) data;
        } else {
            // Null input empties the current list in place.
            this.lsData.clear();
        }
        if (lsData.size() >= countIndiMore && mShouldMore) {
            isHasMore = true;
        } else {
            isHasMore = false;
        }
        // Only adapters given an empty tip switch the empty row on; an empty list then makes
        // getItemCount return headCount + 1.
        if (existEmptyTip)
            isEmptyShow = lsData.size() == 0;
        // With fixed headers only the data range is reported: headCount 1, 11 old rows and 5 new
        // items give remove(1, 10) then insert(1, 5), so header rows are not rebound.
        if (headCount != 0&&!isHeadViewChangeWith) {
            super.notifyItemRangeRemoved(headCount, oldSize - headCount);
            super.notifyItemRangeInserted(headCount, getItemCount() - headCount);
        } else {
            super.notifyDataSetChanged();
        }

    }

    public void addItems(List<?> data) {
        // A null or empty batch ends paging and changes nothing else.
        if (data == null || data.size() == 0) {
            isHasMore = false;
            return;
        }
        int start = getItemCount();
        lsData.addAll((List<E>) data);
        // Unlike setListItems, this tests the size of the new batch, not the total.
        if (data.size() >= countIndiMore && mShouldMore) {
            isHasMore = true;
        } else {
            isHasMore = false;
        }
        // Example: headCount 1 with the empty row showing gives start 2; after 3 items arrive the
        // tip row at 1 is removed and start becomes 1, so insert(1, 3) covers exactly the new
        // rows.
        if (isEmptyShow && lsData.size() > 0) {
            isEmptyShow = false;
            start = headCount;
            notifyItemRemoved(headCount);
        }
        notifyItemRangeInserted(start, getItemCount() - start);
    }

    /**
     * pos is a data index, not an adapter position, and no notification is sent, so the caller
     * must notify.
     */
    public void addItem(int pos, E item) {
        lsData.add(pos, item);
        if (isEmptyShow) isEmptyShow = false;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Walks up the view parents until a PullToRefreshRecyclerView is found; if there is none
        // the field keeps its value and notifyGetDataFinished may do nothing.
        ViewParent parent = recyclerView.getParent();
        for(; parent != null;) {
            if(parent instanceof PullToRefreshRecyclerView) {
                pullToRefreshRecyclerView = (PullToRefreshRecyclerView) parent;
                break;
            } else {
                parent = parent.getParent();
            }
        }

    }
    public void setEmptyTip(int res) {
        setEmptyTip(ViewHelper.getString(res));
    }

    /**
     * Picks the plain layout, whose root view is itself bound as a TextView in onBindViewHolder.
     */
    public void setEmptyTip(String tip) {
        this.emptyTips = tip;
        existEmptyTip = true;
        layoutEmptyTip = R.layout.empty_tip;
    }

    /**
     * Picks the combined layout holding text, an action view and an icon; actionCall receives
     * clicks on the action view.
     */
    public void setEmptyTip(String emptyTip, int emptyTipIcon, String emptyTipAction, View.OnClickListener actionCall) {
        this.emptyTips = emptyTip;
        this.emptyIconRes = emptyTipIcon;
        this.emptyTipAction = emptyTipAction;
        existEmptyTip = true;
        layoutEmptyTip = R.layout.empty_tip_comb;
        this.emptyTipActionCall = actionCall;
    }
    public void setHeadViewChangeWith(boolean change){
        isHeadViewChangeWith=change;
    }

    /**
     * headId names the control that started the load: refresh_pull_foot for loading more, refresh
     * for a pull-down.
     */
    public void notifyGetDataFinished(int headId) {
        if (pullToRefreshRecyclerView != null) {
            // The scroll offset is read before onRefreshComplete, and after a footer load the
            // inner list is scrolled by that same distance.
            int offset = pullToRefreshRecyclerView.getScrollY();
            pullToRefreshRecyclerView.onRefreshComplete();
            pullToRefreshRecyclerView.setHasMoreData(isHasMore);
            if (headId == R.id.refresh_pull_foot && offset > 0) {
                pullToRefreshRecyclerView.getRefreshableView().scrollBy(0, offset);
            } else if (headId == R.id.refresh) {
                pullToRefreshRecyclerView.getRefreshableView().smoothScrollToPosition(0);
            }
        }
    }

    public List<E> getListItems() {
        return lsData;
    }

    @Override
    public int getItemCount() {
        // Empty mode ignores lsData: header rows plus one tip row.
        if (isEmptyShow) return headCount + 1;
        return lsData.size() + headCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: headCount 2 gives headers at 0 and 1; position 2 is the tip row when empty mode
        // is on, otherwise the first data row.
        if (position < headCount) {
            return TYPE_HEAD;
        }
        if (isEmptyShow && position == headCount) return TYPE_EMPTY;
        return TYPE_NORMAL;
    }
    /**
     * 重写这个方法，用来加载空数据的holder
     */
    protected View getHoderView(ViewGroup parent, int viewType) {
        // Inflates the layout chosen by setEmptyTip with the app context; when header rows exist
        // the tip row is given half of ViewHelper.Height.
        View ve= LayoutInflater.from(LibApp.APP_CONTEXT).inflate(layoutEmptyTip, parent, false);
        if(headCount>0) ve.getLayoutParams().height= ViewHelper.Height/2;
        return ve;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (getItemViewType(position) == TYPE_EMPTY) {
            // The empty_tip layout's root is the TextView itself; the combined layout is searched
            // by child ids.
            if (layoutEmptyTip == R.layout.empty_tip) {
                ((TextView) holder.itemView).setText(emptyTips);
            } else {
                View contentView = holder.itemView;
                TextView tv = (TextView) contentView.findViewById(R.id.empty_tip_txt);
                tv.setText(emptyTips);
                TextView tvDo = (TextView) contentView.findViewById(R.id.empty_tip_do);
                tvDo.setText(emptyTipAction);
                tvDo.setOnClickListener(emptyTipActionCall);
                ImageView imgView = (ImageView) contentView.findViewById(R.id.empty_tip_img);
                imgView.setImageResource(emptyIconRes);
            }
            return;
        } else {
            // Header and data rows both arrive here with the adapter position, not a data index;
            // use getItem to convert.
            onBindDataViewHolder(holder, position);
        }
    }

    public static class BaseViewHoder extends RecyclerView.ViewHolder {
        public BaseViewHoder(View view) {
            super(view);
        }
    }

    public void onBindDataViewHolder(VH holder, int position) {}

    public int getHeadCount() {
        return headCount;
    }
    public int getDataSize() {
        return lsData.size();
    }

    /**
     * Converts an adapter position: headCount 2 and position 5 read lsData index 3.
     */
    public E getItem(int position) {
        return lsData.get(position - headCount);
    }
    /**
     * Takes a raw data index, with no header offset.
     */
    public E getData(int position) {
        return lsData.get(position);
    }

    /**
     * Converts an adapter position to a data index; indexes at or past the end are ignored and no
     * notification is sent.
     */
    public void removeItem(int pos) {
        pos -= headCount;
        if (pos < lsData.size())
            lsData.remove(pos);

    }

    public boolean removeItem(Object obj) {
        // indexOf matches by equals and only the first match is removed; the notification uses the
        // adapter position pos + headCount.
        int pos = lsData.indexOf(obj);
        if (pos != -1) {
            lsData.remove(pos);
            super.notifyItemRemoved(pos + headCount);
            return true;
        }
        return false;
    }

    public void clear() {
        // Empties the data without notifying and without touching the empty-row flag.
        this.lsData.clear();
    }
}
