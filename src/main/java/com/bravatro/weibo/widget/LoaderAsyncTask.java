/*
 * Base background task for loading list data while showing a toast. A static reference tracks the
 * newest task, and each constructor stops the previous one, so only one load counts as current.
 * After the task runs, onPostExecute uses the fields that subclasses set (adapter, list data,
 * service). It replaces or appends adapter data, picks an error message, reports completion to the
 * adapter and the pull-refresh view, and then shows or dismisses the toast.
 */
package com.bravatro.weibo.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.service.Service;

import java.util.List;

public abstract class LoaderAsyncTask extends AsyncTask<Void, Void, Boolean> {
	protected ListBaseAdapter<?> mListAdapter;
	protected List<?> mListData;
	protected Service mService;
	protected PullRefreshScrollView mTaskPullRefreshScroll;
	protected boolean mRequestStop;
	protected String mToastStr;
	Context mContext;
	protected int mViewClicked=-1;
	protected boolean mDoFreshen,mIsFloatToast=true, isShowToast=true;
	int mTitle=R.string.txt_loading;
	protected ToastDisplay mToast;
	/**
	 * The most recently constructed task; every constructor stops the prior one before it replaces
	 * this reference.
	 */
	static LoaderAsyncTask _loaderAsyncTask;
	
	public LoaderAsyncTask(Context context, int viewSrc) {
		mContext=context;
		if(_loaderAsyncTask!=null){
			// Passing the context and source lets the old task skip completion notices when the
			// same screen and source start a new load.
			_loaderAsyncTask.requestStop(context, viewSrc);
		}
		_loaderAsyncTask=this;
		mViewClicked=viewSrc;
		// refresh and headview sources mark a full refresh.
		if(mViewClicked==R.id.refresh || mViewClicked==R.id.headview){
			mDoFreshen=true;
		}
	}
	
	public LoaderAsyncTask(Context context, int title, boolean floatToast) {
		mContext=context;
		if(_loaderAsyncTask!=null){
			// The prior task is stopped without a context or source, so it sends no completion
			// notice. mViewClicked stays -1, so onPreExecute shows a toast unless that is turned
			// off.
			_loaderAsyncTask.requestStop();
		}
		_loaderAsyncTask=this;
		this.mIsFloatToast=floatToast;
		mTitle=title;
	}
	
	public LoaderAsyncTask(Context context){
		this(R.string.txt_loading,context);
	}
	public LoaderAsyncTask(int title ,Context context){
		this(context,title,true);
	}

	/**
	 * 注意：该方法要在execute方法执行之前调用
	 * @param b 是否显示Toast
	 * @return 当前任务
	 */
	public LoaderAsyncTask setToastShow(boolean b){
		this.isShowToast = b;
		return  this;
	}
	
	@Override
	protected void onPreExecute() {
		//headview、footview以外的任务显示提示窗，非浮动提示则用进度对话框
		if(mViewClicked!=R.id.headview && mViewClicked!=R.id.footview && isShowToast){
			// For a floating toast, Activity contexts get a popup and other contexts get a custom
			// toast; otherwise a progress dialog is used.
			if(mIsFloatToast){
				if(mContext instanceof Activity)
					mToast = ToastPopWnd.get((Activity)mContext);
				else mToast = CustomToast.createToast(mContext, mTitle);
			}else {
				mToast = new ToastProgressDlg(mContext,mTitle);
			}
		}
		if(mToast!=null){
			mToast.show();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result counts as failure.
		if(result==null) result=false;
		// A stopped task skips the data update and message choice, but still sends the completion
		// notices and handles the toast below.
		if(!mRequestStop){
			//处理服务端（服务器以及有的Service中）异步任务
			if(mListAdapter!=null){
				if(mService==null){
					mListAdapter.setListItems(mListData);
				}else{
					// When listAfresh is true, the data is replaced; otherwise it is appended as
					// the next page, and only on success.
					if(mService.listAfresh()){
						mListAdapter.setListItems(mListData);
					}else if(result){//换页成功
						mListAdapter.addItems(mListData);
					}
					if(mService.isErr()){
						mToastStr = mService.getErrDes();
					}else if(!result && mToastStr==null){
						mToastStr = "连接服务出现错误 ！";
					}
				}
				mListAdapter.notifyDataSetChanged();
			}else if(!result && mService!=null){//不处理没有数据正常返回的情况，由子类自己处理
				if(mToastStr==null && mService.getErrDes()!=null){
					mToastStr = mService.getErrDes();
				}
				if(mToastStr==null){
					mToastStr = "连接服务出现错误 ！";
				}
			}
			if(Logger.isDebug() && mService==null && !isNullService){
				Logger.w("LoaderAsynTask service not set or not deep runned");
			}
		}
		
		if(mListAdapter!=null) mListAdapter.notifyGetDataFinished(mViewClicked);
		if(mTaskPullRefreshScroll!=null && mViewClicked==R.id.headview){
			mTaskPullRefreshScroll.onOutterTaskComplete();
		}
		// If a message exists, the task's toast shows it, or a system Toast does when no toast was
		// created (for example on headview loads). Otherwise the progress toast is dismissed.
		if(mToastStr!=null){
			if(mToast!=null) mToast.show(mToastStr, 0);
			else Toast.makeText(mContext, mToastStr, Toast.LENGTH_SHORT).show();
		}else if(mToast!=null){
			mToast.cancel();
		}
	}
	
	public boolean isActive(){
		Status status = this.getStatus();
		// PENDING and RUNNING count as active; FINISHED does not.
		if(status==Status.PENDING || status==Status.RUNNING )
			return true;
		return false;
	}
	public boolean isClickRefresh(){
		return mViewClicked==R.id.refresh || mViewClicked==R.id.headview;
	}
	private boolean isNullService;
	public void setNullService(){
		this.isNullService = true;
	}
	
	public static boolean isActive(AsyncTask asyncTask){
		if(asyncTask==null) return false;
		Status status = asyncTask.getStatus();
		if(status==Status.PENDING || status==Status.RUNNING )
			return true;
		return false;
	}
	/** 停止并丢开上一个任务 */
	public static void cancelPrev(){
		if(_loaderAsyncTask!=null){
			_loaderAsyncTask.requestStop();
			_loaderAsyncTask=null;
		}
	}
	/** 通知上一个任务停止 */
	public static void wishStopPrev(){
		// Unlike cancelPrev, this keeps the reference, so isActiveCurTask still reports on the
		// stopped task.
		if(_loaderAsyncTask!=null) _loaderAsyncTask.requestStop();
	}
	public static boolean isActiveCurTask(){
		if(_loaderAsyncTask==null) return false;
		Status status = _loaderAsyncTask.getStatus();
		if(status==Status.PENDING || status==Status.RUNNING )
			return true;
		return false;
	}
	
	public void setService(Service service){
		mService=service;
	}
	
	public int getPageRowIndex() {
		// Gives the row offset of the next page, and is nonzero only for footview loads. For
		// example, pageIndex 2 gives 32, which is raised to the list size if the list already
		// holds more (say 40). Needs mListAdapter to be set.
		if(mViewClicked==R.id.footview){
			int row= mListAdapter.getPageIndex()*16;
			if(mListAdapter.getListItems().size()>row) row=mListAdapter.getListItems().size();
			return row;
		}
		return 0;
	}
	
	protected void cancelShow(){
		if(mToast!=null) mToast.cancel();
	}
	
	public void requestStop(){
		// The flag and the service stop apply even when the task has already finished;
		// cancel(true) is used only while the task is pending or running.
		mRequestStop=true;
		if(mService!=null) mService.requestStop();
		if(isActive()){
			if(mToast!=null) mToast.cancel();
			this.cancel(true);
		}
	}
	/**
	 * 停止当前任务；若由其它界面或其它事件源引起，则通知列表和刷新视图加载结束
	 * @param invokeContext 发起停止的界面
	 * @param invokeEventSrc 发起停止的事件源
	 */
	public void requestStop(Context invokeContext, int invokeEventSrc){
		mRequestStop=true;
		if(mService!=null) mService.requestStop();
		if(isActive()){
			if(mToast!=null) {
				mToast.cancel();
			}
			this.cancel(true);//对应的就是doInBackground中的isCancelled()
			// Notices are sent only when the stop comes from a different screen or source; a
			// restart from the same pair leaves the list and scroll view to the new task's own
			// completion.
			if(mListAdapter!=null && 
					(mContext!=invokeContext || mViewClicked!=invokeEventSrc)){
				mListAdapter.notifyGetDataFinished(mViewClicked);
			}
			
			if(mTaskPullRefreshScroll!=null && 
					(mContext!=invokeContext || mViewClicked!=invokeEventSrc)){
				mTaskPullRefreshScroll.onOutterTaskComplete();
			}
		}
	}
	
}
