/*
 * Extends ListView with a pull-down refresh header and a multi-purpose footer that acts as a
 * load-more row, an empty-list message or a function link. onTouchEvent moves the header through
 * the REFRESH_ states, using applyHeaderPull to resize it and resetHeader to change its text,
 * arrow and height. Releasing past the threshold enters REFRESH_ING and passes the header view to
 * the outer click listener; footer clicks reach that listener through OnInnerClickListener. Once
 * its task finishes, the caller is expected to call onOutterTaskComplete, which hides the header
 * and picks the footer state through setFooter and resetFooter. A pre-draw listener turns a FULL
 * footer into an EXACTLY-sized one once the list has a height.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener{
	//foot status
    static final int MORE_STATE_GONE=4,
    				MORE_STATE_NORMAL=1,//for single textview
    				MORE_STATE_FULL=2,//for textview that fills the whole list
    				MORE_STATE_EXACTLY=3;//for textview that fill the rests of list
    
    /**
     * Header states, kept in mRefreshState; init starts in REFRESH_HIDE.
     */
    private static final int REFRESH_TO_PULL = 2;
    private static final int REFRESH_TO_RELEASE = 3;
    private static final int REFRESH_ING = 4;
    private static final int REFRESH_HIDE=5;
    /**
     * Set in onScroll when the footer is NORMAL and the last position is visible; an upward drag
     * in ACTION_MOVE then starts load-more.
     */
    boolean mAtMoreArea;
    int mMoreState=MORE_STATE_GONE;
    boolean mTouching;
    boolean mFootRefreshing;
    boolean mKeyboradExist;
	/**
	 * Item count at or above which the vertical scrollbar is turned back on after a pull or a
	 * finished task.
	 */
	final int BOUND_VERTICAL_SCROLL=12;
	ListAdapter mAdapter;
    LayoutInflater mInflater;
    private View mMoreView, mFootProgress, mFootDivider, mRefreshView, mRefreshProgress;
    private TextView mFootDes, mRefreshViewText;
    private ImageView mRefreshViewImage;
    /**
     * Both heights are multiples of PxDip10: the more row is 5 units and mRefreshViewHeight is 6
     * units, set in init.
     */
    private int mRefreshState, mPullCount, mMoreViewHeight = MyEnvironment.PxDip10*5, mRefreshViewHeight;
    private RotateAnimation mFlipAnimation, mReverseFlipAnimation;

	private OnClickListener mInnerClickListener, mOutterClickListener;
    boolean mActionDown,mActionPullMove,mLetterMode,mRefreshShow=true,mFootFuncOnlyEmpty;
    private View mFootDesFrame;
    private long mLastRefreshTime;
    private OnListScrollListener mOnListScrollListener;
    /**
     * Zero means no reference Y is recorded yet; ACTION_MOVE and applyHeaderPull then take the
     * current Y.
     */
    private int mLastMotionY;
    String mEmptyStr, mFootFuncStr;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public PullRefreshListView(Context context) {
        super(context);
        init(context);
    } 
    public PullRefreshListView(Context context,AttributeSet attrs,int defStyle) {
    	super(context,attrs,defStyle);
    	init(context);
    }

    private void init(Context context) { 
        // Load all of the animations we need in code rather than through XML
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        // The header is inflated against this list only for layout params (attach false) and added
        // as a non-selectable header, so it sits at position 0 and the first adapter item at
        // position 1; setSelection(1) therefore scrolls the header out of view.
        mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
        View head=mInflater.inflate(R.layout.pull_refresh_head, this,false);
        mRefreshView=head.findViewById(R.id.headview);
        mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
        mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
        mRefreshProgress = mRefreshView.findViewById(R.id.layout_head_progress);
        mInnerClickListener=new OnInnerClickListener();
        mRefreshView.setOnClickListener(mInnerClickListener);

        // Create the main list bottom layout
        mMoreView = mInflater.inflate(R.layout.list_foot, null);
        mFootDes=(TextView)mMoreView.findViewById(R.id.footview);
        mFootDesFrame=(View)(mFootDes.getParent());
        mFootProgress=mMoreView.findViewById(R.id.foot_progress);
        mFootDes.setOnClickListener(mInnerClickListener);
        mFootDivider=mMoreView.findViewById(R.id.foot_divider);
        
        mRefreshState = REFRESH_HIDE;
        addHeaderView(head, null, false);
        addFooterView(mMoreView, null, false);
        
        setHeaderDividersEnabled(false);
        // The list listens to its own scroll; other code gets callbacks through
        // setOnListScrollListener, not setOnScrollListener.
        super.setOnScrollListener(this);
        
        mRefreshViewHeight =MyEnvironment.PxDip10*6;
        
        initFootFrameSizeListener();
    }
    
    /**
     * Keeps the scroll position when one adapter replaces another. A first visible position inside
     * the headers keeps that position and its pixel offset. Any other nonzero position goes to the
     * first item. Example: one header, first visible 5, gives pos 1 and top 0, so the list shows
     * the new first item with the header hidden.
     */
    public void setAdapter(ListAdapter adapter) {
		int pos=1,top=0;
		if(mAdapter!=null){
			int first=getFirstVisiblePosition();
			if(first!=0){
				if(first<getHeaderViewsCount()){
					pos=first;
					top=getChildAt(0).getTop();
				}
				else{
					pos=getHeaderViewsCount();
				}
			}
		}
		super.setAdapter(adapter);
		// Only runs when an adapter was set before, so the first setAdapter leaves the divider as
		// inflated.
		if(mAdapter!=null)mFootDivider.setVisibility(adapter==null || adapter.getCount()<=0?View.GONE:View.VISIBLE);
		mAdapter = adapter;
		resetHeader(REFRESH_HIDE);
		// FULL is a placeholder: the pre-draw listener turns it into EXACTLY once the list has a
		// height.
		resetFooter(MORE_STATE_FULL);
		if(top==0)setSelection(pos);
		else setSelectionFromTop(pos, top);
	}
    
    /**
     * Letter mode also forces every footer state to GONE in resetFooter and swaps the header
     * strings for the letter variants.
     */
    public void setLetterMode(boolean yes){
		mLetterMode=yes;
		if(mFootDivider!=null && mLetterMode){
			setDivider(null);
			mFootDivider.setBackgroundDrawable(null);
		}
	}
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
		// oldw>0 skips the first layout. A smaller height is taken as the soft keyboard showing,
		// and the next touch hides it.
		if(mLetterMode && oldw>0){
			setSelection(1000);
			mKeyboradExist=(h<oldh);
		}
	}
    
	/**
	 * Nothing here runs while refreshing, including forwarding to mOnListScrollListener. Scrolling
	 * the header off the top (first visible not 0) resets a pull or release state to hidden.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		if(mRefreshState!=REFRESH_ING){
			if(firstVisibleItem!=0 &&  mRefreshState!=REFRESH_HIDE){
				resetHeader(REFRESH_HIDE);			
			}
			mAtMoreArea=(mMoreState==MORE_STATE_NORMAL && (totalItemCount-1)==getLastVisiblePosition());
			if(mOnListScrollListener!=null)mOnListScrollListener.onScroll(firstVisibleItem,visibleItemCount);
		}
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// mTouching is cleared only on ACTION_UP, so a drag that pauses at the top does not snap
		// the header away.
		if(!mTouching && scrollState==SCROLL_STATE_IDLE && getFirstVisiblePosition()== 0  && mRefreshState!=REFRESH_ING){
			//hide the header again once the list settles at the top
			setSelection(1);
		}
	}

	public boolean onTouchEvent(MotionEvent e) {
		if(mKeyboradExist){
			AppHelper.hideSoftInput(getWindowToken());
			mKeyboradExist=false;
		}
		// Each event sets mTouching; only the ACTION_UP branch clears it.
		mTouching=true;
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY=(int)e.getY();
				mActionDown=true;
				mActionPullMove=false;
				mPullCount=0;
				break;
			case MotionEvent.ACTION_UP:
				mLastMotionY=0;
				mActionDown=false;
				mTouching=false;
				// On release at the top, only REFRESH_TO_RELEASE with the header shown starts a
				// refresh and notifies the outer listener with the header view, like a header
				// click. Every other state collapses the header.
				if(getFirstVisiblePosition() == 0 && mRefreshState != REFRESH_ING) {
					if(mRefreshState==REFRESH_TO_RELEASE){
						if(mRefreshShow){
							resetHeader(REFRESH_ING);
							if(mOutterClickListener!=null)mOutterClickListener.onClick(mRefreshView);
						}
						else resetHeader(REFRESH_HIDE);
					}
					else resetHeader(REFRESH_HIDE);
				}
				
				// After a pull, the up event is rewritten as a cancel before reaching ListView, so
				// the gesture does not count as an item click.
				if(mActionPullMove){
					setVerticalScrollBarEnabled(mAdapter.getCount()>=BOUND_VERTICAL_SCROLL);
					mActionPullMove=false;
					//cancel event
					e.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mLastMotionY==0)mLastMotionY=(int)e.getY();
				// Header handling only runs while position 0 is visible. A move in REFRESH_HIDE
				// first switches to REFRESH_TO_PULL below, so resizing starts on the next move.
				if(getFirstVisiblePosition() == 0){
					boolean pulling=false;
					if(mRefreshState == REFRESH_TO_PULL || mRefreshState == REFRESH_TO_RELEASE) {
						//手指一在刷新区拉 
						pulling=applyHeaderPull(e);
					}

					
					if(mRefreshState == REFRESH_ING) {
						// The refreshing state is kept until the task completes.
					} else if(mRefreshView.getBottom() > mRefreshViewHeight+5) {
						if(mRefreshState != REFRESH_TO_RELEASE){
							mRefreshViewText.setText(mLetterMode?R.string.pull_to_refresh_release_letter:R.string.pull_to_refresh_release_label);
							mRefreshViewImage.clearAnimation();
							mRefreshViewImage.startAnimation(mFlipAnimation);
							mRefreshViewImage.setVisibility(View.VISIBLE);
							mRefreshProgress.setVisibility(View.GONE);
							mRefreshState=REFRESH_TO_RELEASE;
						}
					} else if(mRefreshState != REFRESH_TO_PULL){
						resetHeader(REFRESH_TO_PULL);
					}
					
					//拉动处理
					if(pulling){
						if(mActionDown && e.getY()!=mLastMotionY){
							mActionDown=false;
							super.onTouchEvent(e);//进入滚动状态之后mouseup不再进行send click
						}
						if(!mActionPullMove){
							setVerticalScrollBarEnabled(false);
							mActionPullMove=true;
							//cancel the list's own touch handling when the pull starts
							if(MyEnvironment.API_LEVEL>8){
								e.setAction(MotionEvent.ACTION_CANCEL);
								super.onTouchEvent(e);
								mPullCount=5;
							}
						}
						if(mPullCount>2)return true;
						else ++mPullCount;
					}
				}
				else if(mActionPullMove)mActionPullMove=false;
				
				// Load-more by upward swipe: in the more area, not already loading, and the finger
				// more than 2*PxDip10 above the reference Y. mAtMoreArea is cleared so it fires
				// once until onScroll sets it again.
				if(mAtMoreArea && !mFootRefreshing && mLastMotionY>e.getY()+MyEnvironment.PxDip10*2){
					mInnerClickListener.onClick(mFootDes);
					mAtMoreArea=false;
				}
				break;
		}

		return super.onTouchEvent(e);
	}
    
	private void initFootFrameSizeListener(){
		// Runs before each draw, stays registered, and returns true so drawing goes ahead; it only
		// acts while the footer is FULL and the list has a height.
		mFootDesFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if(mMoreState==MORE_STATE_FULL && getHeight()>0){
					resetFooter(MORE_STATE_EXACTLY);
				}
				return true;
			}
		});
	}
	
	private boolean applyHeaderPull(MotionEvent e){
		boolean result=false;
		if(mLastMotionY==0)mLastMotionY=(int)e.getY();
		// With dy = current Y minus reference Y, offset = (dy-10)/2 - dy/8, about 3dy/8 - 5.
		// Example: dy 100 gives 45 - 12.5 = 32.5, stored as 32. Drags under about 14 px come out
		// negative and leave the height alone.
		int offset=(int)((e.getY()-mLastMotionY-10)/2-(e.getY()-mLastMotionY)/8);
		
		if(offset<0){
			//不需再处理 list滚回第一页
		}
		else{
			result=true;
			ViewGroup.LayoutParams params = mRefreshView.getLayoutParams();
			params.height=offset;
			mRefreshView.setLayoutParams(params);
		}
		return result;
	}

    /**
     * @param state one of the REFRESH_ states
     */
    private void resetHeader(int state) {
        // Calls with the current state do nothing.
        if(mRefreshState!=state){
	        if(state==REFRESH_HIDE){
	            mRefreshViewText.setText(null);
	            mRefreshViewImage.setImageResource(R.drawable.pull_refresh_arrow);
	            mRefreshViewImage.clearAnimation();
	            mRefreshProgress.setVisibility(View.GONE);
	            
	            ViewGroup.LayoutParams params = mRefreshView.getLayoutParams();
				// A header that still has height collapses in steps through AnimationRun; the
				// state turns to hidden at once, even while the animation runs.
				if(params.height>0){
		            //速度限制
		            mRefreshView.post(new AnimationRun());
				}
				else if(getFirstVisiblePosition()==0){
					int mDividerHeight = (int) getResources().getDimension(R.dimen.divider_height);
					scrollBy(0, mDividerHeight);
				}
				mRefreshState=state;
	        }
	        else if (state==REFRESH_ING){//fix high
	            // Refreshing pins the header at mRefreshViewHeight and records the time that a
	            // header click checks against its 3000 ms limit.
	            ViewGroup.LayoutParams params = mRefreshView.getLayoutParams();
	            mRefreshViewImage.clearAnimation();
	            mRefreshViewImage.setVisibility(View.GONE);
	            mRefreshProgress.setVisibility(View.VISIBLE);
	            mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
	            mLastRefreshTime=System.currentTimeMillis();
	            
	            params.height=mRefreshViewHeight;
				mRefreshView.setLayoutParams(params);
				mRefreshState=state;
	        }
	        else if (state==REFRESH_TO_PULL){
	        	// The reverse flip only plays when coming from release or refreshing, so an arrow
	        	// that never flipped is not animated.
	        	if(mRefreshState!=REFRESH_HIDE){
		        	mRefreshViewImage.clearAnimation();
		            mRefreshViewImage.startAnimation(mReverseFlipAnimation);
	        	}
	            mRefreshViewImage.setVisibility(View.VISIBLE);
	            mRefreshProgress.setVisibility(View.GONE);
	            mRefreshViewText.setText(mLetterMode?R.string.pull_to_refresh_pull_letter:R.string.pull_to_refresh_pull_label);
	            mRefreshState=state;
	        }
        }
    }
    
    /**
     * Loading state is cleared first so the next load-more can fire. Without more data, fewer than
     * 8 items (or no adapter) give FULL and 8 or more give GONE. Example: 5 items gives FULL, then
     * EXACTLY on the next draw.
     */
    public void setFooter(boolean loadmore) {
		mFootProgress.setVisibility(View.GONE);
		mFootRefreshing=false;
		if(loadmore){
			resetFooter(MORE_STATE_NORMAL);
			mFootDivider.setVisibility(View.VISIBLE);
		}
		else{
			if(mAdapter==null || mAdapter.getCount()<8)resetFooter(MORE_STATE_FULL);
			else resetFooter(MORE_STATE_GONE);
			mFootDivider.setVisibility(mAdapter==null || mAdapter.getCount()<=0?View.GONE:View.VISIBLE);
		}
		//更新了数据集合后
		if(mEmptyStr!=null && mMoreState==MORE_STATE_FULL && (mAdapter==null || mAdapter.getCount()==0)){
			showEmptyDes();
		}
		else if(mFootFuncStr!=null && mMoreState!=MORE_STATE_NORMAL){
			resetFootFuncStr();
		}
	}
    
	private void resetFooter(int state) {
		// mMoreState is written before the switch, so EXACTLY can still demote it to GONE below.
		if(mLetterMode)state=MORE_STATE_GONE;
		mMoreState=state;
		switch(state){
		case MORE_STATE_EXACTLY:
			int locFoot[]=new int[2],parent[]=new int[2];
			getLocationInWindow(parent);
			mFootDesFrame.getLocationInWindow(locFoot);
			// Positions are header 0, items 1 to count, then the footer, so a last visible
			// position below count+headers means the footer is off screen. && binds tighter than
			// ||, so the adapter check guards only that first test.
			if(mAdapter!=null && (getLastVisiblePosition()<mAdapter.getCount()+getHeaderViewsCount())
					|| locFoot[1]<parent[1] || locFoot[1]>=parent[1]+getHeight()){
				mFootDesFrame.setVisibility(View.GONE);
				mMoreState=MORE_STATE_GONE;
			}
			else{
				ViewGroup.LayoutParams params = mFootDesFrame.getLayoutParams();
				// The frame fills from its top to the list bottom. Example: list at window Y 100
				// with height 800 and frame top at 700 gives 200.
				params.height=parent[1]+getHeight()-locFoot[1];
				mFootDesFrame.setLayoutParams(params);
			}
			if(mFootFuncStr!=null){
				resetFootFuncStr();
			}
			break;
		case MORE_STATE_FULL:
			mFootDesFrame.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams params = mFootDesFrame.getLayoutParams();
			params.height=getHeight();
			// Before layout the list height is 0, so the screen height is used.
			if(params.height==0)params.height=MyEnvironment.ScreenH;
            break;
		case MORE_STATE_NORMAL:
			params = mFootDesFrame.getLayoutParams();
            params.height=mMoreViewHeight;
            mFootDesFrame.setLayoutParams(params);
            mFootDesFrame.setPadding(0, 0, 0, 0);
            mFootDesFrame.setVisibility(View.VISIBLE);
            mFootDes.setText(R.string.footer_more);
            mFootDes.setTextColor(this.getResources().getColor(R.color.gray));
			mFootDes.setBackgroundResource(R.drawable.list_item_selector);
			mFootDes.setEnabled(true);
			break;
		case MORE_STATE_GONE:
			mFootDesFrame.setVisibility(View.GONE);
			break;
		}
	}
	
	private void resetFootFuncStr(){
		// Reads mAdapter without a null check, so an adapter must be set. With mFootFuncOnlyEmpty,
		// a list that has items leaves the footer as it is.
		if(!mFootFuncOnlyEmpty || mAdapter.getCount()==0){
			if(MORE_STATE_FULL==mMoreState){
				if (mAdapter.getCount() == 0) {
					mFootDesFrame.setPadding(MyEnvironment.PxDip10 * 2, 0,
							MyEnvironment.PxDip10 * 2, 0);
					mFootDes.setBackgroundResource(R.drawable.bg_unit_foot_selector);
				} else {
					mFootDesFrame.setPadding(0, 0, 0, 0);
					mFootDes.setBackgroundResource(R.drawable.list_item_selector);
				}
			}
			else if(MORE_STATE_GONE==mMoreState){
				ViewGroup.LayoutParams params = mFootDesFrame.getLayoutParams();
				params.height=mMoreViewHeight;
				mFootDesFrame.setPadding(0, 0, 0, 0);
			}
			else if(MORE_STATE_EXACTLY==mMoreState){
				// EXACTLY with no items returns here and keeps the current text and gravity.
				if(mAdapter.getCount()==0)return;
				
				ViewGroup.LayoutParams params = mFootDesFrame.getLayoutParams();
				if(params.height<=mMoreViewHeight)params.height=mMoreViewHeight;
			}
		
			((FrameLayout.LayoutParams)mFootDes.getLayoutParams()).gravity=mAdapter.getCount()==0?Gravity.CENTER_VERTICAL:Gravity.TOP;
			if(MORE_STATE_FULL!=mMoreState)
				mFootDes.setBackgroundResource(R.drawable.list_item_selector);
			mFootDes.setText(mFootFuncStr + "  >>");
			mFootDes.setTextColor(this.getResources().getColor(R.color.gray));
			
			mFootDesFrame.setVisibility(View.VISIBLE);
			mFootDes.setEnabled(true);
		}
	}
	
	private void showEmptyDes(){
		mFootDes.setText(mEmptyStr);
		mFootDes.setTextColor(this.getResources().getColor(R.color.foot_empty_txt));
		mFootDes.setBackgroundDrawable(null);
		mFootDesFrame.setPadding(0, 0, 0, 0);
		// Disabled so touches on the empty message do not produce footer clicks.
		mFootDes.setEnabled(false);
		mFootDesFrame.setVisibility(View.VISIBLE);
	}
	
	private void setFootRefreshing(){
		mFootDes.setText(R.string.pull_to_refresh_refreshing_label);
        mFootProgress.setVisibility(View.VISIBLE);
        mFootRefreshing=true;
	}
	
	/**
	 * viewClickSrc is the id of the view the outer listener received. After a header refresh the
	 * list scrolls past the header; after a footer load the position stays; any other id scrolls
	 * past the header only when there is one header.
	 */
	public void onOutterTaskComplete(boolean loadmore,int viewClickSrc) {
		setVerticalScrollBarEnabled(mAdapter.getCount()>=BOUND_VERTICAL_SCROLL);
		resetHeader(REFRESH_HIDE);
		setFooter(loadmore);
		if(viewClickSrc==R.id.headview){
			setSelection(1);
		}
		else if(viewClickSrc!=R.id.footview && getHeaderViewsCount()==1){
			setSelection(1);
		}
    }
	
	private class OnInnerClickListener implements View.OnClickListener{
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.headview:
				// A header click restarts the refresh when idle, or when the current one started
				// more than 3000 ms ago; in every case the click is forwarded.
				if(mRefreshState != REFRESH_ING
					|| System.currentTimeMillis()-mLastRefreshTime>3000)
					resetHeader(REFRESH_ING);
				break;
			case R.id.footview:
				if (mMoreState == MORE_STATE_NORMAL) {
					setFootRefreshing();
				}
				else if(mFootFuncStr!=null){
					//clear footer
					v=new TextView(v.getContext());
					v.setId(R.id.foot_func_other);
				}
				break;
			default:
				// Clicks on other views are not forwarded.
				return;
			} 
			
			if(mOutterClickListener!=null){
                mOutterClickListener.onClick(v);
            }
		}
	}
	
	public void setEmptyStr(String text){
		// Compared by reference. The empty text and the function string exclude each other; the
		// text shows on the next setFooter, while setEmptyStrNow shows it at once.
		if(mEmptyStr!=text){
			resetFooter(mMoreState);
		}
		mFootFuncStr=null;
		mEmptyStr=text;
	}
	
	public void setEmptyStrNow(String text){
		mFootFuncStr=null;
		mEmptyStr=text;
		showEmptyDes();
	}
	
	public void setFootFuncStr(String text){
		// Clearing an existing function string resets the footer so its text and layout are
		// rebuilt.
		if(text==null && mFootFuncStr!=null){
			resetFooter(mMoreState);
		}
		mEmptyStr=null;
		mFootFuncStr=text;
	}
	public void setFootFuncStr(String text,boolean onlyShowIEmpty){
		setFootFuncStr(text);
		mFootFuncOnlyEmpty=onlyShowIEmpty;
	}
	
	public void setOutterClickListener(OnClickListener listener) {
		mOutterClickListener = listener;
	}
	
	public void setOnListScrollListener(OnListScrollListener listener){
		mOnListScrollListener=listener;
	}
	
	public void setRefreshViewShow(boolean show){
		mRefreshShow=show;
		// INVISIBLE keeps the header's space; with it hidden, a release collapses the header
		// instead of refreshing.
		mRefreshView.setVisibility(mRefreshShow?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Shows the refreshing header and scrolls to it, without notifying the outer listener.
	 */
	public void requestRefreshingView(){
		if(mRefreshState!=REFRESH_ING)resetHeader(REFRESH_ING);
		setSelection(0);
	}
	
	private class AnimationRun implements Runnable{
		/**
		 * The step is a fifth of the header's height when the runnable is built, or 20 px if that
		 * is 0. Example: 90 px shrinks by 18 every 10 ms, five steps, then scrolls past the
		 * header.
		 */
		int oriInterval=(mRefreshView.getHeight())/5;
		public AnimationRun(){
			if(oriInterval==0)oriInterval=20;
		}
		public void run() {
			ViewGroup.LayoutParams params=mRefreshView.getLayoutParams();
			if(params.height>0){
				params.height=(params.height>oriInterval?(params.height-oriInterval):0);
				mRefreshView.setLayoutParams(params);
	            if(params.height>0){
	            	mRefreshView.postDelayed(this, 10);
	            }
	            else{
	            	setSelection(1);
	            }
			}
		}
	}
	
	/**
	 * Only called from onScroll while no refresh is running.
	 */
	public interface OnListScrollListener{
		void onScroll(int firstVisibleItem, int visibleItemCount);
	}
	
}
