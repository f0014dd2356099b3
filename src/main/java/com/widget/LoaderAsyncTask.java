/*
 * Base AsyncTask for loading list data where only one loader is current at a time: each
 * constructor stops the task held in the static _loaderAsyncTask and registers itself in its
 * place. onPreExecute shows a loading indicator chosen by the clicked view id and the toast flags.
 * Subclasses fill mListData and mService in the background, and onPostExecute pushes the data into
 * taskAdapter, picks an error text, and then either shows that text or dismisses the indicator.
 * requestStop sets mRequestStop, which makes onPostExecute skip the data update while still
 * notifying the adapter and handling the toast.
 */
package com.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.widget.service.Service;

import java.util.List;

/**
 * 任务类务区别于 {@link Service Service}：Service任务可同时执行多个，LoaderAsyncTask
 * 任务同时执行1个， 通过{@link #LoaderAsyncTask(Context, int) LoaderAsyncTask()} 自动取消上一个任务。
 * 当Service 任务与界面数据更新， Service应设置为界面Adapter 的成员变量， 实现数据自动更新（通过同步方法
 * {@link RecyBaseAdapter#setListItems(List)
 * RecyBaseAdapter.setListItems()}
 */
public abstract class LoaderAsyncTask extends AsyncTask<Void, Void, Boolean> {
	protected Service 			mService;
	protected List<?>			mListData;
	protected int 				mViewClicked = -1;

	static LoaderAsyncTask		_loaderAsyncTask;
	protected boolean			mRequestStop;
	protected boolean			mIsFloatToast = true;
	protected boolean			isShowToast = true;
	Context 					mContext;
	protected RecyBaseAdapter<?, ?> taskAdapter;
	protected String 			mToastStr;
    protected ToastDisplay 		mToast;
    protected boolean			mDoFreshen;

    int mTitle=R.string.txt_loading;

    public LoaderAsyncTask(Context context){
		this(R.string.txt_loading,context);
    }
    public LoaderAsyncTask(int resourTitle, Context context){
    	this(context, resourTitle, true);
    }
	/**
	 * Passes context and viewId to the old task so it can tell its adapter the load finished when
	 * the new request comes from another screen or control; refresh and pull-head ids also set
	 * mDoFreshen.
	 */
	public LoaderAsyncTask(Context context, int viewId) {
		mContext  = context;
		if (_loaderAsyncTask != null)
			_loaderAsyncTask.requestStop(context, viewId);
		_loaderAsyncTask =  this;
        mViewClicked = viewId;
		if(mViewClicked == R.id.refresh || mViewClicked == R.id.refresh_pull_head){
			mDoFreshen = true;
		}
	}
    public LoaderAsyncTask(Context context, int resourTitle, boolean isFloatToast) {
    	mContext  = context;
    	if (_loaderAsyncTask != null)
    		_loaderAsyncTask.requestStop();
    	_loaderAsyncTask =  this;
		mIsFloatToast = isFloatToast;
        mTitle = resourTitle;
	}

	public LoaderAsyncTask setToastShow(boolean isShow){
		isShowToast = isShow;
		return this;
	}

	/**
	 * Pull-head and pull-foot loads get no indicator, and neither do tasks with isShowToast false.
	 * Otherwise an Activity context gets a popup toast, any other context a custom toast, and
	 * mIsFloatToast false gives a progress dialog.
	 */
	protected void onPreExecute() {
		// 上拉,下拉刷新时不提示对话框
		if ( mViewClicked != R.id.refresh_pull_head
			 && mViewClicked != R.id.refresh_pull_foot) {
			if(!isShowToast) {
			}else if (mIsFloatToast) {

				if (mContext instanceof Activity)
					mToast = ToastPopWnd.get((Activity) mContext);
				else
					mToast = CustomToast.createToast(mContext, mTitle);
			}
			else
				mToast = new ToastProgressDlg(mContext, mTitle);
		}
		if (mToast != null)
			mToast.show();
	}
	
	protected void onPostExecute(Boolean success) {
		// A null result counts as failure.
		if(success == null) success = false;
		if (!mRequestStop) {
			// 在UI线程中（需要更新UI）有效
			if (taskAdapter != null) {
				if(mService == null){
					taskAdapter.setListItems(mListData);
				}else{
					// When the service reports a fresh list, the items are replaced even on
					// failure; otherwise they are appended only on success, as for the next page.
					if(mService.listAfresh()){
						taskAdapter.setListItems(mListData);
					}else if(success){
						taskAdapter.addItems(mListData);
					}
					// A service error text overrides any earlier mToastStr; the generic message is
					// used only when nothing else was set and the load failed.
					if (mService.isErr()) {
					    mToastStr = mService.getErrDes();
					} else if (!success && mToastStr == null) {
							mToastStr = "连接服务出现错误 ！";
					}
				}
				
			} else {
				if (!success && mService!=null) {
				    if (mToastStr == null && mService.getErrDes() != null)
				        mToastStr = mService.getErrDes();
				    if (mToastStr == null)
						mToastStr = "连接服务出现错误 ！";//network err
				}
			}
			if (Logger.isDebug() && mService == null && !isNullService){
				Logger.w("LoaderAsynTask service not set or not deep runned");
			}
		}
		
		// 拉到顶，拉到底
		if (taskAdapter != null)
			taskAdapter.notifyGetDataFinished(mViewClicked);
		// 提示信息不为空时显示提示信息，否则取消提示
		if (mToastStr != null) {
			// With no indicator, a plain Android Toast carries the message.
			if (mToast != null)
				mToast.show(mToastStr, Toast.LENGTH_SHORT);
			else 
				Toast.makeText(mContext, mToastStr, Toast.LENGTH_SHORT).show();
		} else if (mToast != null){
			mToast.cancel();
		}
	}

	public boolean isActive() {
		Status st = getStatus();
		return (st == Status.PENDING || st == Status.RUNNING);
	}
	public boolean isClickRefresh() {
		return mViewClicked ==R.id.refresh || mViewClicked ==R.id.refresh_pull_head;
	}

	private boolean isNullService;
    public void setNullService(){
		isNullService = true;
	}
	/**
	 * Returns false for null; PENDING counts as active, so a created but unstarted task is active
	 * too.
	 */
	public static boolean isActive(AsyncTask task) {
		if (task != null) {
			Status st = task.getStatus();
			return (st == Status.PENDING || st == Status.RUNNING);
		}
		return false;
	}

	public static boolean isActiveCurTask() {
		return isActive(_loaderAsyncTask);
	}

	public void setService(Service service) {
		mService = service;
	}

	public int getPageRowIndex() {
		// Paging offset: a pull-foot load starts after the rows already held, and any other load
		// starts at 0; pull-foot needs taskAdapter to be set.
		return mViewClicked == R.id.refresh_pull_foot ? taskAdapter.getDataSize() : 0;
	}
	protected void cancelShow() {
		if (mToast != null){
			mToast.cancel();
		}
	}
	/** cancel 显示 "正在访问...."，停止task 运行 */
	public void requestStop() {
		// The flag and the service stop apply even when the task has already finished;
		// cancel(true) may interrupt doInBackground.
		mRequestStop = true;
		if (mService != null)
			mService.requestStop();
		if (isActive()) {
			if (mToast != null){
				mToast.cancel();
			}
			cancel(true);
		}
	}
	/**
	 *  新的request 执行，关闭上一请求，但当新请求的设控件为新设控件时，需要将{@link #taskAdapter} 设置数据完成!
	 */
	public void requestStop(Context context, int viewId) {
		mRequestStop = true;
		if (mService != null)
			mService.requestStop();
		if (isActive()) {
			if (mToast != null){
				mToast.cancel();
			}
			cancel(true);
			// Only when the new request comes from another context or view is the adapter told its
			// load finished; for the same one, the new task will notify it itself.
			if(taskAdapter != null && (mContext != context || mViewClicked != viewId)){
				taskAdapter.notifyGetDataFinished(mViewClicked);
			}
		}
	}
}
