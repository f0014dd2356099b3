package com.widget.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of menu buttons behind a list item. A click reports the item's row to the listener and
 * closes the menu.
 */
public class SwipeMenuView extends LinearLayout {
    private RecyclerView.ViewHolder viewHolder;

    public SwipeMenuView(Context context) {
        super(context);
    }

    public SwipeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        viewHolder = holder;
    }

    /** direction: the side the menu is on (-1: right); the buttons are rebuilt from menu. */
    public void createMenu(SwipeMenu menu, final SwipeMenuLayout layout, final SwipeMenuItemClickListener listener, int direction) {
        removeAllViews();
        for (SwipeMenuItem item : menu.getMenuItems()) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getText());
            button.setTextColor(item.getTextColor());
            if (item.getBackground() != null) button.setBackground(item.getBackground());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && viewHolder != null) {
                        listener.onItemClick(new SwipeMenuBridge(viewHolder.getAdapterPosition()));
                    }
                    layout.smoothCloseMenu();
                }
            });
            addView(button, new LayoutParams(item.getWidth(), item.getHeight()));
        }
    }
}
