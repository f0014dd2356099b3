/*
 * Shows a Toast as a callout beside a focus view, computing top-left offsets from the view's
 * window location. show(body, focusView) wraps a custom body with a drawn arrow and chooses above
 * or below, left or right, from the screen halves. show() inflates a text layout and takes its
 * background and placement from the style constant. Both share the single Toast made in the
 * constructor, which cancel dismisses.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

import com.widget.support.TriangleView;

/**
 * <pre>
 * 显示箭头提示框, 提示框会箭头指向 依附的控件
 * 提示框中
 *      可自定义内容布局  show(View, View)
 *      可控制显示的位置
 * </pre>
 */
public class TipsToast {

    /**
     * show() reads these styles; any other value leaves both offsets at 0 and sets no background.
     */
    public static final int STYLE_RIGHT_DOWN = 0;
    public static final int STYLE_LEFT_UP = 1;
    public static final int STYLE_LEFT_DOWN = 2;

    /**
     * A value above 3 makes show() show the Toast again after 2 seconds; the default 3 does not.
     */
    int duration;
    int style;
    String txt;
    View focusView;
    Context context;

    private Toast localToast;

    /**
     * Arrow size in pixels, 16 by 8 dip, computed once when the class loads.
     */
    final static int TRIANGLE_W;
    final static int TRIANGLE_H;

    static {
        TRIANGLE_W = AppHelper.dip2px(16);
        TRIANGLE_H = AppHelper.dip2px(8);
    }

    public TipsToast(Context _context, View v, int _style, String _txt) {
        this(_context, v, _style, _txt, 3);
    }

    public TipsToast(Context _context,View v, int _style, String _txt, int _duration) {
        context = _context;
        focusView = v;
        style = _style;
        txt = _txt;
        duration = _duration;
        localToast = new Toast(context);
    }

    /**
     * Leaves focusView, style and text unset. show(View, View) takes its focus view as an
     * argument, while show() reads these fields.
     */
    public TipsToast(Context _context) {
        context = _context;
        localToast = new Toast(context);
    }

    /**
     * 内容为自定义布局，箭头位置根据依附控件在屏幕中的位置判断，显示在其上方或下方、左侧或右侧
     * 可单独使用
     *
     * @param body      内容布局
     * @param focusView 依附的控件
     */
    public void show(View body, View focusView) {

        LinearLayout wnd = new LinearLayout(context);
        wnd.setOrientation(LinearLayout.VERTICAL);
        wnd.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int xoffset = 0, yoffset = 0;

        int triangelMargin = MyEnvironment.PxDip10;

        int[] focusViewPoint = new int[2];
        focusView.getLocationInWindow(focusViewPoint);
        // The 50 px bias widens the upper and left choices: a view slightly below mid-screen still
        // gets the tip below it, with the arrow pointing up.
        boolean isBelowFocusView = focusViewPoint[1] < MyEnvironment.ScreenH / 2 + 50;
        boolean isRightFocusView = focusViewPoint[0] < MyEnvironment.ScreenW / 2 + 50;

        //init 方向,位置, 大小
        body.measure(0, 0);
        int wndWidth = body.getMeasuredWidth();
        int wndHeight = body.getMeasuredHeight();
        TriangleView triangleView = new TriangleView(context, isBelowFocusView ? TriangleView.Direction.NORTH : TriangleView.Direction.SOUTH, MyEnvironment.getColor(R.color.T_B5));
        triangleView.setId(R.id.triangle_indi);
        LinearLayout.LayoutParams triangleLp = new LinearLayout.LayoutParams(TRIANGLE_W, TRIANGLE_H);
        // The arrow sits one margin from the left edge when the tip opens rightward, and the same
        // distance from the right edge otherwise.
        triangleLp.leftMargin = isRightFocusView ? triangelMargin : wndWidth - (TRIANGLE_W + triangelMargin);
        triangleView.setLayoutParams(triangleLp);
        //以下重新设置内容界面与箭头
        wnd.addView(triangleView, isBelowFocusView ? 0 : 1);

        // Lines the focus view's centre up with the arrow's left edge, or with its centre in the
        // other case. A view at x 100, width 40, with a 30 px margin gives 90 in the first case.
        if (isRightFocusView) {
            xoffset = focusViewPoint[0] + focusView.getWidth() / 2 - triangelMargin;
        } else {
            xoffset = focusViewPoint[0] + focusView.getWidth() / 2 - (wndWidth - triangelMargin - TRIANGLE_W / 2);
        }

        //按下控件的bottom,右端
        yoffset = (isBelowFocusView ? focusViewPoint[1] + focusView.getHeight() : focusViewPoint[1] - wndHeight - TRIANGLE_W / 2) - MyEnvironment.StatusBarHeight;

        // The y offset sits at the focus view's bottom, or above its top by the body height plus
        // half the arrow width, minus the status bar height in both cases.
        localToast.setView(wnd);
        localToast.setDuration(Toast.LENGTH_SHORT);
        localToast.setGravity(Gravity.LEFT | Gravity.TOP, xoffset, yoffset);
        localToast.show();
    }

    /**
     * 根据focusView的style, 等比例自动调整位置，箭头，
     * 不支持triangle的大小自定义调节
     * 不支持自定义布局
     */
    public void show() {

        View linearLayout = LayoutInflater.from(context).inflate(R.layout.toast_tips, null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.title);
        textView.setText(txt);

        int xoffset = 0, yoffset = 0;//左上角为坐标原点
        int[] focusViewPoint = new int[2];
        focusView.getLocationInWindow(focusViewPoint);
        linearLayout.measure(0, 0);
        int wndWidth = linearLayout.getMeasuredWidth() + 10;
        int wndHeight = linearLayout.getMeasuredHeight();

        // RIGHT_DOWN ends the tip at the view's centre and places it above the view. LEFT_UP
        // starts at the centre, 5 px into the view's bottom. LEFT_DOWN starts at the centre, above
        // the view.
        switch (style) {
            case STYLE_RIGHT_DOWN:
                linearLayout.setBackgroundResource(R.drawable.pop_right_down);
                xoffset = focusViewPoint[0] + focusView.getWidth() / 2 - wndWidth;
                yoffset = focusViewPoint[1] - MyEnvironment.StatusBarHeight - wndHeight;
                break;
            case STYLE_LEFT_UP:
                linearLayout.setBackgroundResource(R.drawable.pop_left_up);
                xoffset = focusViewPoint[0] + focusView.getWidth() / 2;
                yoffset = focusViewPoint[1] - MyEnvironment.StatusBarHeight + focusView.getHeight() - 5;
                break;
            case STYLE_LEFT_DOWN:
                linearLayout.setBackgroundResource(R.drawable.pop_left_down);
                xoffset = focusViewPoint[0] + focusView.getWidth() / 2;
                yoffset = focusViewPoint[1] - MyEnvironment.StatusBarHeight - wndHeight;
                break;
        }
        localToast.setView(linearLayout);
        localToast.setDuration(Toast.LENGTH_LONG);
        localToast.setGravity(Gravity.LEFT | Gravity.TOP, xoffset, yoffset);
        localToast.show();
        // The handler binds to the calling thread's Looper, so show() must run on a thread that
        // has one.
        if (duration > 3)
            new GonHandler().sendEmptyMessageDelayed(100, 2000);
    }


    // 用这种方法使Toast消息显示更长
    private class GonHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            localToast.show();
        }
    }

    public void cancel() {
        if (localToast != null)
            localToast.cancel();
    }
}
