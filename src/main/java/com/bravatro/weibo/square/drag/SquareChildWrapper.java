/*
 * Wraps one content view so it can be long-pressed into a drag and animated when its layout
 * position changes. A long press on Draggable content asks the parent, cast to SquareInternal, to
 * start dragging this wrapper. The wrapper hides itself in onDragStart and shows again in
 * onDragStop. It measures to its child's size, and any layout that moves it while visible plays a
 * 500 ms animation from its old bounds to its new ones.
 */
package com.bravatro.weibo.square.drag;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import widget.drag.AnimationUtil;
import widget.drag.Draggable;

public class SquareChildWrapper extends ViewGroup implements View.OnLongClickListener{
    
    // Rect 对象
    private Rect mOldBound;
    
    private Rect mNewBound = new Rect();
    
    // 构造方法
    public SquareChildWrapper(Context context) {
        super(context);
        setOnLongClickListener(this);
    }
    
    // 取得内容视图
    public View getContentView() {
        return getChildAt(0);
    }
    
    // 设置内容视图
    public void setContentView(View view) {
        // Keeps at most one child, so the content view is always index 0.
        if (getChildCount() != 0) {
            removeAllViews();
        }
        if (view != null) {
            addView(view);
        }
    }
    
    // 重写 onLongClick() 方法
    @Override
    public boolean onLongClick(View v) {
        if (getContentView() instanceof Draggable) {
            ((SquareInternal) getParent()).startDrag(this);
            return true;
        }
        return false;
    }
    
    // 拖拽开始时调用
    public void onDragStart() {
        setVisibility(View.INVISIBLE);
    }
    
    // 拖拽结束时调用
    public void onDragStop() {
        setVisibility(View.VISIBLE);
    }
    
    // 重写 onMeasure() 方法
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if (child != null) {
            // 测量子视图
            child.measure(widthMeasureSpec, heightMeasureSpec);
            // 重设自身大小为子视图的大小
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    // 重写 onLayout() 方法
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            mNewBound.set(l, t, r, b);
            
            // A visible cell laid out again from (0,0,100,100) to (100,0,200,100) animates across
            // that 100-pixel shift, while a hidden, dragged cell just jumps.
            if (mOldBound == null) {
                mOldBound = new Rect();
            } else if (getVisibility() == VISIBLE) {
            	//动画效果
                playAnimation();
            }
            mOldBound.set(mNewBound);
        }
        View child = getChildAt(0);
        if (child != null) {
            // 布局子视图，以自身为参考
            child.layout(0, 0, r - l, b - t);
        }
    }
    
    // 播放动画
    private void playAnimation() {
        Animation old = getAnimation();
        Animation transAnim = 
            AnimationUtil.createFullAnimation(old,
                    mOldBound, mNewBound, getDrawingTime());
        
        // The new animation is built from the old one first, and only then is a running old
        // animation cleared, so the two do not stack.
        if (old != null && old.hasStarted()) {
            clearAnimation();
        }
        
        transAnim.setDuration(500);
        transAnim.setFillBefore(true);
        startAnimation(transAnim);
    }
}
