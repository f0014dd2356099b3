/*
 * Builds a custom dialog that shows a text list, a single-choice list or a bottom grid menu,
 * optionally placed next to an anchor view with a triangle pointer. Constructors record the title,
 * items and anchor and pick the style, and the fluent setters adjust behaviour. show() builds the
 * content view, positions the window and then calls the framework show, whose onCreate installs
 * layoutDlg as content. Item clicks go through onItemClick to one outer listener, which gets
 * either the position or a mapped id, and they dismiss the dialog unless that is turned off.
 */
package com.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.widget.extend.ListBaseAdapter;
import com.widget.extend.MaxHeightLinearLayout;
import com.widget.support.TriangleView;

import java.util.Arrays;

public class AlertDlg extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int STYLE_OK_CANCEL = 0;
    public static final int STYLE_LIST_ITEM = 2;
    public static final int STYLE_GRID_ITEM = 3;
    /**
     * Pointer size in pixels; getPositionX uses half the width to centre the pointer on its target
     * point.
     */
    static final int TRIANGLE_W = ViewHelper.dip2px(16);
    static final int TRIANGLE_H = ViewHelper.dip2px(8);
    public static final int COLOR_LIST_TXT = Color.BLACK;
    public static final int COLOR_TRIANGLE = Color.WHITE;
    public static final int COLOR_LIST_TXT_SELECT = ViewHelper.getColor(R.color.colorAccent);
    View layoutDlg;
    int[] mIcons; //grid icon 仅在grid style使用
    String mTitle;
    String[] mItems;
    View mFocusView;
    /**
     * Defaults to STYLE_OK_CANCEL (0); the private constructor switches to list style when items
     * are given, and setGridMenu switches to grid style.
     */
    int mStyle;
    boolean ableDismissItemclick = true;
    /**
     * -1 selects the plain MyAdapter list; any other value selects ListChoiceAdapter and marks
     * that row as checked.
     */
    int mListChoicePos = -1;
    /**
     * True only for list dialogs whose anchor is narrower than half of ViewHelper.Width; it
     * enables the narrow bubble layout with the triangle.
     */
    boolean mExistAnchor;

    DialogInterface.OnClickListener mOutClickListener;
    int[] mItemIDs;//item对应id
    boolean mBeCancelListen; //是否被取消监听
    /**
     * When true, initView enables cancel on outside touch at show time; setCancelByOther(false)
     * turns off both normal cancel and outside-touch cancel.
     */
    boolean mCancelByOther = true;
    String mBarTitle;

    public AlertDlg(Context context) {
        super(context, R.style.dialog_dim);
    }

    private AlertDlg(Context context, String title, String[] items, View focusView, boolean dim) {
        super(context, dim ? R.style.dialog_dim : R.style.dialog);
        mTitle = title;
        mItems = items;
        mFocusView = focusView;
        if (items != null) mStyle = STYLE_LIST_ITEM;
        // The anchor's width is read here, so the anchor should already be laid out; a width of 0
        // still counts as narrow.
        if (mStyle == STYLE_LIST_ITEM && focusView != null && focusView.getWidth() < ViewHelper.Width / 2)
            mExistAnchor = true;
        if (mStyle == STYLE_OK_CANCEL) initOkCancelView();
    }

    public AlertDlg(Context context, String title) {
        this(context, title, null, null, false);
    }

    public AlertDlg(Context context, String title, boolean dim) {
        this(context, title, null, null, dim);
    }

    public AlertDlg(Context context, String title, View focusView) {
        this(context, title, null, focusView, false);
    }

    public AlertDlg(Context context, String[] choiceItems, View focusView) {
        this(context, null, choiceItems, focusView, false);
    }

    public AlertDlg(Context context, String[] choiceItems, View focusView, boolean dim) {
        this(context, null, choiceItems, focusView, dim);
    }

    public AlertDlg(Context context, String[] choiceItems, int[] itemIDs, View focusView, boolean dim) {
        this(context, null, choiceItems, focusView, dim);
        mItemIDs = itemIDs;
    }

    public AlertDlg(Context context, String title, View focusView, boolean dim) {
        this(context, title, null, focusView, dim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutDlg);
    }

    @Override
    public void show() {
        // The content view is rebuilt on every show, before positioning, because getPositionX
        // looks up the triangle inside layoutDlg.
        initView();
        if (mFocusView != null)
            initPosition(mFocusView, mExistAnchor);
        super.show();

        // Applied after super.show so the grid spans the full width; copyFrom keeps the window's
        // other current attributes, such as gravity.
        if (mStyle == STYLE_GRID_ITEM) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Must be called before show so that initView builds the grid; icons and items are paired by
     * index.
     */
    public AlertDlg setGridMenu(String[] items, int[] icons, String title) {
        mTitle = title;
        mItems = items;
        mIcons = icons;
        mStyle = STYLE_GRID_ITEM;
        Window dlgWindow = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dlgWindow.setAttributes(lp);
        return this;
    }

    public AlertDlg setSelect(int p) {
        mListChoicePos = p;
        return this;
    }

    /**
     * Passing true does not re-enable cancel once it is disabled; it only lets initView turn on
     * outside-touch cancel.
     */
    public AlertDlg setCancelByOther(boolean able) {
        mCancelByOther = able;
        if (!able) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        return this;
    }

    public AlertDlg setAbleDismissItemclick(boolean able) {
        this.ableDismissItemclick = able;
        return this;
    }

    public AlertDlg setClickListener(DialogInterface.OnClickListener listener) {
        mOutClickListener = listener;
        return this;
    }

    public AlertDlg setOnCloseListener(DialogInterface.OnDismissListener onCloseListener) {
        setOnDismissListener(onCloseListener);
        return this;
    }

    private void initView() {
        if (mCancelByOther) setCanceledOnTouchOutside(true);
        switch (mStyle) {
            case STYLE_LIST_ITEM:
                initListView();
                break;
            case STYLE_OK_CANCEL:
                break;
            case STYLE_GRID_ITEM:
                initGridView();
                break;
        }
    }

    int listViewWidth;

    /**
     * Anchored lists get a width of ViewHelper.Width / 3 with a floor of 200 px, e.g. 540 px for a
     * width of 1620 but 200 px for 480 (160 is raised); unanchored lists take 80% of the width.
     */
    private void initListView() {
        LinearLayout layoutDlgWrapper = new MaxHeightLinearLayout(getContext());
        ListView theList = new ListView(getContext());
        theList.setOnItemClickListener(this);
        theList.setBackgroundResource(R.drawable.alert_bg_unit);
        if (mExistAnchor) {
            layoutDlgWrapper.setOrientation(LinearLayout.VERTICAL);
            listViewWidth = ViewHelper.Width / 3;
            if (listViewWidth < 200) listViewWidth = 200;
            theList.setLayoutParams(new LinearLayout.LayoutParams(listViewWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            theList.setSelector(R.drawable.alert_list_item_selector);
            theList.setDivider(ViewHelper.getDrawable(R.drawable.divider_pop_list));
            layoutDlgWrapper.addView(theList);
            int loc[] = new int[2];
            mFocusView.getLocationInWindow(loc);
            // An anchor in the upper half, with a 50 px margin, puts the list below it and the
            // triangle first, pointing north; otherwise the triangle goes under the list, pointing
            // south. initPosition uses the same test, so the two agree.
            boolean inNorth = loc[1] < ViewHelper.Height / 2 + 50;
            //triangle
            TriangleView triangle = new TriangleView(getContext(), inNorth ? TriangleView.Direction.NORTH : TriangleView.Direction.SOUTH, COLOR_TRIANGLE);
            triangle.setId(R.id.triangle_indi);
            triangle.setLayoutParams(new LinearLayout.LayoutParams(TRIANGLE_W, TRIANGLE_H));
            layoutDlgWrapper.addView(triangle, inNorth ? 0 : 1);
        } else {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(8 * ViewHelper.Width / 10, LinearLayout.LayoutParams.WRAP_CONTENT);
            theList.setLayoutParams(param);
            theList.setDivider(ViewHelper.getDrawable(R.drawable.divider_pop_list));
            theList.setSelector(R.drawable.alert_list_item_selector);
            layoutDlgWrapper.addView(theList);
        }
        layoutDlg = layoutDlgWrapper;
        // Arrays.asList needs mItems to be non-null, which list style guarantees because it is
        // only chosen when items are given.
        if (mListChoicePos == -1) {
            MyAdapter adapter = new MyAdapter();
            theList.setAdapter(adapter);
            adapter.setListItems(Arrays.asList(mItems));
        } else {
            ListChoiceAdapter adapter = new ListChoiceAdapter();
            theList.setAdapter(adapter);
            adapter.setListItems(Arrays.asList(mItems));
        }
    }

    private void initOkCancelView() {
    }

    private void initGridView() {
        // Child 0 of the inflated layout is treated as the title and child 1 as its divider; both
        // become visible only when a title is set.
        LinearLayout layoutDlgWrapper = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pop_grid_menu, null);
        if (mTitle != null) {
            View v = layoutDlgWrapper.getChildAt(0);
            if (v instanceof TextView) {
                v.setVisibility(View.VISIBLE);
                ((TextView) v).setText(mTitle);
                layoutDlgWrapper.getChildAt(1).setVisibility(View.VISIBLE);///只是将标题与网格的分割线显示出来
            }
        }
        GridView theGrid = (GridView) layoutDlgWrapper.findViewById(R.id.grid);
        theGrid.setSelector(R.color.transparent);
        theGrid.setOnItemClickListener(this);
        layoutDlgWrapper.findViewById(R.id.cancel).setOnClickListener(this);
        layoutDlg = layoutDlgWrapper;
        GridAdapter adapter = new GridAdapter();
        theGrid.setAdapter(adapter);
        adapter.setListItems(Arrays.asList(mItems));
    }

    private void initPosition(View focusView, boolean existBubble) {
        int loc[] = new int[2];
        focusView.getLocationInWindow(loc);

        Window dlgWindow = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();


        // For an upper-half anchor, lp.y counts from the top; e.g. Height 1920, anchor top 300,
        // anchor height 100 and a status bar of 60 give lp.y = 340 with top gravity.
        if (loc[1] < ViewHelper.Height / 2 + 50) {//NORTH
            lp.y = loc[1] + focusView.getHeight() - ViewHelper.StatusBarHeight;
            if (existBubble) {
                lp.x = getPositionX(focusView, loc[0]);
                lp.gravity = Gravity.LEFT | Gravity.TOP;
            } else {
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            // The list may use at most 4/5 of the space below its top, e.g. (1920 - 340) * 4 / 5 =
            // 1264 px.
            if (layoutDlg instanceof MaxHeightLinearLayout) {
                ((MaxHeightLinearLayout) layoutDlg).setMaxHeight((ViewHelper.Height - lp.y) * 4 / 5);
            }
        } else {///SOUTH
            // Otherwise lp.y counts from the bottom: the distance from the bottom edge to the
            // anchor's top, minus the soft-key bar height.
            lp.y = ViewHelper.Height - loc[1] - ViewHelper.SYS_SOFT_KEY_BACK_BAR_HEIGHT;
            if (existBubble) {
                lp.x = getPositionX(focusView, loc[0]);
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else {
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            // A negative offset, which happens when the anchor's top lies within the soft-key bar
            // height of the bottom, falls back to a centred dialog.
            if (lp.y < 0) {
                lp.y = 0;
                lp.gravity = Gravity.CENTER;
            }
        }
        dlgWindow.setAttributes(lp);
    }

    /**
     * 计算弹框左侧x坐标，并调整三角指示的左边距
     */
    private int getPositionX(View focusView, int x) {
        // Centres the list on the anchor, with left = x + (anchor width - list width) / 2. E.g. x
        // 100, anchor 200 and list 360 give left 20, and the pointer margin is 100 + 100 - 20 -
        // TRIANGLE_W / 2. If the list would overflow the right edge, it is pinned 3 dp from that
        // edge and the pointer moves to one third of the anchor.
        int tmp, disRightX = tmp = (focusView.getWidth() - listViewWidth) / 2 + x;
        int scale = 2;
        if (tmp + listViewWidth > ViewHelper.Width) {
            disRightX = ViewHelper.Width - ViewHelper.dip2px(3) - listViewWidth;
            scale = 3;
        }
        View indiView = layoutDlg.findViewById(R.id.triangle_indi);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indiView.getLayoutParams();
        // The margin is relative to the list's left edge, so disRightX is subtracted from the
        // anchor's middle or third point.
        params.leftMargin = x + focusView.getWidth() / scale - disRightX - TRIANGLE_W / 2;
        indiView.setLayoutParams(params);
        // A left edge of 0 or less falls back to the anchor's own x.
        return disRightX > 0 ? disRightX : x;
    }

    @Override
    public void onClick(View v) {
        // Only the grid's cancel button is wired to this listener, so it simply closes the dialog.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The mapped id is used only when mItemIDs covers this position; otherwise the raw
        // position is reported.
        if (mOutClickListener != null)
            if (mItemIDs != null && mItemIDs.length > position)
                mOutClickListener.onClick(AlertDlg.this, mItemIDs[position]);
            else
                mOutClickListener.onClick(AlertDlg.this, position);
        if (ableDismissItemclick) dismiss();
    }

    public class MyAdapter extends ListBaseAdapter<String> {
        TextView txt;
        /**
         * Rows get 14 dp of vertical padding when there are several items and 10 dp for a single
         * item, reduced by 2 px in the anchored layout.
         */
        int padding = ViewHelper.dip2px(mItems.length > 1 ? 14 : 10);
        int txtColor = COLOR_LIST_TXT;
        float textSize;

        {
            textSize = getContext().getResources().getDimension(R.dimen.T30);
            if (mExistAnchor) padding -= 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                txt = new TextView(getContext());
                txt.setPadding(0, padding, 0, padding);
                txt.setTextColor(txtColor);
                txt.setGravity(Gravity.CENTER_HORIZONTAL);
                // Anchored rows use the T30 dimension in pixels; other rows use 18 sp.
                if (mExistAnchor)
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                else
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, mExistAnchor ? 15 : 18);
                txt.setSingleLine();
                txt.setEllipsize(TextUtils.TruncateAt.END);
                convertView = txt;
            } else {
                txt = (TextView) convertView;
            }

            String item = getItem(position);
            txt.setText(item);
            return convertView;
        }
    }

    public class ListChoiceAdapter extends ListBaseAdapter<String> {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int colorSel = COLOR_LIST_TXT_SELECT, color = COLOR_LIST_TXT;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.alert_dlg_choice_list_item, null);
            TextView des = (TextView) convertView.findViewById(R.id.des);
            // Only the row at mListChoicePos shows the check mark and accent colour; recycled rows
            // are reset both ways.
            if (position == mListChoicePos) {
                convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                des.setTextColor(colorSel);
            } else {
                convertView.findViewById(R.id.check).setVisibility(View.GONE);
                des.setTextColor(color);
            }
            des.setText(getItem(position));
            return convertView;
        }
    }

    private class GridAdapter extends ListBaseAdapter<String> {
        ColorStateList colorStateList = LibApp.APP_CONTEXT.getResources().getColorStateList(R.color.state_press_txt_white);
        float size = getContext().getResources().getDimension(R.dimen.T24);

        @Override
        public int getCount() {
            // The cell count follows mIcons, not mItems, so items beyond the icon count are not
            // shown and a null icon array gives an empty grid.
            return mIcons != null ? mIcons.length : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView txt;
            if (convertView == null) {
                txt = new TextView(getContext());
                txt.setCompoundDrawablePadding(ViewHelper.PX_DIP10);
                txt.setTextColor(colorStateList);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                txt.setPadding(0, ViewHelper.PX_DIP10 * 2 / 3, 0, 0);
                txt.setGravity(Gravity.CENTER);
                convertView = txt;
            } else {
                txt = (TextView) convertView;
            }
            // The icon is drawn above the text at its intrinsic size.
            txt.setCompoundDrawablesWithIntrinsicBounds(0, mIcons[position], 0, 0);
            txt.setText(mItems[position]);
            return convertView;
        }
    }
}
