/*
 * Adds a sliding underline to TabGroupPanel by installing a CursorDrawable as the layout's
 * background. The drawable splits its width evenly by the tab count and paints a bar at a
 * fractional position. setTabIndex animates that position from the old index to the new one over
 * 300 ms. initView must run before setTabIndex for the animation to happen. Any
 * setInitialSelectIndex call must come before initView, so the cursor starts on the right tab.
 */
package widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.widget.R;

/**
 * 带游标的标签组：选中标签下方画一条游标，切换时游标滑动过去
 */
public class TabGroupCursor extends TabGroupPanel {
	CursorDrawable mCursor;

	public TabGroupCursor(LinearLayout layout, String[] items, View.OnClickListener listener) {
		super(layout, items, listener, null);
	}

	@Override
	public TabGroupCursor initView() {
		super.initView();
		mCursor = new CursorDrawable(mItems.length, mLayout.getResources().getColor(R.color.C3),
				Math.max(2, mLayout.getResources().getDisplayMetrics().density * 2));
		mCursor.pos = mIndex;
		mLayout.setBackgroundDrawable(mCursor);
		return this;
	}

	@Override
	public void setTabIndex(int index) {
		int old = mIndex;
		super.setTabIndex(index);
		// No animation when the panel ignored the request (same index or the no-select index) or
		// when initView has not run.
		if (mCursor != null && old != mIndex) {
			ValueAnimator anim = ValueAnimator.ofFloat(old, mIndex).setDuration(300);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator a) {
					mCursor.pos = (Float) a.getAnimatedValue();
					mCursor.invalidateSelf();
				}
			});
			anim.start();
		}
	}

	static class CursorDrawable extends Drawable {
		Paint paint = new Paint();
		int count;
		float height, pos;

		CursorDrawable(int count, int color, float height) {
			this.count = count;
			this.height = height;
			paint.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			// Example: width 300 with 3 tabs gives w = 100, so pos 1.5 mid-animation draws a bar
			// from x 150 to 250.
			float w = (float) b.width() / count;
			canvas.drawRect(b.left + pos * w, b.bottom - height, b.left + (pos + 1) * w, b.bottom, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
