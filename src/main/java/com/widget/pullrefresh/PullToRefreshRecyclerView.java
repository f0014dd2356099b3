/*
 * Adapts a RecyclerView to the pull-to-refresh base. A scroll listener sums the vertical offset
 * and uses it to toggle the base's hot view and pinned header. The pull checks test whether the
 * list sits at its top or shows its last item completely. scrollDYReset keeps the same sum as
 * scrollDY but is zeroed when adapter items are removed, and on scroll idle it replaces scrollDY.
 * The adapter observer is registered on the first idle state that has an adapter.
 */
package com.widget.pullrefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class PullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

	/**
	 * Sum of every dy since the listener was attached; compared with pinnedDY to decide pinning.
	 */
	private int scrollDY;
	/**
	 * Distance in pixels from the list's top to the pinned header in window coordinates; it stays
	 * 0 until measured, and 0 disables pinning.
	 */
	private int pinnedDY;
	private int scrollDYReset;
	private boolean isDataObservered;

	private class ScrollListener extends RecyclerView.OnScrollListener {
		int recyclerY = -1;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			scrollDY +=  dy;
			scrollDYReset +=  dy;
			
			if (isHasHotView) {
				if (isHotViewShowing) {
					if (dy < 0)
						onHotViewChange();
				} else if (scrollDY < -1500 && dy > 0)
					onHotViewChange();
			}
			
			if( !isHasPinnHead )
				return;
			// Measures lazily on a scroll. For example, list at window y=200 and header at y=500
			// give pinnedDY=300, so pinning turns on once scrollDY reaches 300. If the header is
			// not below the list top, recyclerY goes back to -1 and the next scroll measures
			// again.
			if (recyclerY < 0) {
				int[] loc = new int[2];
				mRefreshableView.getLocationInWindow(loc);
				recyclerY = loc[1];
				pinnedHeadView.getLocationInWindow(loc);
				if (recyclerY > 0 && loc[1] > recyclerY) {
					pinnedDY = loc[1] - recyclerY;
					marginPinnedHead = loc[0];
				} else
					recyclerY = -1;
			}
			if(pinnedDY > 0 )
			if (isPinning != (scrollDY >= pinnedDY))
				onPinningChange();
		}

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
				// The flag is set even without a pinned header, so in that case the observer is
				// never registered later.
				if (!isDataObservered && view.getAdapter() != null) {
					if (isHasPinnHead)
						view.getAdapter().registerAdapterDataObserver(
								new DataObserver());
					isDataObservered = true;
				}
				// After removals the summed offset no longer matches the content, so the corrected
				// sum is swapped in and pinning is checked again.
				if (isPinning && scrollDYReset != scrollDY) {
					scrollDY = scrollDYReset;
					if (isPinning != (scrollDY >= pinnedDY))
						onPinningChange();
				}
			}
		}
	}

	private class DataObserver extends RecyclerView.AdapterDataObserver {
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			scrollDYReset = 0;
		}
	}


	@Override
	protected void setScrollListener() {
		mRefreshableView.setOnScrollListener(new ScrollListener());
	}

	@Override
	protected boolean isReadyForPullStart() {
		// Ready when the list cannot scroll any further up (direction -1).
		return !ViewCompat.canScrollVertically(mRefreshableView, -1);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		
		RecyclerView view = mRefreshableView;
		RecyclerView.LayoutManager lm = view.getLayoutManager();
		RecyclerView.Adapter adapter = view.getAdapter();

		int count = adapter.getItemCount();
		if (lm instanceof LinearLayoutManager && count > 0) {
			LinearLayoutManager llm = (LinearLayoutManager) lm;
			if (llm.findLastCompletelyVisibleItemPosition() == count - 1) {
				return true;
			}
		} else if (lm instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager gmr = (StaggeredGridLayoutManager) lm;
			// Holds one position per span; sorting puts the largest last, so the end is reached
			// when any span shows the final item completely.
			int[] positions = gmr.findLastCompletelyVisibleItemPositions(null);
			Arrays.sort(positions);
			if (positions[positions.length - 1] == count - 1) {
				return true;
			}
		}
		return false;
	
	}

	public PullToRefreshRecyclerView(Context context, RecyclerView refreshableView,View header) {
			super(context, refreshableView,header);
	}

	public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshRecyclerView(Context context, AnimationStyle animStyle) {
		super(context, animStyle);
	}

}
