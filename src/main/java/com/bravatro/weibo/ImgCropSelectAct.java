/*
 * Obtains a picture from the camera or the gallery and hands it to an OnBmpPersistSave listener.
 * The static imgSelect helpers start this screen and store the listener in CacheService under
 * "OnBmpSave", where onCreate reads it. A picture that already fits the target width and height is
 * returned as is; a larger one is shown in an ImageCroper, and the crop is delivered when the user
 * confirms. The camera output file and the listener are saved across recreation, so a restored
 * screen can still handle the pending picker result.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.AlertDlgSel;
import com.bravatro.weibo.widget.ImageCroper;

import java.io.File;

//a).小于限定区域,不裁剪直接返回 b).大于限定区域裁剪 c).接收外部参数
public class ImgCropSelectAct extends BaseActivity implements View.OnClickListener {
	private ImageCroper mImageCroper;
	int mDestW, mDestH;
	boolean mCameraFrom;// 用区分是相机还是相册
	OnBmpPersistSave mBmpSaveListener;
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			Bitmap bitmap = mImageCroper.getCropedImage();
			// The cropped bitmap is taken first, then the cropper's own memory is released.
			mImageCroper.dispose();//********释放内存
			
			if (mBmpSaveListener != null) {
				mBmpSaveListener.onBmpSave(bitmap);
			}
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.line_layout, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,
				"图片裁切");

		findViewById(R.id.back).setOnClickListener(this);
		TextView v = (TextView) findViewById(R.id.submit);
		v.setText("选用");
		v.setOnClickListener(this);
		
		mImageCroper = new ImageCroper(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);// 宽 高
		
		mImageCroper.setLayoutParams(lp);

		((LinearLayout) findViewById(R.id.layout_parent)).addView(mImageCroper);
		// onSaveInstanceState writes the listener back under the same key, so a recreated screen
		// can read it again.
		mBmpSaveListener = (OnBmpPersistSave) CacheService.get("OnBmpSave", true);//取保存的位图保存方法
		Intent it = getIntent();//取比例
		// Targets default to 320×240 when the caller passes no size.
		mDestW = it.getIntExtra("WRatio", 320);
		mDestH = it.getIntExtra("HRatio", 240);
		mCameraFrom = it.getBooleanExtra("CameraFrom", true);// 取默认值
		// A recreated screen takes back the listener and the camera file saved below and waits
		// for the result of the picker already open.
		if(savedInstanceState != null)
			mFileCamera = (File) savedInstanceState.getSerializable("FileCamera");
		else if(mCameraFrom)
			startToCameraActivity();
		else
			startToMediaActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without the saved file, a recreated screen could not find the photo the camera wrote.
		outState.putSerializable("FileCamera", mFileCamera);
		CacheService.set("OnBmpSave", mBmpSaveListener);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick closes the screen without calling the listener.
		if (resultCode != Activity.RESULT_OK) {
			finish();
			return;
		}
		Bitmap originBmp = null;
		Uri uri = null;
		
		try {
			// For the camera, the file given as output is checked first; the returned intent's
			// data is the fallback.
			if (requestCode == 100) {
				
				if (mFileCamera != null && mFileCamera.exists()) //先检测file
					uri = Uri.fromFile(mFileCamera);
				else if (data != null)
					uri = data.getData();
			} else if (requestCode == 101) {
				uri = data.getData();
			}
			if (uri != null) {
				// Any exception while decoding is printed and leaves originBmp null, which closes
				// the screen below.
				originBmp = AppHelper.getOrientationNormalBmp(uri, getContentResolver());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (originBmp != null) {
			// Both sides must fit. A 300×200 picture against 320×240 is returned unchanged, while
			// a 640×480 one goes to the cropper.
			if (mDestW >= originBmp.getWidth()
					&& mDestH >= originBmp.getHeight()) {
				finish();
				if (mBmpSaveListener != null) {
					mBmpSaveListener.onBmpSave(originBmp);
				}
			}else{
				// The ratio is set before the image so the crop frame uses the target proportions.
				mImageCroper.setRatio(mDestW, mDestH);
				mImageCroper.setImage(originBmp);
			}
		}else
			finish();
	}

	// 启动照相程序
	File  mFileCamera;
	private void startToCameraActivity() {
		// The camera starts only when external storage is mounted.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The same file name is reused, so each capture overwrites the previous one.
			mFileCamera = new File(MyEnvironment.APP_TMP_PATH, "camera.jpg");
			Uri localUri = Uri.fromFile(mFileCamera);
			// "output" is the MediaStore EXTRA_OUTPUT key, so the camera writes the full image to
			// this file.
			localIntent.putExtra("output", localUri);
			startActivityForResult(localIntent, 100);
		}
	}

	private void startToMediaActivity() {//相册
		Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Intent localIntent = new Intent(Intent.ACTION_PICK, localUri);
		startActivityForResult(localIntent, 101);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mImageCroper!=null){
			mImageCroper.dispose();
		}
	}
	public interface OnBmpPersistSave{//持久保存
		public void onBmpSave(Bitmap bmp);
	}
	
	/**
	 * Shows a source chooser. Choice 0 means camera, and portrait mode asks for a 180×180 target
	 * instead of 320×240. The caller's onActivityResult receives request code 100.
	 */
	public static void imgSelect(final Activity activity, final boolean portrait,
			final OnBmpPersistSave l) {

		new AlertDlgSel(activity, "图片来源",
				new String[] { "相机拍摄", "手机相册" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent q = new Intent(activity, ImgCropSelectAct.class);
						q.putExtra("CameraFrom", which == 0)
						.putExtra("WRatio", portrait ? 180 : 320)
						.putExtra("HRatio", portrait ? 180 : 240);
						if (l != null) {// 通过原始接口
							CacheService.set("OnBmpSave", l);
						}

						activity.startActivityForResult(q, 100);
					}
				});
	}
	
	//FromCamera
	public static void imgSelect(final Activity activity, int width ,
			int height , int  isFromCamera , final OnBmpPersistSave l) {
				// isFromCamera == 0 selects the camera. The size is passed only when both values
				// are positive; otherwise the 320×240 defaults apply.
				Intent q = new Intent(activity, ImgCropSelectAct.class);
				q.putExtra("CameraFrom", isFromCamera==0);
				if(width>0 && height>0){//大于限定区域裁剪
					q.putExtra("WRatio", width ).putExtra("HRatio",height );
				}	

				if (l != null) {// 通过原始接口
					CacheService.set("OnBmpSave", l);
				}

				activity.startActivityForResult(q, 100);

	}
	

}
