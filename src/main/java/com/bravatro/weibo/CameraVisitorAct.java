/*
 * Shows a camera placeholder screen for visitors, with only a back bar titled for the shooting
 * feature, hides the top visitor layout and calls LoaderAsyncTask.wishStopPrev.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 游客模式,相机界面 显示选择登录
 */
public class CameraVisitorAct extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaseFrameVisitor bfv = new BaseFrameVisitor(this,R.layout.camera_visitor);
		bfv.setBar(BaseFrameUser.BAR_VISIBLE_BACK, "拍摄功能");
		this.findViewById(R.id.layout_visitor_top).setVisibility(View.GONE);

		LoaderAsyncTask.wishStopPrev();
	}

}
