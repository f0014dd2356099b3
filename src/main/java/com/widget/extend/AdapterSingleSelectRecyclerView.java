/*
 * Tracks one selected item for a RecyclerView adapter by remembering both its position and the
 * view currently showing it, switching View.setSelected on each. Subclasses call onClickSelect
 * from their click handling and onBindViewSelect from binding, so that a recycled view loses the
 * selected state when rebound to another position and the view bound to the selected position
 * gains it.
 */
package com.widget.extend;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *单选adapter
 */
public abstract class AdapterSingleSelectRecyclerView <VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * -1 means nothing is selected yet, so no bound position matches.
     */
    protected int indexSelect = -1;
    protected View viewSelect;

    public int getIndexSelect() {
        return indexSelect;
    }

    public View getViewSelect() {
        return viewSelect;
    }

    /**
     * Clicking the view already selected leaves its state alone but still records the index.
     */
    protected void onClickSelect(View v, int index) {
        if (viewSelect != v) {
            if (viewSelect != null)
                setStatusSelectView(false, viewSelect);

            viewSelect = v;
            setStatusSelectView(true, viewSelect);
        }
        indexSelect = index;
    }

    protected void onBindViewSelect(View itemv, int pos) {
        // The view holding the selected state was recycled for a different position, so it is
        // cleared and forgotten.
        if (viewSelect == itemv) { // 重用情况下
            if (pos != indexSelect) {
                setStatusSelectView(false, itemv);
                viewSelect = null;
            }
        } else if (pos == indexSelect && viewSelect != itemv) {
            if (viewSelect != null)
                setStatusSelectView(false, viewSelect);
            setStatusSelectView(true, itemv);
            viewSelect = itemv;
        }
    }

    private void setStatusSelectView(boolean b, View view) {
        view.setSelected(b);
    }

}
