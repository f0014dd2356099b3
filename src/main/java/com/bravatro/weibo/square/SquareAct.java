/*
 * Shows a grid of image tiles, one ImageSwitcher per SquareItem, placed in an AbsoluteLayout from
 * each item's grid location scaled to the screen width. LoadAsync fetches the item list through
 * VBlogService and hands it to fillLayout. A Timer started in onResume posts a message every four
 * seconds to AnimationHandler, which rebuilds the set of on-screen tiles when needed and advances
 * one or two of them that carry several logos. A long press or the relist button switches to edit
 * mode, where the items are regrouped into SquareRows inside a Square shown by SquareScrollView.
 * Saving turns those rows back into items with new locations and uploads them through AsyncClick
 * only when they changed. mSquareEditView being non-null is the edit-mode flag that most handlers
 * check.
 */
package com.bravatro.weibo.square;

import a.Config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.AdListAct;
import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.CategoryAct;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SearchAct;
import com.bravatro.weibo.TopicAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.RandomAll;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibraryVideoAct;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshScrollView;
import com.bravatro.weibo.widget.TipsToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 广场布局显示
 *
 *
 */
public class SquareAct extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {
    /**
     * Registered with LoaderService on every onResume, so image loading reports to this activity
     * while it is in front.
     */
    LoadImgHandler mHandler=new LoadImgHandler();
    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and timer ticks run UI code there. It is also handed to SquareSelectAct through
     * CacheService when an empty tile is tapped.
     */
    AnimationHandler mAnimationHandler=new AnimationHandler();
    /**
     * Attached to tiles only when Config.CP is 0.
     */
    SquareLongClickListener mLongClickListener=new SquareLongClickListener();
    /**
     * Holds every tile and title view. Its window top is compared on each tick to detect
     * scrolling.
     */
    AbsoluteLayout mLayoutMain;
    BaseFrame mBaseFrame;
    /**
     * Null until the first onResume, which is why checkInitImage is skipped on the first resume. A
     * fresh Timer is made on each resume and cancelled on each pause.
     */
    Timer mTimer;
    PullRefreshScrollView mScrollView;
    /**
     * Non-null exactly while edit mode is active. intoEditSquare sets it and exitEditSquare clears
     * it.
     */
    SquareScrollView mSquareEditView;
    Square mSquare; //可编辑的广场
    /**
     * The list last passed to fillLayout. makeEditAbleSquare rebuilds the editor from it, and
     * isSquareItemChange compares against it.
     */
    List<SquareItem> mListSquareItem;  //广场的内容
    /**
     * Filled by fillLayout in the same order as mListSquareItem.
     */
    List<ImageSwitcher> mListSquareView=new ArrayList<ImageSwitcher>();
    //从mListSquareView从筛选出在屏幕上显示的View
    List<ImageSwitcher> mListSquaresInView=new ArrayList<ImageSwitcher>();
    /**
     * Even picked positions use the left/right pair and odd positions use the up/down pair. Each
     * is assigned once per switcher.
     */
    Animation mAnimationIn;
    Animation mAnimationOut;
    Animation mAnimationInUp;
    Animation mAnimationOutDown;
    View mLayoutAd;
    BlogItemClickListener mAdListener;

    /**
     * Reset to false by every LoadAsync constructor. checkInitImage sets it true only when no tile
     * needed a redraw.
     */
    boolean mImageLoadAll=false;
    RandomAll mRandomAll=new RandomAll();
    /**
     * Starts at -100, so the first onResume does a full load whenever the cached uid differs from
     * it. A later change of user also forces a full load.
     */
    long mUidNow=-100;
    public static String REFRESH_VIEW_SQUARE="Refresh_view_square"; //缓存key,set key后,然后onResume()起作用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseFrame=new BaseFrameUser(this,R.layout.square, R.id.bar_main_square);
        mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_RELIST|BaseFrameUser.BAR_VISIBLE_BACK, getResources().getString(R.string.bar_square_name));
        // Looks up the views by id and caches the scroll view and the main layout that every later
        // handler uses.
        loadContrls();
    }

    protected void onResume() {
        // A non-null timer means this is not the first resume, so tiles whose images had not
        // finished loading are redrawn.
        if(!mImageLoadAll&&mTimer!=null)
            checkInitImage(); //重新加载尚未显示的图片
        // A cancelled java.util.Timer cannot be scheduled again, so a new one is created on each
        // resume. The first tick fires after 4000 ms, then every 4000 ms.
        mTimer=new Timer();
        //4秒更换图片
        mTimer.scheduleAtFixedRate(new SquareTimerTask(), 4*1000, 4*1000);
        LoaderService.getService().setHandler(mHandler);
        mBaseFrame.resume();
        super.onResume();

        // A changed user triggers a plain load with source id 0. Otherwise the refresh flag is
        // consumed, so it triggers at most one refresh per time it is set.
        if(mUidNow!=CacheService.getUid()){
            mUidNow=CacheService.getUid();
            new LoadAsync(0).execute();
        }else if(CacheService.consumeBool(REFRESH_VIEW_SQUARE)){
            new LoadAsync(R.id.refresh).execute();
        }
    }

    protected void onPause() {
        // Stops future ticks. A message already posted to mAnimationHandler may still be handled
        // after this.
        if(mTimer!=null)
            mTimer.cancel();
        super.onPause();
    }

    /**
     * For guests it returns false, so the long press is not consumed. For other users it is always
     * consumed, even when edit mode is already open.
     */
    private class SquareLongClickListener implements View.OnLongClickListener{
        public boolean onLongClick(View v) {
            boolean b=false;
            if(!CacheService.isGuestLogin()){
                if(mSquareEditView==null)
                    intoEditSquare();
                b=true;
            }
            return b;
        }

    }

    /**
     * Keeps measurements between timer ticks so that the window positions of all tiles are not
     * read on every tick.
     */
    public class AnimationHandler extends Handler{
        int size;
        int[] location=new int[2];
        int scrollTop=0;
        int scrollBottom=0;
        /**
         * fillLayout sets this to Integer.MIN_VALUE, which guarantees a recompute on the next tick
         * after the tiles are rebuilt.
         */
        int layoutMainTop=0; //存上次高度,变化后重新计算可见View
        /**
         * Counts ticks so that the ad view is checked on every other tick only.
         */
        int adPosCheck=0;

        /**
         * Any other message code also runs the animation. The scroll and help-toast codes do
         * nothing unless edit mode is open.
         */
        public void handleMessage(Message msg) {
            if(msg.what==MSG_WHAT_ANIMATION){
                runAnimation();
            }else if(msg.what==MSG_WHAT_SQUARE_ADD){
                new AsyncClick().execute();
            }else if(msg.what==MSG_WHAT_FULL_SCROLL_DOWN&&mSquareEditView!=null){
                mSquareEditView.fullScroll(View.FOCUS_DOWN);
            }else if(msg.what==MSG_WHAT_FULL_SCROLL_UP&&mSquareEditView!=null){
                mSquareEditView.fullScroll(View.FOCUS_UP);
            }else if(msg.what==MSG_WHAT_TOAST_HELP&&mSquareEditView!=null&&mSquare.getRowCount()>1){
                // The tip is anchored to the row at index 1, which is why at least two rows are
                // required.
                new TipsToast(SquareAct.this, mSquare.getRowAt(1), TipsToast.STYLE_LEFT_DOWN, "长按栏目,可上下拖动排序,试试看...",5).show();;
            }else{
                runAnimation();
            }
        }

        private void runAnimation(){
            // Returns early in edit mode, so timer ticks keep arriving but change nothing.
            if(mSquareEditView!=null){//edit广场动画不需要
                return;
            }
            // Runs on ticks 0, 2, 4 and so on. The layout_top anchor is passed only while no ad
            // view exists yet.
            if((adPosCheck++)%2==0)
                mLayoutAd=mAdListener.adViewCheck(0, mLayoutAd, (mLayoutAd ==null)?findViewById(R.id.layout_top):null);
            // The bounds of container_view are read once and then reused as the visible window for
            // every later tick.
            if(scrollBottom==0){
                View main=findViewById(R.id.container_view);
                main.getLocationInWindow(location);
                scrollTop=location[1];
                scrollBottom=location[1]+main.getHeight();
            }
            mLayoutMain.getLocationInWindow(location);
            // The visible set is rebuilt only when the layout's window top has moved since the
            // last tick, that is, after a scroll, or after fillLayout rebuilds the tiles. scrollTop and scrollBottom are measured once, on
            // the first tick where scrollBottom is still 0.
            if(layoutMainTop!=location[1]){
                computeVisibleView();
                layoutMainTop=location[1];
            }
            size=mListSquaresInView.size();
            // Nothing is animated when no tile overlaps the visible window.
            if(size==0) return;
            LoaderService lService=LoaderService.getService();
            int pos;
            ImageSwitcher iSwitcher;
            SquareItem item;
            // Picks at most two tiles per tick. If the first pick is even the loop stops there. An
            // odd first pick always allows a second pick, whatever its parity. Example with size
            // 5: pick 3, then pick 0, then break, so two tiles change.
            for(int i=0;i<2;i++){
                pos=mRandomAll.getNext(size);
                iSwitcher=mListSquaresInView.get(pos);
                // Animations are chosen only the first time a switcher is picked. The choice uses
                // its index in the visible list at that moment, and it stays even if the list is
                // rebuilt later.
                if(iSwitcher.getInAnimation()==null){
                    if(pos%2==0){
                        iSwitcher.setInAnimation(mAnimationIn);
                        iSwitcher.setOutAnimation(mAnimationOut);
                    }else{
                        iSwitcher.setInAnimation(mAnimationInUp);
                        iSwitcher.setOutAnimation(mAnimationOutDown);
                    }
                }
                item=(SquareItem)iSwitcher.getTag();
                // Only items with more than one logo move to their next index and are redrawn.
                // Single-image tiles stay as they are.
                if(item.logos!=null&&item.logos.length>1){
                    item.increseIndex();
                    lService.drawView(iSwitcher, item,false);
                }
                if(pos%2==0)
                    break;
            }
        }

        //计算在屏幕上可见的View
        private void computeVisibleView(){
            // A tile counts as visible when more than 20 px of it lies inside [scrollTop,
            // scrollBottom]. Example with the window 100..900: a tile at top 850 gives 870 <= 900,
            // so it is visible. A tile at top 890 gives 910 > 900, so it is not.
            mListSquaresInView.clear();
            for(ImageSwitcher icon:mListSquareView){
                icon.getLocationInWindow(location);
                if(location[1]+icon.getHeight()-20>=scrollTop&&location[1]+20<=scrollBottom){
                    mListSquaresInView.add(icon);
                    continue;
                }
                //不可见的View,清空图片
                ((ImageView)icon.getNextView()).setImageDrawable(null);
            }

        }
    }

    /**
     * Runs on the Timer thread, so it only posts a message and lets the handler touch views on the
     * main thread.
     */
    private class SquareTimerTask extends TimerTask{
        public void run() {
            mAnimationHandler.sendEmptyMessage(MSG_WHAT_ANIMATION);
        }
    }

    /**
     * Bound to the Square being edited and installed by intoEditSquare.
     */
    private class SquareBoxAction implements SquareBox.OnUserActionListener{
        Square square;
        public SquareBoxAction(Square _square){
            square=_square;
        }

        public boolean onUserAction(SquareBox box, int action) {
            // Delete removes a box: a blank row is removed outright, otherwise the box is
            // replaced by a blank. That blank is removable only if at most one non-blank box is
            // left in the row. Edit hands the box to SquareSelectAct through CacheService.
            if(action==SquareBox.USER_ACTION_DELETE){
                SquareRow row=(SquareRow)box.getParent();
                if(row.isRowBlank()){
                    square.removeRow(row);
                }else{
                    BlankSquareBox blank=new BlankSquareBox(SquareAct.this);
                    blank.setRemovable(row.getNonBlankCount()<=1);
                    row.replaceSquareBox(blank, box);
                }
            }else if(action==SquareBox.USER_ACTION_EDIT){
                // SquareSelectAct reads the box back from CacheService under this same key, so the
                // two keys must match.
                CacheService.set("SquareBox", box);
                startActivity(new Intent(SquareAct.this, SquareSelectAct.class));
            }
            // Always reports the action as handled.
            return true;
        }

    }

    /**
     * Bar buttons behave differently in view mode and edit mode. Any other view falls to the
     * default branch, which handles tile taps by item type.
     */
    public void onClick(View v) {
        int id=v.getId();
        switch(id){
            case R.id.back:
                if(mSquareEditView==null){
                    startActivity(new Intent(this,SearchAct.class));
                }else{
                    exitEditSquare();
                }
                break;
            case R.id.relist:
            case R.id.bar_square_save:
                if(mSquareEditView==null){
                    intoEditSquare();
                }else{
                    new AsyncClick().execute(); //添加或修改广场
                }
                break;
            case R.id.bar_square_default:
                // After confirmation the editor is closed and a refresh load runs with the reset
                // flag, which reaches loadSquare as its third argument.
                new AlertDlg2(SquareAct.this, "恢复默认,将会删除您已有的广场自定义配置", v).setClickListener(
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            exitEditSquare();
                            LoadAsync loadAsync=new LoadAsync(R.id.refresh);
                            loadAsync.setResetSquare();
                            loadAsync.execute();
                        }
                    }).show();
                break;
            case R.id.refresh:
            case R.id.bar_square_line_add:
                if(mSquareEditView==null){
                    new LoadAsync(id).execute();
                }else{
                    // In edit mode the refresh and add-line buttons both add a row. The user picks
                    // one of these four layouts first.
                    SquareRow.SquareRowType[] arrAll=new SquareRow.SquareRowType[]{SquareRow.GenericSquareRowType.TYPE_222,
                            SquareRow.GenericSquareRowType.TYPE_33,SquareRow.GenericSquareRowType.TYPE_224,
                            SquareRow.GenericSquareRowType.TYPE_422};
                    RowTypeChooser chooser=new RowTypeChooser(this,arrAll);
                    chooser.setOnRowTypeChosenListener(new RowTypeChooser.OnRowTypeChosenListener(){
                        @Override
                        public void onRowTypeChosen(SquareRow.SquareRowType type) {
                            // Each new row gets one blank box per visible slot of the chosen type.
                            // Only the first box is removable, so a new row can still be deleted.
                            SquareBox[] boxes=new SquareBox[type.maxVisiableOnScreen()];
                            for(int i=0;i<boxes.length;i++){
                                boxes[i]=new BlankSquareBox(SquareAct.this);
                                if(i==0){ //如果添加了行,则有一个可以删除
                                    boxes[i].setRemovable(true);
                                }
                            }
                            // The boolean is true for the top-bar refresh button and false for the
                            // bottom add-line button. The delayed scroll then moves to the bottom
                            // or the top to match. The 400 ms delay lets the new row lay out
                            // before fullScroll runs.
                            mSquare.addRow(new SquareRow(SquareAct.this, boxes,type),id!=R.id.bar_square_line_add);
                            mAnimationHandler.sendEmptyMessageDelayed(id==R.id.bar_square_line_add?MSG_WHAT_FULL_SCROLL_DOWN:MSG_WHAT_FULL_SCROLL_UP, 400);
                        }
                    });
                    chooser.showChooseDialog();
                }
                break;
            case R.id.headview:
                new LoadAsync(id).execute();
                break;
            default:
                // Only tile switchers whose tag is a SquareItem go further. Other unknown ids are
                // ignored.
                if(!(v instanceof ImageSwitcher)||v.getTag()==null||!(v.getTag() instanceof SquareItem)) break;
                SquareItem item=(SquareItem)v.getTag();
                // Set to 0 for a category and 1 for a video, but only when param is non-empty. It
                // opens PublicVideosAct after the if-chain.
                int videoType=-1;
                if(SquareItem.TYPE_CATEGORY.equals(item.type)){
                    if(item.param==null||item.param.length()==0){
                        startActivity(new Intent(this,CategoryAct.class).putExtra("Type", CategoryAct.CAT_TYPE_CAT).putExtra("Title", item.title));
                        return;
                    }
                    videoType=0;
                }else if(SquareItem.TYPE_VIDEO.equals(item.type)){
                    if(item.param==null||item.param.length()==0){
                        startActivity(new Intent(this,CategoryAct.class).putExtra("Type", CategoryAct.CAT_TYPE_RANK).putExtra("Title", item.title));
                        return;
                    }
                    videoType=1;
                }else if(SquareItem.TYPE_ADS.equals(item.type)){
                    if(item.param==null||item.param.length()==0){
                        startActivity(new Intent(this,AdListAct.class));
                        return;
                    }
                    //param为topic,topicID,行搜连接
                    String[] arr=item.param.split(",");
                    // A param that does not split into exactly three fields opens nothing.
                    if(arr!=null&&arr.length==3) {
                        Intent intent=new Intent(this, WebviewAct.class).putExtra("Url", arr[2]);
                        intent.putExtra("Topic", arr[0]).putExtra("TopicID", arr[1]);
                        startActivity(intent);
                    }
                }else if(SquareItem.TYPE_TOPIC.equals(item.type)){
                    startActivity(new Intent(this,TopicAct.class));
                }else if(SquareItem.TYPE_WEB.equals(item.type)){
                    startActivity(new Intent(this, WebviewAct.class).putExtra("Url", item.param).putExtra("Title",item.title));
                }else if(SquareItem.TYPE_USER.equals(item.type)){
                    if(item.param==null||item.param.length()==0){
                        startActivity(new Intent(this,CategoryAct.class).putExtra("Type", CategoryAct.CAT_TYPE_CAT_USE).putExtra("Title", item.title));
                        return;
                    }
                    startActivity(new Intent(this,UserAttentionAct.class).putExtra("UserType", Helper.parseInteger(item.param)).putExtra("Title", item.title).putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_MAX));
                }else if(SquareItem.TYPE_LIBRARY.equals(item.type)){
                    if(item.param==null||item.param.length()==0){
                        AppHelper.startActivityWithPermission(this, new Intent(this,LibraryHomeAct.class));
                        return;
                    }
                    startActivity(new Intent(this,LibraryVideoAct.class).putExtra("LibraryID", Helper.parseLong(item.param)).putExtra("LibraryName", item.title));
                }else if(SquareItem.TYPE_NULL.equals(item.type)){
                    CacheService.set("SquareItem", item);
                    CacheService.set("Handler", mAnimationHandler);
                    CacheService.set("SquareImageSwitcher", v);
                    startActivity(new Intent(this,SquareSelectAct.class));
                }
                if(videoType!=-1)
                    startActivity(new Intent(this,PublicVideosAct.class).putExtra("VideoType", videoType).putExtra("Param", item.param).putExtra("Title", item.title));
                break;
        }

    }

    /**
     * ViewSwitcher.setFactory calls this twice per switcher. FIT_XY is the scale type
     * checkInitImage treats as a loaded image.
     */
    public View makeView(){
        ImageView i=new ImageView(this);
        i.setBackgroundResource(R.color.violet);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    public void onBackPressed() {
        // In edit mode back leaves the editor instead of leaving the screen.
        if(mSquareEditView==null)
            mBaseFrame.onKeyBack();
        else
            exitEditSquare();
    }

    /**
     * Does nothing for users who fail the guest check, and also when makeEditAbleSquare returns
     * null because no items are loaded or no row could be built.
     */
    private void intoEditSquare(){
        if(!AppHelper.checkGuestPermission(this))
            return;
        Square square=makeEditAbleSquare();
        if(square!=null){
            findViewById(R.id.pull_refresh_scroll_view).setVisibility(View.GONE);
            mSquareEditView=(SquareScrollView)findViewById(R.id.squareEditScrollView);
            // The edit container is cleared first so that a previous Square never stays under the
            // new one.
            mSquareEditView.removeAllViews();
            mSquareEditView.setVisibility(View.VISIBLE);
            mSquare=square;
            mSquareEditView.addView(square,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            square.setOnUserActionListener(new SquareBoxAction(square));
            square.changeMode(Square.MODE_EDIT);
            ((ImageView)findViewById(R.id.relist)).setImageResource(R.drawable.top_save);
            ((ImageView)findViewById(R.id.refresh)).setImageResource(R.drawable.top_add);
            ((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.back);
            findViewById(R.id.layout_bar).setVisibility(View.GONE);
            LinearLayout layoutBarEdit=(LinearLayout)findViewById(R.id.layout_bar_edit);
            // The bottom edit bar is inflated only the first time. Click listeners are set again
            // on every entry.
            if(layoutBarEdit.getChildCount()==0){
                LayoutInflater layoutFlater=LayoutInflater.from(MyEnvironment.getThemeContext());
                layoutFlater.inflate(R.layout.square_edit_bottom, layoutBarEdit);
            }
            layoutBarEdit.setVisibility(View.VISIBLE);
            layoutBarEdit.findViewById(R.id.bar_square_default).setOnClickListener(this);
            layoutBarEdit.findViewById(R.id.bar_square_save).setOnClickListener(this);
            layoutBarEdit.findViewById(R.id.bar_square_line_add).setOnClickListener(this);
            // Starts the editor at the same scroll offset as the tile view.
            mSquareEditView.setScrollInit(mScrollView.getScrollY());
            // The drag tip is posted 500 ms later, only when the preference check for this key
            // allows it.
            if(Prefers.getPrefers().tipsCompare("3000")){
                mAnimationHandler.sendEmptyMessageDelayed(MSG_WHAT_TOAST_HELP, 500);
            }
        }
    }

    /**
     * Expects edit mode to be open, since it reads mSquareEditView first. Nulling mSquare and
     * mSquareEditView is what returns every other handler to view-mode behaviour.
     */
    private void exitEditSquare(){
        // Copies the editor's scroll offset back so the tile view opens at the same place.
        mScrollView.scrollTo(0,mSquareEditView.getScrollY());
        mSquareEditView.removeAllViews();
        mSquareEditView.setVisibility(View.GONE);
        mSquare=null;
        mSquareEditView=null;
        findViewById(R.id.pull_refresh_scroll_view).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.relist)).setImageResource(R.drawable.top_square_manage);
        ((ImageView)findViewById(R.id.refresh)).setImageResource(R.drawable.refresh_selector);
        ((ImageView)findViewById(R.id.back)).setImageResource(R.drawable.search_selector);
        findViewById(R.id.layout_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);
    }

    /**
     * Lays rows out top to bottom on a grid cols units wide and returns every box's item in row
     * order. Blank rows are skipped. A row whose type and box count do not match any case below
     * keeps its old locations and does not advance y.
     */
    private List<SquareItem> getEditedSquare(){
        if(mSquare==null) return null;
        int RowCount=mSquare.getRowCount();
        int y=0;
        StringBuilder sb=new StringBuilder();
        SquareRow.SquareRowType squareRowType;
        SquareBox squareBox;
        SquareItem squareItem;
        int boxCount;
        SquareItem[] squareItems;
        int cols=SquareItem.cols;
        int rows=SquareItem.rows;
        int rows2=SquareItem.rows2;
        // The fallback heights give the same value: cols=12 gives 12/3 = 24/6 = 4.
        if(rows==0) rows=cols/3;
        if(rows2==0) rows2=cols*2/6;
        List<SquareItem> ls=new LinkedList<SquareItem>();
        for(int i=0;i<RowCount;i++){
            SquareRow squareRow=mSquare.getRowAt(i);
            if(squareRow.isRowBlank())
                continue;
            squareRowType=squareRow.getSquareRowType();
            boxCount=squareRow.getSquareBoxCount();
            squareItems=new SquareItem[boxCount];
            for(int j=0;j<boxCount;j++){
                squareBox=squareRow.getSquareBoxesAt(j);
                Object tag=squareBox.getTag();
                // A box with no item gets a TYPE_NULL item, which is stored back as its tag so
                // that later calls reuse it.
                if(tag==null){
                    squareItem=new SquareItem();
                    squareItem.type=SquareItem.TYPE_NULL;
                    squareBox.setTag(squareItem);
                }else{
                    squareItem=(SquareItem) tag;
                }
                squareItems[j]=squareItem;
                ls.add(squareItems[j]);
            }
            // With cols=12 and rows=4, TYPE_222 gives "0,y,4,4", "4,y,4,4" and "8,y,4,4", then y
            // grows by 4.
            if(squareRowType==SquareRow.GenericSquareRowType.TYPE_222&&boxCount==3){
                squareItems[0].setLocation(formatLoc(sb,0,y,cols/3,rows));
                squareItems[1].setLocation(formatLoc(sb,cols/3,y,cols/3,rows));
                squareItems[2].setLocation(formatLoc(sb,cols*2/3,y,cols/3,rows));
                y+=rows;
            }else if(squareRowType==SquareRow.GenericSquareRowType.TYPE_33&&boxCount==2){
                squareItems[0].setLocation(formatLoc(sb,0,y,cols/2,rows2));
                squareItems[1].setLocation(formatLoc(sb,cols/2,y,cols/2,rows2));
                y+=rows2;
            }else if(squareRowType==SquareRow.GenericSquareRowType.TYPE_224&&boxCount==3){
                squareItems[0].setLocation(formatLoc(sb,0,y,cols/3,rows));
                squareItems[1].setLocation(formatLoc(sb,0,y+rows,cols/3,rows));
                squareItems[2].setLocation(formatLoc(sb,cols/3,y,cols*2/3,rows*2));
                y+=rows*2;
            }else if(squareRowType==SquareRow.GenericSquareRowType.TYPE_422&&boxCount==3){
                squareItems[0].setLocation(formatLoc(sb,0,y,cols*2/3,rows*2));
                squareItems[1].setLocation(formatLoc(sb,cols*2/3,y,cols/3,rows));
                squareItems[2].setLocation(formatLoc(sb,cols*2/3,y+rows,cols/3,rows));
                y+=rows*2;
            }
        }
        return ls;
    }

    /**
     * Reuses one builder and clears it on each call. The result is "x,y,w,h", e.g. "4,0,8,8".
     */
    private String formatLoc(StringBuilder sb,int x,int y,int w,int h){
        sb.setLength(0);
        return sb.append(x).append(',').append(y).append(',').append(w).append(',').append(h).toString();
    }

    //重新加载尚未以FIT_XY显示的图片
    private void checkInitImage(){
        // A tile whose current image is not FIT_XY is treated as not yet loaded and drawn again.
        boolean loadImg=false;
        for(ImageSwitcher imageSwitcher:mListSquareView){
            if(((ImageView)imageSwitcher.getCurrentView()).getScaleType()!=ImageView.ScaleType.FIT_XY){
                loadImg=true;
                LoaderService.getService().drawView(imageSwitcher, (SquareItem)imageSwitcher.getTag(),false);
            }
        }
        mImageLoadAll=!loadImg;
    }

    private void loadContrls(){
        mScrollView=(PullRefreshScrollView)findViewById(R.id.pull_refresh_scroll_view);
        mScrollView.setOutterClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        ImageView relistView=(ImageView)findViewById(R.id.relist);
        // The relist button is shown and clickable only when Config.CP is 0. Otherwise it is
        // hidden.
        if(Config.CP==0){
            relistView.setOnClickListener(this);
            relistView.setImageResource(R.drawable.top_square_manage);
        }else{
            relistView.setVisibility(View.GONE);
        }
        ImageView back=(ImageView)findViewById(R.id.back);
        back.setImageResource(R.drawable.search_selector);
        back.setOnClickListener(this);
        mLayoutMain=(AbsoluteLayout)findViewById(R.id.layout_square);
        mAnimationIn=AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        mAnimationOut=AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        mAnimationInUp=AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        mAnimationOutDown=AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        mAdListener=new BlogItemClickListener(null, this);
    }

    //set edit mode
    private Square makeEditAbleSquare(){
        if(mListSquareItem==null){
            return null;
        }

        List<SqureRowGroup>  lsGroup=new LinkedList<SqureRowGroup>();
        for(SquareItem item:mListSquareItem){
            boolean match=false;
            for(SqureRowGroup group:lsGroup){
                if(group.matchRow(item)){
                    match=true;
                    break;
                }
            }
            if(match) continue;
            SqureRowGroup group=new SqureRowGroup();
            group.matchRow(item);
            lsGroup.add(group);
        }
        Square square=new Square(this);
        // The row-type state is reset before any SquareRow of this square is built.
        SquareRow.GenericSquareRowType.resetSquareRowType();
        for(SqureRowGroup group:lsGroup){
            group.finishMatch();
            SquareRow.SquareRowType rowType=group.getRowType();
            // Groups that finish without a recognised row type are left out of the editor.
            if(rowType==null)
                continue;
            square.addRow(new SquareRow(this,group.getSquareBoxs(this),rowType),false);
        }
        square.setPadding(4, 4, 4, 4);
        // The gap is twice the tile padding, so boxes are spaced like the tiles in view mode.
        square.setGap(paddingImg*2);
        return square.getRowCount()>0?square:null;
    }

    private class LoadAsync extends LoaderAsyncTask{
        List<SquareItem> listSquareItem;
        VBlogService service=new VBlogService();
        boolean reset; //set 恢复默认

        /**
         * viewSrc is the id of the control that started the load and goes to LoaderAsyncTask.
         * Clearing mImageLoadAll makes the next resume recheck images.
         */
        public LoadAsync(int viewSrc) {
            super(SquareAct.this,viewSrc);
            mTaskPullRefreshScroll=mScrollView;
            mImageLoadAll=false;
        }

        public void setResetSquare(){
            reset=true;
        }

        protected Boolean doInBackground(Void... params) {
            mService=service;
            listSquareItem=service.loadSquare(mDoFreshen,false,reset);
            // The device activation call runs only while the preference key is absent.
            if(!Prefers.getPrefers().exist("52")){
                new UserService().deviceActive();
            }
            return true;
        }

        protected void onPostExecute(Boolean result){
            // An empty result marks the task as failed. When this was not a forced refresh, the
            // local copy is loaded instead, and this runs on the main thread.
            if(Helper.isNullList(listSquareItem)){
                result=false;
                if(!mDoFreshen){
                    //try local
                    listSquareItem=service.loadSquare(false,true,false);  //load local
                }
            }
            // fillLayout returns early on null or empty input, so the old tiles stay when both
            // loads give nothing.
            fillLayout(listSquareItem);
            super.onPostExecute(result);
        }
    }

    /**
     * Runs from the save button or a MSG_WHAT_SQUARE_ADD message. In view mode it compares the
     * current list with itself, so only editChanged flags can cause an upload.
     */
    private class AsyncClick extends LoaderAsyncTask{
        List<SquareItem> listSquareItem;
        public AsyncClick(){
            super(SquareAct.this);
        }

        protected Boolean doInBackground(Void... params) {
            List<SquareItem> ls=mListSquareItem;
            if(mSquareEditView!=null)
                ls=getEditedSquare();
            Boolean b=true;
            // When nothing changed, b stays true while listSquareItem stays null. onPostExecute
            // then closes the editor and fillLayout keeps the current tiles.
            if(isSquareItemChange(ls))
            {
                VBlogService service=new VBlogService();
                mService=service;
                if(service.putSquare(ls)){
                    // After a successful upload the list is reloaded with a forced refresh. A null
                    // reload counts as failure.
                    listSquareItem=service.loadSquare(true,false,false);
                    b=listSquareItem!=null;
                }else{
                    b=false;
                }
            }
            return b;
        }

        protected void onPostExecute(Boolean result){
            // On failure the editor stays open, so the user's edits are not lost.
            if(result){
                if(mSquareEditView!=null)
                    exitEditSquare();
                fillLayout(listSquareItem);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Used as the inner padding of every tile, as the inset for titles from the tile's
     * bottom-right corner, and doubled as the editor gap.
     */
    int paddingImg=AppHelper.dip2px(3)-1;
    /**
     * Converts grid units to pixels with unit = ScreenW / cols. Example: ScreenW 720 and cols 12
     * give unit 60, so location "4,0,8,8" becomes a 480x480 tile at (240, 0). Null or empty input
     * keeps the current layout.
     */
    private void fillLayout(List<SquareItem> listItem){
        if(listItem==null||listItem.size()==0) return;
        mLayoutMain.removeAllViews();
        mLayoutAd=mAdListener.adViewCheck(0, mLayoutAd, (mLayoutAd ==null)?findViewById(R.id.layout_top):null);
        int cols=SquareItem.cols;
        int unit=MyEnvironment.ScreenW/cols;
        int paddingTitle=AppHelper.dip2px(3);
        LoaderService imageService=LoaderService.getService();
        mListSquareView.clear();
        mListSquaresInView.clear();
        // Forces computeVisibleView on the next tick, since the old switchers are gone.
        mAnimationHandler.layoutMainTop=Integer.MIN_VALUE;
        mListSquareItem=listItem;
        ImageSwitcher iSwitcher;
        for(SquareItem item:listItem){
            iSwitcher=new ImageSwitcher(this);
            iSwitcher.setPadding(paddingImg, paddingImg, paddingImg, paddingImg);
            iSwitcher.setTag(item);
            iSwitcher.setFactory(this);

            // locationInt holds x, y, width and height in grid units. whScale is width over height
            // and is set only when neither is zero.
            int[] location=item.locationInt;
            if(location[2]!=0&&location[3]!=0)
                item.whScale=location[2]*1.0f/location[3];
            mLayoutMain.addView(iSwitcher, new AbsoluteLayout.LayoutParams(location[2]*unit, location[3]*unit, location[0]*unit, location[1]*unit));
            mListSquareView.add(iSwitcher);
            //添加标题
            if(item.title!=null&&item.title.length()>0&&item.showTile){
                TextView title=new TextView(this);
                title.setTextColor(getResources().getColor(R.color.white));
                title.setBackgroundColor(getResources().getColor(R.color.gray_lucid5));
                title.setPadding(paddingTitle, 2, paddingTitle, 2);
                title.setText(item.title);
                title.setGravity(Gravity.RIGHT);
                AppHelper.measureView(title);
                int txtW=title.getMeasuredWidth();
                int txtH=title.getMeasuredHeight();
                // Places the measured title flush with the tile's bottom-right corner, inset by
                // paddingImg. With unit 60 and tile "4,0,8,8", x is 720 - txtW - paddingImg.
                mLayoutMain.addView(title,new AbsoluteLayout.LayoutParams(
                    txtW, txtH, (location[0]+location[2])*unit-txtW-paddingImg, (location[1]+location[3])*unit-txtH-paddingImg));
            }else if(SquareItem.TYPE_NULL.equals(item.type)){
                ImageView tmp=(ImageView)iSwitcher.getNextView();
                tmp.setScaleType(ImageView.ScaleType.CENTER);
                tmp.setBackgroundColor(Color.GRAY);
                iSwitcher.setImageResource(R.drawable.square_edit_crt);
            }
            imageService.drawView(iSwitcher, item,true);
            iSwitcher.setOnClickListener(this);
            // The long press that opens the editor is available only when Config.CP is 0.
            if(Config.CP==0) iSwitcher.setOnLongClickListener(mLongClickListener);
        }
    }

    /**
     * Returns false when either list is null and true when the sizes differ. With equal sizes it
     * returns true only if some item in ls has editChanged set.
     */
    private boolean isSquareItemChange(List<SquareItem> ls){
        boolean b=false;
        if(ls!=null&&mListSquareItem!=null){
            b=true;
            if(mListSquareItem.size()==ls.size()){
                b=false;
                Iterator<SquareItem> iterator=ls.iterator();
                while(iterator.hasNext()){
                    if(iterator.next().editChanged){
                        b=true;
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Message codes handled by AnimationHandler. Any other code is treated like
     * MSG_WHAT_ANIMATION.
     */
    public static final int MSG_WHAT_ANIMATION=1000;
    public static final int MSG_WHAT_FULL_SCROLL_DOWN=1001;
    public static final int MSG_WHAT_SQUARE_ADD=1002;
    public static final int MSG_WHAT_FULL_SCROLL_UP=1003;
    public static final int MSG_WHAT_TOAST_HELP=1004;
}
