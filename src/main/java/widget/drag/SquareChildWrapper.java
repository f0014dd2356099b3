/*
 * Wraps a single content view so the grid container can drag and animate it. A long press on
 * Draggable content asks the parent to start a drag, and a touch down makes this wrapper the
 * parent's focus view. After the first layout, each layout that moves the wrapper animates it from
 * its old bounds to its new ones.
 */
package widget.drag;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * 支持动画的子控件包装器
 */
public class SquareChildWrapper extends ViewGroup implements View.OnLongClickListener {

	/**
	 * mOldBound stays null until the first layout, which tells onLayout there is no earlier
	 * position to animate from.
	 */
	private Rect mOldBound, mNewBound = new Rect();

	public SquareChildWrapper(Context context) {
		super(context);
		setOnLongClickListener(this);
	}

	public View getContentView() {
		return getChildAt(0);
	}

	public void setContentView(View squareChild) {
		if (getChildCount() != 0) {
			removeAllViews();
		}
		if (squareChild != null) {
			addView(squareChild);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		if (getContentView() instanceof Draggable) {
			// The cast requires the wrapper to be a direct child of an AbstractSquareInteral.
			AbstractSquareInteral parent = (AbstractSquareInteral) getParent();
			parent.startDrag(this);
			result = true;
		}
		return result;
	}

	/**
	 * 开始拖动显示目标替换占位
	 */
	public void onDragStart() {
		// INVISIBLE rather than GONE, so the slot keeps its size and onLayout does not animate the
		// hidden wrapper.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * 被替换成功之后显示目标本身
	 */
	public void onDragStop() {
		setVisibility(View.VISIBLE);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AbstractSquareInteral parent = (AbstractSquareInteral) getParent();
			parent.setFocusView(this);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View childView = getChildAt(0);
		if (childView != null) {
			childView.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(childView.getMeasuredWidth(), childView.getMeasuredHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			mNewBound.set(l, t, r, b);
			if (mOldBound == null) {
				mOldBound = new Rect();
			} else {
				// A hidden, dragged wrapper jumps to its new slot without animating.
				if (getVisibility() == View.VISIBLE) {
					playAnimation();
				}
			}
			mOldBound.set(mNewBound);
		}

		View childView = getChildAt(0);
		if (childView != null) {
			childView.layout(0, 0, r - l, b - t);
		}
	}

	private void playAnimation() {
		Animation oldAnim = getAnimation();
		// The new animation starts from the transform the running one shows at this draw time, so
		// a cell moved again mid-animation continues from where it appears instead of jumping.
		Animation newAnim = AnimationUtil.createFullAnimation(oldAnim, mOldBound, mNewBound, getDrawingTime());
		if (oldAnim != null && oldAnim.hasStarted()) {
			clearAnimation();
		}
		newAnim.setDuration(500);
		newAnim.setFillBefore(true);
		startAnimation(newAnim);
	}

}
