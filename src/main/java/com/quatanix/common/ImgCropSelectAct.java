/*
 * Lets the user take a photo or pick one from the gallery, then either crops it to the requested
 * ratio or uses it as is, writes the result to a cache file and hands the bitmap and path to a
 * callback. imgSelect shows the choice dialog, stores the callback in BeanCache and starts this
 * activity, whose onCreate takes the callback back and launches the camera or picker.
 * onActivityResult decodes the returned image and decides whether cropping is needed, and the
 * action bar button finishes a crop through setResult.
 */
package com.quatanix.common;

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

import com.quatanix.R;
import com.widget.AlertDlg;
import com.widget.LibApp;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.support.BaseActivity;
import com.widget.support.ImageCroper;
import com.widget.util.Helper;

import java.io.File;

public class ImgCropSelectAct extends BaseActivity implements View.OnClickListener{
	/**
	 * Requested crop width and height, 320 by 240 when the extras are absent.
	 */
	int mDestW, mDestH;
	boolean mCameraFrom;
	/**
	 * Output file given to the camera; saved across recreation so the capture can still be found.
	 */
	File mFileCamera;
	private ImageCroper mImageCroper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("图片裁切");
		setActionBarTxtR("选用");
		mImageCroper = new ImageCroper(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mImageCroper.setLayoutParams(params);
		this.setContentView(mImageCroper);
		Intent intent = getIntent();
		mDestW = intent.getIntExtra("WRatio", 320);
		mDestH = intent.getIntExtra("HRatio", 240);
		mCameraFrom = intent.getBooleanExtra("CameraFrom", true);
		// Read once here, so imgSelect must store the callback before launching. A recreated
		// screen takes back the callback and the camera file saved below and waits for the
		// result of the picker already open.
		imgSelectCallback = BeanCache.get().getOnce(ImgSelectCallback.class);
		if (savedInstanceState != null)
			mFileCamera = (File) savedInstanceState.getSerializable("FileCamera");
		else if (mCameraFrom)
			startToCameraActivity();
		else
			startToMediaActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("FileCamera", mFileCamera);
		// Puts the callback back in the cache so that onCreate in the recreated instance can read
		// it again.
		BeanCache.get().put(ImgSelectCallback.class.getSimpleName(), imgSelectCallback);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.action_bar_txtR) {
			// The confirm button takes the cropped area from the cropper.
			setResult(mImageCroper.getCropedImage());
		}
	}
	
	public interface ImgSelectCallback {
		public void onSelect(Bitmap bmp, String filename);
	}

	ImgSelectCallback imgSelectCallback;
	/**
	 * Writes bmp to the same cache file every time, overwriting the previous image, then reports
	 * the bitmap and path and closes.
	 */
	private void setResult(Bitmap bmp) {
		File f = new File(LibApp.CACHE_DIR + "/imageCroper.jpg");
		Helper.bmpOutput(bmp, f);
		imgSelectCallback.onSelect(bmp, f.getAbsolutePath());
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or failed pick closes the screen without calling the callback.
	    if (resultCode != Activity.RESULT_OK) {
	    	finish();
	    	return;
	    }
	    
	    Uri uri = null;
	    Bitmap mSrcBitmap = null;
	    try {
	        if (requestCode == 100) { //从相机跳转过来的
	        	// The file the camera wrote is preferred, with the returned data URI used when
	        	// that file is missing.
	        	if (mFileCamera != null && mFileCamera.exists()) {
	        		uri = Uri.fromFile(mFileCamera);
	        	} else if (data != null) {
	        		uri = data.getData();
	        	}
	        } else if (requestCode == 101) { //从相册跳转过来的
	        	uri = data.getData();
	        }
	        
	        if (uri != null) {
	        	// Any decoding exception leaves the bitmap null, which closes the screen below.
	        	mSrcBitmap = ViewHelper.getOrientationNormalBmp(uri, getContentResolver());
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    if (mSrcBitmap != null) {
	    	// Crops only when the image exceeds the target in either dimension: with 320x240, a
	    	// 640x480 photo opens the cropper while a 300x200 one is returned directly.
	    	if (mDestW < mSrcBitmap.getWidth() || mDestH < mSrcBitmap.getHeight()) {
				mImageCroper.setRatio(mDestW, mDestH);
				mImageCroper.setImage(mSrcBitmap);
	    	} else {
	    		setResult(mSrcBitmap);
	    	}
	    } else {
	    	finish();
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImageCroper != null) {
			mImageCroper.dispose();
			mImageCroper = null;
		}
	}
	
	private void startToCameraActivity() {
		// Without mounted external storage no capture is started.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mFileCamera = new File(LibApp.CACHE_DIR, "camera_capture.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileCamera));
			startActivityForResult(intent, 100);
		}
	}

	private void startToMediaActivity() {
		Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Intent i = new Intent(Intent.ACTION_PICK, externalUri);
		startActivityForResult(i, 101);
	}

	public static void imgSelect(final Activity activity, final int widthExpect, final int heightExpect, final ImgSelectCallback callback) {
		AlertDlg dlg = new AlertDlg(activity, new String[] {"相机拍摄", "手机相册"}, null, false);
		dlg.setClickListener(new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(activity, ImgCropSelectAct.class);
                // Choice 0 is the camera and 1 the gallery.
                it.putExtra("CameraFrom", which == 0).putExtra("WRatio", widthExpect).putExtra("HRatio", heightExpect);
            	BeanCache.get().put(ImgSelectCallback.class.getSimpleName(), callback);
                activity.startActivity(it);
            }
		}).show();
	}
}
