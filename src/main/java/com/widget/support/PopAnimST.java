/*
 * Flies an image in a popup window from the centre of one view to the centre of another, then
 * closes it. show() builds the popup, splits the centre-to-centre distance into ANIM_STEP equal
 * moves and places the popup over the start view. It then posts to an AnimHandler, whose messages
 * call run() every 20 ms to move the popup one step until run() dismisses it.
 */
package com.widget.support;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.widget.ViewHelper;

/**
 * 弹出框飞行动画(从start飞到end),默认start显示添加物品后，飞行到end后消失
 */
public class PopAnimST {

    final int MSG_WHAT = 100;

    static final int ANIM_STEP = 10;// 动画跨度

    static final float IMG_INIT_SCALE = 2;// 弹出图片的默认缩放比

    private View mParentView;

    private PopupWindow mWndPop;

    private ImageView mImgBody;

    private View mViewStart;

    private View mViewEnd;

    private int mImgRes;

    /**动画中图片中心点坐标**/
    private int mAnimPivotX, mAnimPivotY;

    /**动画中图片大小**/
    private int mAnimImgW, mAnimImgH;

    /**每步X轴偏移量**/
    private int mOffsetX;

    /**每步Y轴偏移量**/
    private int mOffsetY;

    /**
     * Steps taken since the last show(); run() dismisses the popup once this passes ANIM_STEP + 2.
     */
    private int mAnimIndex;

    /**图片大小**/
    private int mDrawableW, mDrawableH;

    /**窗体大小**/
    private int mWndWidth, mWndHeight;

    /**缩小比例**/
    private float mOffsetScale;

    /**
     * @param parentView 父级window
     * @param start 动画起始点
     * @param end 动画结束点
     * @param imgRes 图片
     */
    public PopAnimST(View parentView, View start, View end, int imgRes) {
        mParentView = parentView;
        mViewStart = start;
        mViewEnd = end;
        mImgRes = imgRes;
    }

    @SuppressWarnings("deprecation")
    public void show() {

        // The window, sizes and step offsets are computed only on the first show; later calls
        // reuse them and only reset the step counter and the start point.
        if (mWndPop == null) {
            ImageView img = new ImageView(mParentView.getContext());
            // 处理高倍增长时候的图片显示
            Matrix matrix = new Matrix();
            // With ScaleType.MATRIX this matrix alone decides how the drawable is drawn, here at
            // twice its size to fill the doubled window.
            matrix.postScale(IMG_INIT_SCALE, IMG_INIT_SCALE);
            img.setImageMatrix(matrix);

            mImgBody = img;

            Drawable drawable = ViewHelper.getDrawable(mImgRes);

            img.setImageResource(mImgRes);
            img.setScaleType(ImageView.ScaleType.MATRIX);

            mWndPop = new PopupWindow(img);

            mDrawableH = drawable.getIntrinsicHeight();
            mDrawableW = drawable.getIntrinsicWidth();

            // 缩放2倍
            mWndWidth = mDrawableW * 2;
            mWndHeight = mDrawableH * 2;

            mWndPop.setWidth(mWndWidth);
            mWndPop.setHeight(mWndHeight);

            int[] pos1 = new int[2];
            int[] pos2 = new int[2];

            mViewStart.getLocationInWindow(pos1);
            mViewEnd.getLocationInWindow(pos2);

            // Integer division, e.g. centres at x 100 and x 605 give 505 / 10 = 50 px per step.
            mOffsetX = ((pos2[0] + mViewEnd.getWidth() / 2) - (pos1[0] + mViewStart.getWidth() / 2)) / ANIM_STEP;
            mOffsetY = ((pos2[1] + mViewEnd.getHeight() / 2) - (pos1[1] + mViewStart.getHeight() / 2)) / ANIM_STEP;

            mAnimImgW = mWndWidth;
            mAnimImgH = mWndHeight;
            mOffsetScale = 0.2F;
        }

        mAnimIndex = 0;
        int[] startPos = new int[2];
        mViewStart.getLocationInWindow(startPos);
        mAnimPivotX = startPos[0] + mViewStart.getWidth() / 2;
        mAnimPivotY = startPos[1] + mViewStart.getHeight() / 2;
        // The popup's top-left is the pivot minus half its size, so it starts centred on the start
        // view.
        mWndPop.showAtLocation(mParentView, Gravity.NO_GRAVITY, mAnimPivotX - mAnimImgW / 2, mAnimPivotY - mAnimImgH / 2);

        AnimHandler handler = new AnimHandler();
        // The Handler binds to the calling thread's Looper, so show() must run on a thread that
        // has one; the first step comes after 200 ms.
        handler.sendEmptyMessageDelayed(MSG_WHAT, 200);
    }

    /**
     * 动画每帧移动弹出框位置，结束时关闭弹出框
     */

    public void run() {
        mAnimPivotX += mOffsetX;
        mAnimPivotY += mOffsetY;

        int x = mAnimPivotX - mAnimImgW / 2;
        int y = mAnimPivotY - mAnimImgH / 2;

        // 当超出窗体外部时直接结束动画
        if (x < 0 || (x + mWndWidth) > ViewHelper.Width) {
            // Forcing the index to ANIM_STEP + 3 makes the check below pass, so the popup closes
            // in this same call.
            mAnimIndex = ANIM_STEP + 3;
        }

        if (mWndPop.isShowing()) mWndPop.update(x, y, mWndWidth, mWndHeight);

        // Counting from 0, the popup closes on the 13th call, after 13 moves: three steps past the
        // end view's centre.
        if (++mAnimIndex > ANIM_STEP + 2) mWndPop.dismiss();

    }

    private class AnimHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            run();
            // Reposting only while the popup shows ends the loop once run() has dismissed it.
            if (mWndPop.isShowing()) sendEmptyMessageDelayed(MSG_WHAT, 20);
        }
    }
}
