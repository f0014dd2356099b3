/*
 * Shows a dialog in one of three forms: an OK/Cancel box, a list of text rows, or a full-width
 * grid of icons with titles. The private constructor picks the list form when items are passed and
 * otherwise inflates the OK/Cancel layout at once, so setOk, setCancel, setDes and setCheck can
 * run right after construction. List and grid views are built only in show(), so setSelect,
 * setBarTitle and setGridMenu must come before it. show() then places the window next to an
 * optional focus view, and button and row taps go to one DialogInterface.OnClickListener before
 * the dialog dismisses.
 */
package com.bravatro.weibo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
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

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

import java.util.Arrays;

import com.widget.support.TriangleView;

public class AlertDlg2 extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int STYLE_OK_CANCEL = 0;
    public static final int STYLE_LIST_ITEM = 2;
    public static final int STYLE_GRID_ITEM = 3;


    /**
     * Sets only the dim theme; no layout is inflated and the style stays OK/Cancel.
     */
    public AlertDlg2(Context context) {
        super(context, R.style.dialog_dim);
    }

    int mStyle;//0 ok cancel;2 list with items;3 grid with image and title
    String mTitle;
    String[] mItems;
    int[] mIcons;
    String mBarTitle;
    View mFocusView;
    /**
     * True only for a list whose focus view is narrower than a third of the screen; it adds the
     * arrow, the fixed-width list and anchored x positioning.
     */
    boolean mExistAnchor;
    DialogInterface.OnClickListener mOutClickListener;
    int mListChoicePos = -1;
    int[] mItemIDs;

    /**
     * The style stays STYLE_OK_CANCEL, the int default 0, unless items are given. For the anchor
     * test on a 1080 px wide screen the limit is 360 px, so a 300 px focus view gets the arrow and
     * a 400 px one does not.
     */
    private AlertDlg2(Context context, String title, String[] items, View focusView, boolean dim) {
        super(context, dim ? R.style.dialog_dim : R.style.dialog);
        this.mTitle = title;
        this.mItems = items;
        this.mFocusView = focusView;

        if (items != null) this.mStyle = STYLE_LIST_ITEM;

        if (mStyle == STYLE_LIST_ITEM && focusView != null) {
            if (focusView.getWidth() < MyEnvironment.ScreenW / 3) {
                mExistAnchor = true;
            }
        }
        if (mStyle == STYLE_OK_CANCEL) {
            initOkCancelView();
        }
    }

    /**
     * 默认的AlertDialog
     */
    public AlertDlg2(Context context, String title) {
        this(context, title, null, null, false);
    }

    public AlertDlg2(Context context, String title, boolean dim) {
        this(context, title, null, null, dim);
    }

    public AlertDlg2(Context context, String title, View focusView) {
        this(context, title, null, focusView, false);
    }

    public AlertDlg2(Context context, String[] items, View focusView) {
        this(context, null, items, focusView, false);
    }

    public AlertDlg2(Context context, String[] items, View focusView, boolean dim) {
        this(context, null, items, focusView, dim);
    }

    /**
     * Row taps report itemIds[position] instead of the position wherever the array is long enough.
     */
    public AlertDlg2(Context context, java.lang.String[] items, int[] itemIds, View focusView, boolean dim) {
        this(context, null, items, focusView, dim);
        mItemIDs = itemIds;
    }
    public AlertDlg2(Context context, String title, View focusView, boolean dim) {
        this(context, title, null, focusView, dim);
    }

    View layoutDlg;

    /**
     * Runs on the first show(), after initView, so layoutDlg already holds the view for the
     * current style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutDlg);
    }

    /**
     * Views are built before positioning because getPositionX moves the arrow view inside
     * layoutDlg; the grid window's width is set to MATCH_PARENT again after super.show().
     */
    @Override
    public void show() {
        initView();
        if (mFocusView != null) {
            initPosition(mFocusView, mExistAnchor);
        }
        super.show();
        if (mStyle == STYLE_GRID_ITEM) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * GridAdapter counts cells by icons and reads titles at the same positions, so titles needs at
     * least as many entries as icons. The window is pinned to the bottom and asked to fill the
     * width and height.
     */
    public AlertDlg2 setGridMenu(String[] titles, int[] icons) {
        this.mItems = titles;
        this.mIcons = icons;
        mStyle = STYLE_GRID_ITEM;
        Window win = getWindow();
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(params);
        return this;
    }

    /**
     * Any value other than -1 switches the list to ListChoiceAdapter, which checks the row at that
     * position; call before show().
     */
    public AlertDlg2 setSelect(int pos) {
        mListChoicePos = pos;
        return this;
    }

    boolean mCancelByOther = true;

    /**
     * Only false has an effect; true neither restores cancelability nor undoes an earlier false.
     */
    public AlertDlg2 setCancelByOther(boolean able) {
        if (!able) {
            mCancelByOther = false;
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        return this;
    }

    public AlertDlg2 setClickListener(DialogInterface.OnClickListener listener) {
        this.mOutClickListener = listener;
        return this;
    }

    /**
     * Works only when layoutDlg is the OK/Cancel layout made by the constructor.
     */
    public AlertDlg2 setOk(String title) {
        ((TextView) layoutDlg.findViewById(R.id.ok)).setText(title);
        return this;
    }


    boolean mBeCancelListen;

    /**
     * With isCancelListen true, onClick also forwards a cancel click to the listener with the
     * cancel view's id; otherwise only OK is forwarded.
     */
    public AlertDlg2 setCancel(String title, boolean isCancelListen) {
        ((TextView) layoutDlg.findViewById(R.id.cancel)).setText(title);
        mBeCancelListen = isCancelListen;
        return this;
    }

    /**
     * Hides OK and sets the width of the cancel view's parent to twenty times
     * MyEnvironment.PxDip10 pixels.
     */
    public AlertDlg2 setCancelOnly(String title) {
        TextView cancel = (TextView) layoutDlg.findViewById(R.id.cancel);
        cancel.setText(title);
        layoutDlg.findViewById(R.id.ok).setVisibility(View.GONE);
        View parent = (View) cancel.getParent();
        parent.getLayoutParams().width = 20 * MyEnvironment.PxDip10;
        return this;
    }

    /**
     * Null or empty text changes nothing; otherwise the description and its divider are made
     * visible and the text scrolls within its view.
     */
    public AlertDlg2 setDes(String des) {
        if (des != null && des.length() != 0) {
            TextView txtDes = (TextView) layoutDlg.findViewById(R.id.des);
            txtDes.setMovementMethod(ScrollingMovementMethod.getInstance());
            txtDes.setText(des);
            txtDes.setVisibility(View.VISIBLE);
            layoutDlg.findViewById(R.id.des_line).setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AlertDlg2 setBarTitle(String txt) {
        mBarTitle = txt;
        return this;
    }

    /**
     * 添加多选
     */
    public AlertDlg2 setCheck(String title, boolean isCheck) {
        // The checked state is the row's selected flag, which onClick toggles; passing false
        // leaves an earlier selection in place.
        LinearLayout layout = (LinearLayout) layoutDlg.findViewById(R.id.check_layout);
        layout.setVisibility(View.VISIBLE);
        if (isCheck) {
            layout.setSelected(true);
        }
        TextView txtTitle = (TextView) layoutDlg.findViewById(R.id.check_title);
        txtTitle.setText(title);
        layout.setOnClickListener(this);
        return this;
    }

    /**
     * Reads the inner check view; ViewGroup.setSelected on the row passes the state down to its
     * children, so this follows the row.
     */
    public boolean getCheck() {
        return (layoutDlg.findViewById(R.id.check)).isSelected();
    }

    private void initView() {
        if (mCancelByOther) this.setCanceledOnTouchOutside(true);
        if (mStyle == STYLE_LIST_ITEM) {
            initListView();

        } else if (mStyle == STYLE_GRID_ITEM) {
            initGridView();
        }
    }

    private void initOkCancelView() {
        layoutDlg = getLayoutInflater().inflate(R.layout.alert_dlg_ok_cancel, null);

        TextView title = (TextView) layoutDlg.findViewById(R.id.title);
        title.setText(mTitle);

        View txtOk = layoutDlg.findViewById(R.id.ok);
        txtOk.setOnClickListener(this);

        View txtCancel = layoutDlg.findViewById(R.id.cancel);
        txtCancel.setOnClickListener(this);

    }

    /**
     * Wraps a new ListView in a LinearLayout and makes it layoutDlg. Without an anchor, an
     * optional black bar title sits above a list 80% of the screen wide.
     */
    private void initListView() {

        LinearLayout layout = new LinearLayout(getContext());

        ListView listView = new ListView(getContext());
        listView.setOnItemClickListener(this);

        //part initialization
        if (mExistAnchor) {
            layout.setOrientation(LinearLayout.VERTICAL);

            listView.setBackgroundResource(R.drawable.alert_bg_unit);

            // A third of the screen but at least 200 px: a 480 px screen gives 160, raised to 200;
            // 1080 gives 360. getPositionX reads this width.
            listViewWidth = MyEnvironment.ScreenW / 3;
            if (listViewWidth < 200) {
                listViewWidth = 200;
            }
            listView.setLayoutParams(new LinearLayout.LayoutParams(listViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            listView.setSelector(R.drawable.alert_list_item_selector);
            listView.setDivider(MyEnvironment.getDrawable(R.drawable.divider_pop_list));

            layout.addView(listView);

            int[] location = new int[2];
            mFocusView.getLocationInWindow(location);
            // Same half-screen-plus-50 test as initPosition, so the arrow faces the focus view:
            // NORTH at index 0 when the list opens below it, SOUTH at index 1 when above.
            boolean isBelowFocusView = location[1] < MyEnvironment.ScreenH / 2 + 50;

            final TriangleView view = new TriangleView(getContext(), isBelowFocusView ? TriangleView.Direction.NORTH : TriangleView.Direction.SOUTH, MyEnvironment.getColor(R.color.T_B5));
            view.setId(R.id.triangle_indi);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(TRIANGLE_W, TRIANGLE_H);
            view.setLayoutParams(layoutParams);
            layout.addView(view, isBelowFocusView ? 0 : 1);

        } else {
            if (mBarTitle != null) {
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView titleView = new TextView(getContext());
                int pad = MyEnvironment.PxDip10;
                titleView.setPadding(0, pad, 0, pad);
                Resources res = getContext().getResources();
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.T30));
                titleView.setTextColor(res.getColor(R.color.C3));

                titleView.setText(mBarTitle);
                titleView.setBackgroundColor(Color.BLACK);
                titleView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(layoutParams);
                layout.addView(titleView);
            }
            layout.setBackgroundColor(MyEnvironment.getColor(R.color.T_B5));
            listView.setLayoutParams(new LinearLayout.LayoutParams(MyEnvironment.ScreenW * 8 / 10, LinearLayout.LayoutParams.WRAP_CONTENT));
            listView.setDivider(MyEnvironment.getDrawable(R.drawable.divider_pop_list));
            listView.setSelector(R.drawable.alert_list_item_selector);
            layout.addView(listView);
        }

        layoutDlg = layout;
        // Plain rows by default; a position set through setSelect picks the adapter with check
        // marks.
        if (mListChoicePos == -1) {
            MyAdapter adapter = new MyAdapter();
            listView.setAdapter(adapter);
            adapter.setListItems(Arrays.asList(mItems));
        } else {
            ListChoiceAdapter adapter = new ListChoiceAdapter();
            listView.setAdapter(adapter);
            adapter.setListItems(Arrays.asList(mItems));
        }
    }

    /**
     * Grid taps go through onItemClick; the cancel view goes through onClick, which forwards it to
     * the listener only when setCancel asked for cancel clicks.
     */
    private void initGridView() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pop_grid_menu, null);
        GridView gridView = (GridView) layout.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);

        View cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        layoutDlg = layout;

        GridAdapter adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        adapter.setListItems(Arrays.asList(mItems));
    }

    /**
     * params.y counts from the top edge when the focus view's top lies above half the screen plus
     * 50 px, and from the bottom edge otherwise. With ScreenH 1920 and a 100 px tall focus view, a
     * top of 300 is above 1010, so with a 60 px status bar y = 300 + 100 − 60 = 340 from the top;
     * a top of 1500 with a 100 px menu bar gives y = 1920 − 1500 − 100 = 320 from the bottom.
     */
    private void initPosition(View focusView, boolean isPositionX) {

        int[] location = new int[2];
        focusView.getLocationInWindow(location);
        Window win = getWindow();
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams();

        {
            boolean isOffsetUp = location[1] < MyEnvironment.ScreenH / 2 + 50;
            if (isOffsetUp) {
                params.y = location[1] + focusView.getHeight() - MyEnvironment.StatusBarHeight;
                // x is computed only for anchored lists; others are centered horizontally.
                if (isPositionX) {
                    params.x = getPositionX(focusView, location[0]);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                } else {
                    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }

            } else {
                params.y = MyEnvironment.ScreenH - location[1] - MyEnvironment.MenuBarHeight;
                if (isPositionX) {
                    params.x = getPositionX(focusView, location[0]);
                    params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }
                // A focus view too close to the bottom gives a negative offset, so the dialog is
                // centered instead.
                if (params.y < 0) {
                    params.y = 0;
                    params.gravity = Gravity.CENTER;
                }
            }
        }
        win.setAttributes(params);
    }

    int listViewWidth;

    /**
     * Centers the list on the focus view, pulls it 3 dp in from the right edge when it would
     * overflow, and sets the arrow's left margin so its tip points at the focus view. With ScreenW
     * 1080, a 360 px list and a focus view at x 900 and 120 px wide, x = 900 + (120 − 360) / 2 =
     * 780; since 780 + 360 > 1080, x becomes 1080 − 3 dp − 360 and the arrow aims one third across
     * the focus view instead of its middle.
     */
    private int getPositionX(View focusView, int focusViewX) {
        int x = focusViewX + (focusView.getWidth() - listViewWidth) / 2;
        int scale = 2;

        if (listViewWidth + x > MyEnvironment.ScreenW) {
            x = MyEnvironment.ScreenW - AppHelper.dip2px(3) - listViewWidth;
            scale = 3;
        }

        // Needs the triangle added by initListView, so this runs only after initView.
        View triangleView = layoutDlg.findViewById(R.id.triangle_indi);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) triangleView.getLayoutParams();
        int leftM = focusView.getWidth() / scale + focusViewX - x - TRIANGLE_W / 2;
        layoutParams.leftMargin = leftM;
        triangleView.setLayoutParams(layoutParams);

        // A non-positive x falls back to the focus view's left edge, e.g. a focus view at 0 and
        // 100 px wide with a 360 px list gives −130, so 0 is used.
        return x > 0 ? x : focusViewX;
    }

    /**
     * The check row toggles in place and keeps the dialog open. Every other click dismisses; the
     * listener gets the view id, for OK always and for other views only after setCancel(…, true).
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.check_layout) {
            v.setSelected(!v.isSelected());
        } else {
            if (mOutClickListener != null && (v.getId() == R.id.ok || mBeCancelListen)) {
                mOutClickListener.onClick(AlertDlg2.this, v.getId());
            }
            dismiss();
        }
    }

    /**
     * With item ids {7, 9}, row 1 reports 9 and row 2, beyond the array, reports its position 2.
     * The dialog dismisses even without a listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOutClickListener != null) {
            if (mItemIDs != null && mItemIDs.length > position) {
                mOutClickListener.onClick(AlertDlg2.this, mItemIDs[position]);
            } else {
                mOutClickListener.onClick(AlertDlg2.this, position);
            }
        }
        dismiss();
    }

    /**
     * Arrow size in pixels, converted once when the class loads; getPositionX subtracts half the
     * width to center the tip.
     */
    static final int TRIANGLE_W = AppHelper.dip2px(16);
    static final int TRIANGLE_H = AppHelper.dip2px(8);

    /**
     * Single-line, end-ellipsized, centered rows. Padding is 14 dp with several items and 10 dp
     * with one, then 2 px less when anchored; anchored text uses the T30 dimension, other text 18
     * sp.
     */
    public class MyAdapter extends ListBaseAdapter<String> {
        int padding = AppHelper.dip2px(mItems.length > 1 ? 14 : 10);
        int txtColor = getContext().getResources().getColor(R.color.T_C5);
        float textSize = getContext().getResources().getDimension(R.dimen.T30);
        TextView txt;

        public MyAdapter() {
            if (mExistAnchor)
                padding -= 2;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                txt = new TextView(getContext());
                txt.setPadding(0, padding, 0, padding);
                txt.setTextColor(txtColor);
                txt.setGravity(Gravity.CENTER_HORIZONTAL);
                if (mExistAnchor) {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                } else {
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, mExistAnchor ? 15 : 18);
                }
                txt.setSingleLine();
                txt.setEllipsize(TextUtils.TruncateAt.END);
                convertView = txt;
            } else {
                txt = (TextView) convertView;
            }
            txt.setText((CharSequence) getItem(position));
            return convertView;
        }
    }

    /**
     * Each cell is a TextView with its icon drawn above the title; with no icons there are no
     * cells.
     */
    private class GridAdapter extends ListBaseAdapter<String> {
        int color = MyEnvironment.getColor(R.color.C1);
        float size = getContext().getResources().getDimension(R.dimen.T24);


        @Override
        public int getCount() {
            return mIcons != null ? mIcons.length : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView viewHolder;
            if (convertView == null) {
                viewHolder = new TextView(getContext());
                viewHolder.setCompoundDrawablePadding(MyEnvironment.PxDip10);
                viewHolder.setTextColor(color);
                viewHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                viewHolder.setPadding(0, MyEnvironment.PxDip10 * 2 / 3, 0, 0);
                viewHolder.setGravity(Gravity.CENTER);
                convertView = viewHolder;
            } else {
                viewHolder = (TextView) convertView;
            }
            viewHolder.setCompoundDrawablesWithIntrinsicBounds(0, mIcons[position], 0, 0);
            viewHolder.setText(mItems[position]);
            return convertView;
        }
    }

    /**
     * Both branches set visibility and color because a recycled row keeps the state of the row it
     * last showed.
     */
    public class ListChoiceAdapter extends ListBaseAdapter<String> {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int colorSel = MyEnvironment.getColor(R.color.T_C6);
        int color = MyEnvironment.getColor(R.color.T_C5);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alert_dlg_choice_list_item, null);
            }
            TextView desView = (TextView) convertView.findViewById(R.id.des);
            if (position == mListChoicePos) {
                convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                desView.setTextColor(colorSel);
            } else {
                convertView.findViewById(R.id.check).setVisibility(View.GONE);
                desView.setTextColor(color);
            }
            desView.setText((CharSequence) getItem(position));
            return convertView;
        }

    }
}
