/*
 * Minimal RecyclerView.ViewHolder that only wraps the given item view.
 */
package com.widget.extend;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Empty ViewHolder
 */
public class RecycleEmptyViewHolder extends RecyclerView.ViewHolder {

    public RecycleEmptyViewHolder(View itemView) {
        super(itemView);
    }

}
