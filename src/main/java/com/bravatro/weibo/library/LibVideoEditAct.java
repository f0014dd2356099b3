/*
 * Edits one library video: its elite and top flags and its description, sending only what changed.
 * The VBlog and the calling page's adapter arrive through CacheService, under VBlog's simple name
 * and "LibVideoAdapter", and the library id through the LibId extra; the page closes when any of
 * them is missing. On success AsyncClick writes the new flags and description back into the shared
 * VBlog. In first-accept mode it also removes the video from the caller's adapter and expires the
 * pending and video list caches.
 */
package com.bravatro.weibo.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.GenericService;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/** 视频筛编辑页面 */
public class LibVideoEditAct extends Activity implements View.OnClickListener {
	long mLibId;
	EditText desEdit;
	VBlog mBlog;
	View checkElite;
	View checkTop;
	LibraryVideoAdapter mAdapterPrev;
	/**
	 * True when opened from the auditing tab; the submit then also sends "pass", so saving accepts
	 * the video.
	 */
	boolean mFirstAccept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libarary_video_edit);
		
		Intent intent = getIntent();
		mLibId = intent.getLongExtra("LibId", -1);
		mBlog = (VBlog)CacheService.get(VBlog.class.getSimpleName(),/*touch*/true);
		mAdapterPrev = (LibraryVideoAdapter)
				CacheService.get("LibVideoAdapter",/*touch*/true);
		mFirstAccept = intent.getBooleanExtra("FirstAccept",false);
		// An id of 0 counts as missing here, as does a negative one.
		if(mBlog == null || mLibId <= 0 || mAdapterPrev == null) finish();
		else loadControls();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes closes the page without saving.
		finish();
		return true;
	}
	
	private void loadControls(){
		checkElite = findViewById(R.id.check_elite);
		checkTop = findViewById(R.id.check_top);
		desEdit = (EditText)findViewById(R.id.content);
		
		findViewById(R.id.sure).setOnClickListener(this);
		checkElite.setOnClickListener(this);
		checkTop.setOnClickListener(this);
		if(mBlog.desEdit != null)	desEdit.setText(mBlog.desEdit);
		// Both toggles start from the VBlog gene bits, and later comparisons test those same bits.
		if((mBlog.gene & VBlog.GENE_BIT_LIBRARY_ELITE) != 0)
			 checkElite.setSelected(true);
		if((mBlog.gene & VBlog.GENE_BIT_LIBRARY_TOP) != 0)
			 checkTop.setSelected(true);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.check_elite:
		case R.id.check_top:{
			v.setSelected(!v.isSelected());
		}break;
		case R.id.sure:{
			// Nothing differs when both flags match their bits and the trimmed text equals
			// desEdit, a null desEdit counting as empty; the page then closes without a request.
			if( ((mBlog.gene & VBlog.GENE_BIT_LIBRARY_ELITE)!=0) == checkElite.isSelected() &&
					((mBlog.gene & VBlog.GENE_BIT_LIBRARY_TOP)!=0) == checkTop.isSelected() &&
					desEdit.getText().toString().trim().equals(mBlog.desEdit == null?"" : mBlog.desEdit))
				finish();
			else
				new AsyncClick(this).execute();
		}break;
		}
	}
	
	private class AsyncClick extends LoaderAsyncTask{
		boolean changeElite, changeTop, changeDes;

		public AsyncClick(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			StringBuilder sBuilder = new StringBuilder();
			// Builds a comma-separated action list; a first accept that turns elite on and leaves
			// top alone gives "pass,gene".
			if(mFirstAccept) sBuilder.append("pass").append(",");
			if(((mBlog.gene & VBlog.GENE_BIT_LIBRARY_ELITE)!=0) != checkElite.isSelected()){
				sBuilder.append(checkElite.isSelected() ?
						"gene" : "ungene")
						.append(",");
				changeElite = true;
			}
			if(((mBlog.gene & VBlog.GENE_BIT_LIBRARY_TOP)!=0) != checkTop.isSelected()){
				sBuilder.append(checkTop.isSelected() ?
						"top" : "untop")
						.append(",");
				changeTop = true;
			}
			// Drops the trailing comma; an empty builder stays empty, so a description-only edit
			// sends an empty action string.
			if(sBuilder.length() > 0) sBuilder.setLength(sBuilder.length() - 1);
			String des = desEdit.getText().toString().trim();
			// des stays null when the text is unchanged, so the service receives a description
			// only when it was edited.
			if( ! des.equals(mBlog.desEdit == null ? "" : mBlog.desEdit))
				changeDes = true;
			else des = null;
			return service.doVideoAction(mLibId,mBlog.vId, sBuilder.toString(), des);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// 修改 mBlog 状态
				if(changeElite){
					if(checkElite.isSelected()) mBlog.gene |= VBlog.GENE_BIT_LIBRARY_ELITE;
					else mBlog.gene &= ~VBlog.GENE_BIT_LIBRARY_ELITE;
				}
				if(changeTop) {
					if(checkTop.isSelected()) mBlog.gene |= VBlog.GENE_BIT_LIBRARY_TOP;
					else mBlog.gene &= ~VBlog.GENE_BIT_LIBRARY_TOP;
				}
				if(changeDes){
					mBlog.desEdit = desEdit.getText().toString().trim();
					// Empty text is stored as null, matching how the comparisons treat a null
					// desEdit as empty.
					if(mBlog.desEdit.length() == 0) mBlog.desEdit = null;
				}
				// An accepted video leaves the pending list, so it is removed from the caller's
				// adapter; the notifyDataSetChanged below also redraws the flag edits made above.
				if(mFirstAccept){
					mAdapterPrev.removeItem(mBlog);
					//待审核缓存过期.
					GenericService.expireCache(mLibId+"PendBlog_",false);
					//采用和精视列表都会导致 状态 更新
					GenericService.expireCache("library_video_"+mLibId,false);
				}
				mAdapterPrev.notifyDataSetChanged();
				finish();
			}
		}
	}
}
