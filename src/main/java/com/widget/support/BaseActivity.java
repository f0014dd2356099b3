/*
 * Base activity that replaces the action bar with a custom layout and offers helpers for the
 * title, back button and right-side icon or text. It can also build a pull-to-refresh RecyclerView
 * as the content. A subclass that implements View.OnClickListener receives the right icon and text
 * clicks and the refresh events. It records the most recently resumed instance for getTop and
 * gives an app-wide BackHandler the first chance at back presses. It also sets status and
 * navigation bar colours and system UI visibility.
 */
package com.widget.support;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.widget.GlobalHandler;
import com.widget.LibApp;
import com.widget.R;
import com.widget.ViewHelper;
import com.widget.extend.CountIndiImageView;
import com.widget.image.Gallery;
import com.widget.pullrefresh.PullToRefreshRecyclerView;

public class BaseActivity extends FragmentActivity {

    ImageView iconR;

    PullToRefreshRecyclerView pullToRefreshRecyclerView;


    /**
     * Takes effect only if called before this class's onCreate runs, since the custom view is set
     * there; 0 selects the default action_bar layout.
     */
    public void setAtionBarSpecial(int ationBarLayout) {
        actionBarLayout = ationBarLayout;
    }

    int actionBarLayout;
    View ationBarView;
    View.OnClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // API levels above 20 are Lollipop and later, so the inner version check in
        // setSysNavigatorBarColor also passes.
        if (Build.VERSION.SDK_INT > 20) {
            setSysNavigatorBarColor(getResources().getColor(R.color.bg_action_bar));
        }


        super.onCreate(savedInstanceState);


        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(null);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            int customViewLayout = actionBarLayout;
            if (customViewLayout == 0) {
                customViewLayout = R.layout.action_bar;
            }
            actionBar.setCustomView(customViewLayout);
            ationBarView = actionBar.getCustomView();
        }
        // Kept so the right icon and text helpers can attach the activity as their click listener;
        // otherwise it stays null and those views get no listener.
        if (this instanceof View.OnClickListener) {
            clickListener = (View.OnClickListener) this;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Gallery.get().setHandler(GlobalHandler.get());
        // Holds the most recently resumed instance; nothing here resets it on pause or destroy.
        _top = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LibApp.get().checkInactiveListen();
    }

    @Override
    public void onBackPressed() {
        BackHandler backHandler = LibApp.get().getBackHandler();
        // The default back behaviour runs only if there is no app-wide handler or it returns
        // false.
        if (backHandler == null || !backHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }


    /**
     * Builds a full-screen RecyclerView in code and passes the subclass's getPinnedView to the
     * pull-to-refresh wrapper. It must run before addPinnedView, getRecyclerView or
     * setPullRefreshListener, which all use that wrapper.
     */
    protected void setRecycleContentView() {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setId(R.id.recycle_view);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(recyclerView);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pullToRefreshRecyclerView = new PullToRefreshRecyclerView(this, recyclerView, getPinnedView());
        if (this instanceof View.OnClickListener) {

            pullToRefreshRecyclerView.setOnRefreshListener((View.OnClickListener) this);

        }
    }


    /**
     * The inflated layout must contain a RecyclerView with id recycle_view, and no pinned view is
     * passed in this variant.
     */
    protected void setRecycleContentView(int layout) {
        View view = getLayoutInflater().inflate(layout, null);
        setContentView(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pullToRefreshRecyclerView = new PullToRefreshRecyclerView(this, recyclerView, null);
        if (this instanceof View.OnClickListener) {

            pullToRefreshRecyclerView.setOnRefreshListener((View.OnClickListener) this);

        }
    }

    /**
     * Subclasses override this to supply a pinned view for the list built in code; null means
     * none.
     */
    protected View getPinnedView() {
        return null;
    }

    protected void addPinnedView(View view) {
        pullToRefreshRecyclerView.addPinnedView(view);
    }

    protected RecyclerView getRecyclerView() {
        return pullToRefreshRecyclerView.getRefreshableView();
    }

    protected void setPullRefreshListener(View.OnClickListener onRefreshListener) {
        pullToRefreshRecyclerView.setOnRefreshListener(onRefreshListener);
    }


    public void setTitle(String title) {
        TextView txtTitle = (TextView) ationBarView.findViewById(R.id.title);
        // A title over 15 characters fixes the title width to four fifths of ViewHelper.Width, for
        // example 864 when that is 1080; shorter titles leave the width as it is.
        if (title != null && title.length() > 15) {
            txtTitle.getLayoutParams().width = ViewHelper.Width * 4 / 5;
        }
        txtTitle.setText(title);
    }


    public CountIndiImageView setActionBarIconR(int icon) {
        CountIndiImageView iconView = (CountIndiImageView) ationBarView.findViewById(R.id.action_bar_iconR);
        // A non-positive resource id hides the icon. The counter is reset to 0 either way, and the
        // view is kept in iconR for setActionBarLayoutIconRNum.
        if (icon > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(icon);
            iconView.setOnClickListener(clickListener);
        } else {
            iconView.setVisibility(View.GONE);
        }
        iconView.setNum(0);
        iconR = iconView;
        return iconView;
    }


    /**
     * Needs setActionBarIconR to have run first, since iconR is only set there; returns whatever
     * setNum reports.
     */
    public boolean setActionBarLayoutIconRNum(int num) {
        CountIndiImageView iconView = (CountIndiImageView) iconR;
        return iconView.setNum(num);
    }


    public void setActionBarTxtR(String right) {
        TextView txtRight = (TextView) ationBarView.findViewById(R.id.action_bar_txtR);
        // null hides the text view, and any other value, including an empty string, shows it.
        if (right != null) {
            txtRight.setVisibility(View.VISIBLE);
            txtRight.setText(right);
            txtRight.setOnClickListener(clickListener);
        } else {
            txtRight.setVisibility(View.GONE);
        }
    }

    public void setActionBarBack() {
        View back = ationBarView.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void hideActionBarBack() {
        View back = ationBarView.findViewById(R.id.back);
        back.setVisibility(View.INVISIBLE);
    }

    public View getAtionBarView() {
        return ationBarView;
    }

    /**
     * statusBarColor 为0时状态栏半透明，为-1时不修改状态栏颜色
     */
    public void setOverlayBar(int barColor, int statusBarColor) {
        // 0 requests a translucent status bar, -1 leaves the status bar colour alone, and any
        // other value is applied as the colour on API 21 and later.
        if (statusBarColor == 0) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getAtionBarView().setBackgroundColor(barColor);
        if (statusBarColor != -1 && Build.VERSION.SDK_INT > 20) {
            setStatusBarColor(statusBarColor);
        }
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Turning off fitsSystemWindows on the first content child lets the layout extend under
        // the system bars instead of being padded below them.
        View mChildOfContent = contentView.getChildAt(0);
        if (mChildOfContent != null) {
            ViewCompat.setFitsSystemWindows(mChildOfContent, false);
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    private void setSysNavigatorBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * 隐藏虚拟按键
     */
    public static void hideSysNavigatorBar(Window window) {
        View decorView = window.getDecorView();
        //Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }


    public static void showSysNavigatorBar(Window window) {
        View decorView = window.getDecorView();
        // Setting only the visible flag clears the hide, fullscreen and immersive flags that
        // hideSysNavigatorBar set.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    static BaseActivity _top;

    public static BaseActivity getTop() {
        return _top;
    }

}
