/*
 * Records video with the phone's own camera app and hands the result to CameraEffectAct. Normally
 * it shows a confirm layout with ok and cancel; with the "VIEW_INVISIBLE" extra it hides that
 * layout and starts the camera at once. Any result, including cancel, finishes this activity.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.ModelVideo;

/**
 * 用手机自带相机拍摄：本机录制失败时先询问; 用户自己选择时("VIEW_INVISIBLE")直接打开相机。
 * 拍好的视频转到特效界面。
 */
public class CameraLocalConfirmAct extends Activity implements View.OnClickListener {
	static final int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_local_confirm);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// Runs only on a fresh start, so recreating the activity does not open the camera a second
		// time.
		if (savedInstanceState == null && getIntent().getStringExtra("VIEW_INVISIBLE") != null) {
			findViewById(R.id.layout_core).setVisibility(View.INVISIBLE);
			startCapture();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok)
			startCapture();
		else
			finish();
	}

	private void startCapture() {
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有找到手机自带的相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		// A cancelled capture or a result without a URI leaves path null, and the activity just
		// finishes.
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
			path = AppHelper.getMediaPath(data.getData(), getContentResolver());
		if (path != null) {
			ModelVideo model = ModelVideo.getModel(path, false, true);
			// Duration is read from the file, not from the capture result.
			model.duration = AppHelper.getDuration(path);
			CameraEffectAct.startAct(this, model, true);
		}
		finish();
	}
}
