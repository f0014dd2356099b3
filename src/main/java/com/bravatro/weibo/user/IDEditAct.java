/*
 * Collects a real-name verification: the user types a name and an ID card number, then picks front
 * and back photos of the card. Each photo is watermarked before it is shown. Picking goes through
 * ImgCropSelectAct.imgSelect with one of two OnBmpPersistSave callbacks, which store the stamped
 * bitmaps in mPosBitmap and mNegBitmap. Submitting checks the fields on the UI thread. LoadAsync
 * then checks the card format in the background, uploads both images through submit, and sends the
 * name, number and returned image ids through UserService.updateCfid. On success it returns
 * RESULT_OK to the caller, drops the cached host user info and closes.
 */
package com.bravatro.weibo.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.ImgCropSelectAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.ByteArrayOutputStream;

import com.widget.extend.TextCountExistWatcher;

public class IDEditAct extends BaseActivity implements View.OnClickListener{

	/**
	 * Watermarked front and back card images. They stay null until picked, and onClick will not
	 * start the upload while either one is null.
	 */
	Bitmap mPosBitmap = null;
	Bitmap mNegBitmap = null;
	
	/**
	 * Image ids returned by the two uploads in submit, later passed to updateCfid.
	 */
	String image_id1;
	String image_id2;
	AccountInfo mAccountInfo;
	AutoCompleteTextView mEditName;
	AutoCompleteTextView mEditCard;
	
	/**
	 * Receives the cropped front image and widens its parent frame to 3:2 of the current height:
	 * height 200 gives width 300, and integer division makes 201 give 301. It then stamps the
	 * bitmap and shows it. A null bitmap changes nothing.
	 */
	ImgCropSelectAct.OnBmpPersistSave profilePosi = new ImgCropSelectAct.OnBmpPersistSave() {		
		@Override
		public void onBmpSave(Bitmap bmp){
   			if(bmp!=null){
   				ImageView id = (ImageView)findViewById(R.id.positive_id);
   				View parent = (View)id.getParent();
   				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) parent.getLayoutParams();
   				layout.width = layout.height*3/2;
   				parent.setLayoutParams(layout);
   				mPosBitmap=getDefaultConver(bmp);
   				id.setImageBitmap(mPosBitmap);   				
   			}			
		}
	};
	
	/**
	 * Same steps as profilePosi, but for the back image view and mNegBitmap.
	 */
	ImgCropSelectAct.OnBmpPersistSave profileNega = new ImgCropSelectAct.OnBmpPersistSave() {	
		@Override
		public void onBmpSave(Bitmap bmp){
   			if(bmp!=null){
   				ImageView id = (ImageView)findViewById(R.id.negative_id);
   				View parent = (View)id.getParent();
   				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) parent.getLayoutParams();
   				layout.width = layout.height*3/2;
   				parent.setLayoutParams(layout);
   				mNegBitmap=getDefaultConver(bmp);
   				id.setImageBitmap(mNegBitmap);   				
   			}			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.identify_edit, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT, "实名认证");
		// Account info read from CacheService under the AccountInfo class's simple name.
		mAccountInfo = (AccountInfo) CacheService.get(AccountInfo.class.getSimpleName(), true);
		loadControls();
	}
	
	private void loadControls(){
		// All seven ids route to onClick, and the reverse loop order has no effect on the result.
		int[] array = {R.id.back, R.id.name_del, R.id.card_del, R.id.positive_id, R.id.negative_id, R.id.submit, R.id.refer};
		for(int i=array.length-1; i>-1; i--){
			findViewById(array[i]).setOnClickListener(this);
		}
		mEditName = (AutoCompleteTextView)findViewById(R.id.name_edit);
		mEditCard = (AutoCompleteTextView)findViewById(R.id.card_edit);
		// Each TextCountExistWatcher shows the matching clear button only while its field holds
		// text.
		mEditName.addTextChangedListener(new TextCountExistWatcher() {			
			@Override
			public void onExistChanged(boolean exist) {
				findViewById(R.id.name_del).setVisibility(exist?View.VISIBLE:View.GONE);
			}
		});
		mEditCard.addTextChangedListener(new TextCountExistWatcher() {			
			@Override
			public void onExistChanged(boolean exist) {
				findViewById(R.id.card_del).setVisibility(exist?View.VISIBLE:View.GONE);
			}
		});
	}
	
	/**
	 * Draws into the given bitmap itself and returns that same instance. It first lays a
	 * translucent dark layer (alpha 150 over RGB 30,30,30), then draws white centred text of size
	 * 30 on a canvas rotated 40 degrees. The anchors (w/2, 0) and (w/2, h/2) are in rotated
	 * coordinates, so both lines slant across the image.
	 */
	private Bitmap getDefaultConver(Bitmap bm){   		
   		Canvas canvas=new Canvas(bm);
   		canvas.drawARGB(150,30,30,30);
   		int w=bm.getWidth();
   		int h=bm.getHeight();

   		Paint paint=new Paint();
   		paint.setTextSize(30);
   		paint.setColor(getResources().getColor(R.color.white));
   		paint.setTextAlign(Paint.Align.CENTER);
   		canvas.rotate(40);
   		canvas.drawText("仅限本应用认证使用", w/2, 0, paint);
   		canvas.drawText("仅限本应用认证使用", w/2, h/2, paint);
   		canvas.save(Canvas.ALL_SAVE_FLAG);
   		canvas.restore();
		return bm;   		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
		case R.id.refer:
			// Both submit buttons share these checks and stop at the first failure: card number
			// non-empty, then front image chosen, then back image chosen. The name is not checked
			// here, and the card format is only checked later in LoadAsync.
			String cfid = mEditCard.getText().toString().trim();
			if(cfid==null||cfid.equals("")){
				mEditCard.requestFocus();
				Toast.makeText(this, "身份证不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(mPosBitmap==null){
				Toast.makeText(this, "身份证正面未选择", Toast.LENGTH_SHORT).show();
				break;
			}
			if(mNegBitmap==null){
				Toast.makeText(this, "身份证反面未选择", Toast.LENGTH_SHORT).show();
				break;
			}
			LoadAsync task = new LoadAsync(IDEditAct.this);
			task.execute();
			break;
		// Emptying a field also hides its clear button again through the watchers.
		case R.id.name_del:
			mEditName.setText(null);
			break;
		case R.id.card_del:
			mEditCard.setText(null);
			break;
		// The callback passed decides which side, front or back, receives the cropped image.
		case R.id.positive_id:
			ImgCropSelectAct.imgSelect(IDEditAct.this, false, profilePosi);
			break;
		case R.id.negative_id:
			ImgCropSelectAct.imgSelect(IDEditAct.this, false, profileNega);
			break;
		}
		
	}
	

	/**
	 * Runs from LoadAsync.doInBackground. Each present bitmap is compressed to JPEG at quality 80
	 * and uploaded with its own tag and the cached uid. A failed compression returns false before
	 * any later upload or the update call. The returned ids are kept in fields, so they outlive a
	 * single call.
	 */
	private Boolean submit(LoadAsync task){
		Bitmap bitmap = mPosBitmap;
		UserService service = new UserService();
		// The task holds the same UserService that performs the uploads below.
		task.setService(service);
		if(bitmap!=null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)){
				return false;
			}
			image_id1 = service.uploadImgProfile("cfid1", baos.toByteArray(), CacheService.getUid(), null, bitmap.getWidth(), bitmap.getHeight());
		}
		bitmap = mNegBitmap;
		if(bitmap!=null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)){
				return false;
			}
			image_id2 = service.uploadImgProfile("cfid2", baos.toByteArray(), CacheService.getUid(), null, bitmap.getWidth(), bitmap.getHeight());
		}
		
        // Name and number are read here, and the boolean from updateCfid becomes the task result.
        String Name = mEditName.getText().toString().trim();
		String cfid = mEditCard.getText().toString().trim();
		return service.updateCfid(Name, cfid, image_id1, image_id2);
	}
	
	
	/**
	 * Background submit task. bExistCard records whether the card number passed the format check,
	 * which lets onPostExecute tell a format error apart from a failed upload or update.
	 */
	private class LoadAsync extends LoaderAsyncTask{
		boolean bExistCard;
		public LoadAsync(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String cfid = mEditCard.getText().toString().trim();
			mService = new UserService();
			// A bad format skips all network work and returns false.
			bExistCard = ValidateHelper.checkIDCard(cfid);
			if(bExistCard){
				return submit(this);
			}else{
				return false;
			}
		}
		
		/**
		 * On success it sets the success message, returns an intent with the Choice extra, removes
		 * the HostUserInfo entry from BeanCache and finishes. A format failure overrides the
		 * message. A false result with a valid format sets no message here. The base onPostExecute
		 * runs last in every case.
		 */
		protected void onPostExecute(Boolean result) {
			if(result){
				mToastStr = "实名认证保存成功!";
				Intent intent = new Intent();
				intent.putExtra("Choice", "刷新");
				setResult(RESULT_OK, intent);
				BeanCache.get().remove("HostUserInfo");
				finish();
			}
			if(!bExistCard)
				mToastStr = "身份证号格式错误";
			super.onPostExecute(result);
		}
	}
	
}
