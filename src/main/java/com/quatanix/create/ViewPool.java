/*
 * Builds the selectable image item used in selection rows: a TextImageView with a thin border,
 * sized and spaced by the caller.
 */
package com.quatanix.create;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.ViewHelper;
import com.widget.extend.TextImageView;

/**
 * 用于存放临时view对象。
 * 比如用在组名含有选中效果。
 */
public class ViewPool {
    /**
     * Insets the image by 0.7 dp, so the border selector's drawable stays visible around it.
     */
    static final int BORDER_PADDING = ViewHelper.dip2px(0.7f);

    /**
     * 创建一个带选中边框的图片项
     */
    public static TextImageView getSelectItem(int resId, int width, int height, int marginR) {
        // It is built from the application context, so the item holds no reference to any
        // activity.
        TextImageView tView = new TextImageView(LibApp.APP_CONTEXT);
        tView.setPadding(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING);
        tView.setBackgroundResource(R.drawable.bg_border_selector);
        tView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Together with FIT_XY, this stretches the image to fill the area inside the border
        // padding.
        tView.setCropToPadding(true);
        tView.setImageResource(resId);
        tView.setTxtColorList(R.color.state_txt_create);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, height);
        lps.rightMargin=marginR;
        tView.setLayoutParams(lps);
        return tView;
    }
}
