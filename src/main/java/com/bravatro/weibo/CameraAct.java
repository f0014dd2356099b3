/*
 * Records 3GP video from the camera into a file, then either hands it to the transfer service and
 * opens the publish screen, or stores it as a local video entry. The surface callback opens the
 * camera and starts the preview. The record button toggles startRecord and stopRecord, which share
 * mRecorder, mCamera, mCapturing, mRecordStartTime and mRecordPath. startRecord chooses a starting
 * row of the encoders table and walks forward until a row prepares; stopRecord treats a tiny file
 * as a failed row and stores the next row for later. A timer drives the elapsed-time display and a
 * 300-second auto stop, and onPause stops recording and releases the hardware.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.CameraParamExt;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.RecordProfile;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.ButtonXinImage;
import com.bravatro.weibo.widget.ImageButtonView;
import com.bravatro.weibo.widget.TipsToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 拍摄界面
 */
public class CameraAct extends Activity implements View.OnClickListener {

    /**
     * Indices into the rows of encoders; getInitParamIndex picks among the first three, and
     * CAMERA_ENCODE_DEFAULT names the last row.
     */
    public static final int CAMERA_ENCODE_H=0;
    public static final int CAMERA_ENCODE_M=1;
    public static final int CAMERA_ENCODE_L=2;
    public static final int CAMERA_ENCODE_DEFAULT=3;

    /**
     * Row of encoders used by the current or last prepare attempt; stopRecord advances it after a
     * recording judged to have failed.
     */
    int mParamIndex=0;

    static final int AUDIO_ENCODE_AAC=MediaRecorder.AudioEncoder.AAC;
    /**
     * Each row is {video encoder, audio encoder}, and higher rows use more basic pairs, so
     * startRecord falls back by moving upward.
     */
    int encoders[][] = { { MediaRecorder.VideoEncoder.H264,      AUDIO_ENCODE_AAC },
                        { MediaRecorder.VideoEncoder.MPEG_4_SP, AUDIO_ENCODE_AAC },
                        { MediaRecorder.VideoEncoder.MPEG_4_SP, MediaRecorder.AudioEncoder.DEFAULT },
                        { MediaRecorder.VideoEncoder.DEFAULT,   MediaRecorder.AudioEncoder.DEFAULT } };

    CameraParamExt mCameraParamExt;
    MediaRecorder mRecorder;
    boolean mCapturing = false;

    ImageButtonView mSoundButtonView; // 静音按钮
    ImageButtonView mUploadButtonView; // 上传按钮
    ImageButtonView mCloseButtonView; // 关闭按钮
    ImageButtonView mRecordButtonView;//录制按钮
    ButtonXinImage mVideosButtonView; // 录制的视频按钮
    
    TextView mZoomTitle;
    SeekBar mZoomBar;
    
    TextView mRecordTime;

	/**
	 * When true, startRecord registers a transfer and a good recording opens PublishAct; when
	 * false, the file is stored through ModelVideoDB.
	 */
	boolean mUploadNow=true;
	/**
	 * Id from TransferService.addTransfer, passed to recordOver and to PublishAct; stays -1 when
	 * nothing was registered.
	 */
	int mTransferId=-1;
	
    SurfaceView mSurfaceView;
    Camera mCamera;
    
    
	String mRecordPath;//录制输出
	/**
	 * Millisecond start time; stopRecord sets it to 0, which blocks the handler's auto stop.
	 */
	long mRecordStartTime;
    Timer mTimer;
    CameraHandler mHandler;

	static final int MSG_WHAT_TIMER = 100;

	/**
	 * Used both for the recording size and the preview size; initCamSize may lower it to 320x240
	 * before anything reads it.
	 */
	int mVideoW=352,mVideoH=288;

	/**
	 * Created in onCreate, so its messages are handled on the UI thread; it only reacts to the
	 * timer tick.
	 */
	private class CameraHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_TIMER:
				// Whole seconds elapsed, e.g. 125300 ms gives 125, shown as "02:05".
				long s = (System.currentTimeMillis() - mRecordStartTime)/1000;

				if( s>0 ){
					mRecordTime.setText(String.format("%1$02d:%2$02d", s/60,s%60));
				}

				// Past 300 seconds it simulates a record-button tap, so stopping takes the same
				// path as a user stop. The mRecordStartTime check keeps a tick queued before
				// stopRecord from acting again.
				if( s>300 && mCapturing && mRecordStartTime>0){
                    onClick(findViewById(R.id.camera_record));
					Toast.makeText(CameraAct.this, "录制超过时长限制,自动转入待发布流程!", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Stored row tried first when not -1; both values are read once when the instance is created.
	 */
	int mCameraOkParamIndex = Prefers.getPrefers().getValue("10",-1);
	/**
	 * Stored row to try next, written by stopRecord. Those writes reach this field only in a new
	 * instance, so later starts in the same screen begin from the value read at creation.
	 */
	int mCameraTraverseIndex = Prefers.getPrefers().getValue("11",-1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, with the display kept on while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera);

        // Must run before loadControls, whose initSurfaceDimension sizes the preview from mVideoW
        // and mVideoH.
        initCamSize();
        
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		// The camera is opened in surfaceCreated, once the surface exists.
		mSurfaceView.getHolder().addCallback(new LocalSurfaceHolderCallback());
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		loadControls();

		mRecorder = new MediaRecorder();
		mHandler = new CameraHandler();
    }
   
    
    /**
     * 窗口已显示, 给出使用提示
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if( hasFocus && Prefers.getPrefers().tipsCompare("31")){
    		TipsToast.show(CameraAct.this, mVideosButtonView, Gravity.NO_GRAVITY, "拍摄的视频藏在这呢...");
    	}
    }
    

    @Override
    protected void onPause() {
		// When leaving without finishing, e.g. going to the background, any recording is stopped
		// so its file is finalized, and the activity finishes. The hardware is released below in
		// both cases.
		if (!isFinishing()) {
			// 如果正在录制状态, 停止录制，否则释放资源
			if(mCapturing){
				stopRecord();
			}
			finish();
		}
		// The camera_on image on the sound button means this screen muted the microphone, so it is
		// unmuted before leaving.
		if (mSoundButtonView.getSrc()==R.drawable.camera_on) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setMicrophoneMute(false);
		}
		release();
		super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
        case R.id.camera_close:
        	finish();
            break;

        case R.id.camera_videos:{
        	finish();
            startActivity(new Intent(this, ModelVideoAct.class));
        	break;
        }
        case R.id.camera_sound: {
        	AudioManager speaker = (AudioManager) getSystemService(AUDIO_SERVICE);
        	// A camera_off image means the microphone is not muted; switching to camera_on mutes
        	// it, and onPause undoes that.
        	if (mSoundButtonView.getSrc()==R.drawable.camera_off) {
        		mSoundButtonView.setBitmap(R.drawable.camera_on);
                speaker.setMicrophoneMute(true);
        	} else {
        		mSoundButtonView.setBitmap(R.drawable.camera_off);
                speaker.setMicrophoneMute(false);
        	}
            break;
        }
        case R.id.camera_upload:{
        	setUploadType(!mUploadNow);
        	break;
        }
        case R.id.camera_record: {
        	
            // The button image doubles as the start/stop state for this toggle.
            if (mRecordButtonView.getSrc() == R.drawable.camera_start) {
                mRecordButtonView.setBitmap(R.drawable.camera_stop);
                mRecordButtonView.setBitmapFocus(R.drawable.camera_stop2);
                mRecordButtonView.setText("停止");

				AsyncRLogger.getLogger().put(1,CacheService.getUid()+","+Build.MODEL);

                startRecord();
            
            } else {
            	//短时间内接连点击 快门 按钮,导致stop无法正常执行, 录制失败
            	if( Math.abs(System.currentTimeMillis()-mRecordStartTime) > 2*1000 ){
                    // A stop tap within 2 seconds of the start is ignored, and recording
                    // continues.
                    mRecordButtonView.setBitmap(R.drawable.camera_start);
                    mRecordButtonView.setBitmapFocus(R.drawable.camera_start2);
                    mRecordButtonView.setText("拍摄");
                    
                    stopRecord();
            	}
            }
            break;
        }
        }
    }
    

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back during recording stops it through the record-button path instead of leaving the screen.
	if( keyCode==KeyEvent.KEYCODE_BACK && mCapturing ){
		onClick(mRecordButtonView);
		return true;
	}
	return super.onKeyDown(keyCode, event);
}


    private void loadControls() {
    	// 找到并加载控件
    	mSoundButtonView = (ImageButtonView) findViewById(R.id.camera_sound);
    	mUploadButtonView = (ImageButtonView) findViewById(R.id.camera_upload);
    	mCloseButtonView = (ImageButtonView) findViewById(R.id.camera_close);
    	mRecordButtonView = (ImageButtonView) findViewById(R.id.camera_record);
    	mVideosButtonView = (ButtonXinImage) findViewById(R.id.camera_videos);
        mRecordTime = (TextView) findViewById(R.id.camera_record_time);

        mZoomTitle = (TextView)findViewById(R.id.camera_zoom_title);
        mZoomBar = (SeekBar)findViewById(R.id.camera_zoom);
        mZoomBar.setOnSeekBarChangeListener(new ZoomChangeListenter());
        
    	// 设置按钮的负责人
    	mSoundButtonView.setOnClickListener(this);
    	mUploadButtonView.setOnClickListener(this);
    	mCloseButtonView.setOnClickListener(this);
    	mRecordButtonView.setOnClickListener(this);
    	mVideosButtonView.setOnClickListener(this);
    	
    	// 一些控件的外观
        mSoundButtonView.setTxtBgAble(true);
        mUploadButtonView.setTxtBgAble(true);
        mRecordButtonView.setTxtBgAble(true);
        
        mRecordButtonView.setBitmapFocus(R.drawable.camera_start2);
        mVideosButtonView.setBitmapFocus(0, R.drawable.camera_videos2);
        mVideosButtonView.setGravity(Gravity.RIGHT);
        
    	// 获得比例, 调整预览视图的大小
    	initSurfaceDimension();

    	//3g,wifi 才默认勾选上传
    	TextView tmp = (TextView)findViewById(R.id.camera_net);
    	// Upload is preselected only for the network type strings "wifi" and "3G"; offline leaves
    	// it off.
    	boolean upnow = false;
    	if( NetManager.checkNetWork() ){
    		String nt = NetManager.getTelNetWrokType();
    		tmp.setText(nt);
    		upnow = nt.equals("wifi")||nt.equals("3G");
    	}else{
    		tmp.setText("离线");
    	}
    	setUploadType(upnow);
    }


	/**
	 * setBitmap is skipped when the image already matches the requested state.
	 */
	private void setUploadType(boolean up){
    	mUploadNow = up;
    	if( mUploadNow ){
    		if(mUploadButtonView.getSrc()!=R.drawable.camera_on )
    			mUploadButtonView.setBitmap(R.drawable.camera_on);
    	}else{
    		if(mUploadButtonView.getSrc()!=R.drawable.camera_off )
    			mUploadButtonView.setBitmap(R.drawable.camera_off);
    	}
	}
	
	/**
	 * 调整surface view,保持录制视频的大小比例
	 */
	private void initSurfaceDimension(){
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Compares the screen's width/height ratio with the video ratio, so the preview fits the
		// screen without distortion.
		float scaleY = (float)screenWidth/screenHeight;
		float scaleX = (float)mVideoW/mVideoH;
		
		int w=0,h=0;
		// Example: an 800x480 screen gives 1.667 and 352x288 gives 1.222, so h=480 and
		// w=(int)(480*1.222)=586.
		if( scaleY>scaleX ){
			h = screenHeight;
			w = (int)(h*scaleX);
		}else{
			w = screenWidth;
			h = (int)(w/scaleX);
		}

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;

		mSurfaceView.setLayoutParams(lp);
	}
	

    private void startRecord() {
        // No camera (opening failed) or already recording: nothing happens.
        if(mCamera==null || mCapturing) return;

        mUploadButtonView.setVisibility(View.INVISIBLE);
        mCloseButtonView.setVisibility(View.INVISIBLE);
        mVideosButtonView.setVisibility(View.GONE);
        mRecordTime.setText("00:00");
        mRecordTime.setVisibility(View.VISIBLE);
        if( mCameraParamExt.mSupportdZoom ){
            mZoomBar.setVisibility(View.INVISIBLE);
            mZoomTitle.setVisibility(View.INVISIBLE);
        }
        
        try {
			//尝试顺序: 参数选项, 参数遍历(记录尝试过的值,避免重复处理),动态适配
			if( mCameraOkParamIndex!=-1 ){
				mParamIndex = mCameraOkParamIndex;
			}else if(mCameraTraverseIndex!=-1){
				mParamIndex = mCameraTraverseIndex;
			}else{
				mParamIndex = getInitParamIndex();
			}

			// An out-of-range stored value falls back to the lowest-quality row.
			if( mParamIndex>=encoders.length || mParamIndex<0 ){
				mParamIndex = CAMERA_ENCODE_L;
			}

			// Advances through rows until one prepares. If none does, the index ends at
			// encoders.length, and an exception from start() lands in the catch below.
			while(mParamIndex<encoders.length && !prepareRecorder(encoders[mParamIndex][0], encoders[mParamIndex][1])){
				mParamIndex++;
			}
			mRecorder.start();
		} catch (Exception e) {
			Logger.e(RecordProfile.getRecordProfile().toString());
			Logger.e(e);
			mRecorder.reset();
			cameralock(mCamera);
			mUploadButtonView.setVisibility(View.VISIBLE);
			mCloseButtonView.setVisibility(View.VISIBLE);
			mVideosButtonView.setVisibility(View.VISIBLE);
			mRecordTime.setVisibility(View.INVISIBLE);
			if( mCameraParamExt.mSupportdZoom ){
				mZoomBar.setVisibility(View.VISIBLE);
				mZoomTitle.setVisibility(View.VISIBLE);
			}
			mRecordButtonView.setBitmap(R.drawable.camera_start);
			mRecordButtonView.setBitmapFocus(R.drawable.camera_start2);
			mRecordButtonView.setText("拍摄");
			return;
		}

        // Set only after start() succeeded; stopRecord and the timer task both check it.
        mCapturing = true;
        mRecordStartTime = System.currentTimeMillis();
        
        mTimer = new Timer();
        // Ticks every second from the timer thread; the UI work happens in mHandler.
        mTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				if( mCapturing ){
					mHandler.sendEmptyMessage(MSG_WHAT_TIMER);
				}
			}
        }, 1000,1000);
        
        // The transfer is registered at start with the path chosen by prepareRecorder; stopRecord
        // later calls recordOver with the same id.
        if( mUploadNow ){
        	TransferService ts = TransferService.getService();

        	PublishObject po = new PublishObject();
        	po.mFileType = 1;
        	po.mStorePath = mRecordPath;
        	mTransferId = ts.addTransfer(po);
        }
    }

    private void stopRecord() {

        if(mCamera==null || !mCapturing) return;
        
        // The timer is cancelled first, so no tick arrives while state is being reset.
        if(mTimer!=null){
        	mTimer.cancel();
        }

        // Failures of stop() are only logged; the camera relock and the UI reset below still run.
        try {
			mRecorder.stop();
			mRecorder.reset();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("stop record err:"+e.getMessage());
		}
        // Gives the camera back to this process after the recorder had it.
        cameralock(mCamera);

        // Whole seconds recorded; this separates a failed encoder row from a very short clip.
        long spanTime = (System.currentTimeMillis()-mRecordStartTime)/1000;
        mRecordStartTime = 0;
        
        mCapturing = false;
        mUploadButtonView.setVisibility(View.VISIBLE);
        mCloseButtonView.setVisibility(View.VISIBLE);
        mVideosButtonView.setVisibility(View.VISIBLE);
        mRecordTime.setVisibility(View.INVISIBLE);
        if( mCameraParamExt.mSupportdZoom ){
            mZoomBar.setVisibility(View.VISIBLE);
            mZoomTitle.setVisibility(View.VISIBLE);
        }

        File file = new File(mRecordPath);

		// Only while no first row is stored: a recording over 1 s but under 30 KB (30720 bytes)
		// counts as a failure of this row. The next row is saved under "11", or, once past the
		// last row, only a warning is shown.
		if( mCameraOkParamIndex==-1 && spanTime>1 && file.length()<(30*1024)){
			mParamIndex++;
			if(mParamIndex>=encoders.length){
				Toast.makeText(this, "系统尝试初始化最优参数,失败！建议重启手机设备后重试  或 做信息反馈，谢谢支持！", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, "本次录制失败,系统正在尝试初始化最优参数,请重新拍摄！参数配置" + mParamIndex, Toast.LENGTH_LONG).show();
				Prefers.getPrefers().setValue("11", mParamIndex);
			}
			Logger.e("record try paramIndex=" + mParamIndex);
		}else{
	        if( mUploadNow ){
	        	
	        	TransferService ts = TransferService.getService();
	        	
	        	//录制结束通知传输服务
	        	ts.recordOver(mTransferId);
	        	
		        // The activity finishes before PublishAct starts; the new screen receives the
		        // transfer id and the file path.
		        this.finish();
		        Intent it = new Intent(this, PublishAct.class)
		        .putExtra("TransferID", mTransferId)
		        .putExtra("VideoPath", mRecordPath);
		        startActivity(it);
	        }else{
				ModelVideo mv = new ModelVideo();
				mv.storePath = mRecordPath;
				mv.name = file.getName();
				// The file length is truncated to int.
				mv.length = (int)file.length();
				new ModelVideoDB().insert(mv);
			}

			// A successful recording over 2 s stores this row as the one to start from next time.
			if( mCameraOkParamIndex==-1 && spanTime>2 ){
				Prefers.getPrefers().setValue("11", mParamIndex);
			}
		}
    }
 

	/**
	 * Configures mRecorder from scratch for one encoder pair and prepares it, returning false
	 * instead of throwing so startRecord can try the next row. The setters follow MediaRecorder's
	 * required order: sources, output format, then size, rate, file and encoders, then prepare.
	 */
	private boolean prepareRecorder(int v,int a)
    {
		boolean ok = true;
		try
		{
			mRecorder.reset();
			mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

			//通知容器退出对camera对象的"互斥使用权"，供mediaRecroder使用
			cameraUnlock(mCamera);
			
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			
			mRecorder.setVideoSize(mVideoW, mVideoH);
			mRecorder.setVideoFrameRate(15);
			setRecorderExt(mRecorder);
	
			// 录制输出保存
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			// The name is PATH_CAMERA + APP_NAME + MMdd_HHmmss + ".3gp"; e.g. month 3, day 7 at
			// 9:05:02 gives "0307_090502". Each attempt overwrites mRecordPath, so it ends on the
			// prepared row's file.
			mRecordPath = String.format(MyEnvironment.PATH_CAMERA + SkinDef.APP_NAME 
					+ "%1$02d%2$02d_%3$02d%4$02d%5$02d" + ".3gp", 
					c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), 
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			mRecorder.setOutputFile(mRecordPath);
	
			mRecorder.setVideoEncoder(v);
			mRecorder.setAudioEncoder(a);
			mRecorder.prepare();
			ok = true;
		} catch (Exception e) {
			Logger.e("setEnocde err:" + v + "," + a);
			Logger.e(RecordProfile.getRecordProfile().toString());
			Logger.e(e);
			
			// The same failure report is also queued to AsyncRLogger under code 5.
			StringBuilder sb = new StringBuilder("setEnocde err:")
					.append(v).append(",").append(a)
					.append(SkinDef.CLIENT_IDENTIFIER)
					.append(RecordProfile.getRecordProfile().toString())
			        .append(e.getMessage());
			AsyncRLogger.getLogger().put(5, sb.toString());

 
			ok = false;
		}
		return ok;
    }

	/**
	 * Calls Camera.lock through reflection and only logs failures of the lookup or invocation.
	 */
	private void cameralock(Camera camera){
    	Class<?> clazz = camera.getClass();
    	try {
    		Method method = clazz.getMethod("lock");
			method.invoke(camera);
		} catch (Exception e) {
			Logger.e(e);
		}
    }
	
	/**
	 * Calls Camera.unlock through reflection, so MediaRecorder can use the camera; failures are
	 * only logged.
	 */
	private void cameraUnlock(Camera camera){
		Class<?> clazz = camera.getClass();
		try {
    		Method method = clazz.getMethod("unlock");
			method.invoke(camera);
		} catch (Exception e) {
			Logger.e(e);
		}
    }
	
	private void setRecorderExt(MediaRecorder mediaRecorder){
		// setVideoEncodingBitRate is looked up by reflection and used only from API level 8, here
		// at 384000 bits per second.
		if( MyEnvironment.API_LEVEL>=8 ){
			try {
				Method method = MediaRecorder.class.getMethod("setVideoEncodingBitRate", int.class);
				method.invoke(mediaRecorder, 384000);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e);
			}
		}
	
	}
	
    /**
     * 释放硬件资源
     */
    private void release() {

        // Each field is nulled after release, so a second call does nothing.
        if( mRecorder!=null){
        	mRecorder.reset(); //停止录制, 重置配置
        	mRecorder.release();
        	mRecorder = null;
        }
        if( mCamera!=null ){
        	mCamera.stopPreview();
        	mCamera.release();
        	mCamera = null;
        }
    }
    
    private class LocalSurfaceHolderCallback implements android.view.SurfaceHolder.Callback{

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Created before the camera opens, so the zoom check after the try has an object even
			// when opening fails.
			mCameraParamExt = new CameraParamExt();
			try {
				mCamera = Camera.open();
	            Camera.Parameters parameters = mCamera.getParameters();
	            // The preview uses the same size as the recording.
	            parameters.setPreviewSize(mVideoW, mVideoH);

				mCamera.setParameters(parameters);
				mCameraParamExt.setParams(parameters);

				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (Exception e) {
				// On failure the camera is released and nulled, so startRecord, stopRecord and
				// zoom then do nothing.
				if( mCamera!=null ){
					mCamera.release();
				}
				mCamera = null;

				Logger.e(e);
				e.printStackTrace();
				Toast.makeText(CameraAct.this, "拍摄初始化,出现错误,建议重启手机设备后重试！", Toast.LENGTH_SHORT).show();
			}
			if( !mCameraParamExt.mSupportdZoom ){
				mZoomBar.setVisibility(View.INVISIBLE);
				mZoomTitle.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Nothing is released here; release in onPause frees the camera.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
    	
    }
    

	private class ZoomChangeListenter implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
    		
			// Zoom is applied only when the user lets go of the bar, not on every progress change.
			if( mCamera!=null && mCameraParamExt.mSupportdZoom ){
				mCameraParamExt.setZoomValue(mCamera, seekBar.getProgress());
			}
		}
		
	}

	/**
	 * Starting row: row 0 by default, the lowest row for screens narrower than 480 px, and the
	 * middle row for two listed models.
	 */
	private int getInitParamIndex(){
		//索引从0始,默认设置第1组
		int pi = CAMERA_ENCODE_H;
		if( MyEnvironment.ScreenW<480 ){
			//低效分辨率
			pi = CAMERA_ENCODE_L;
		}else if( "GT-I9003".equals(Build.MODEL) || "GT-I9010".equals(Build.MODEL) ){
			pi = CAMERA_ENCODE_M;
		}

		return pi;
	}


	/**
	 * 部分机型使用小分辨率录制
	 */
	private void initCamSize(){

		if( "GT-I9100".equals(Build.MODEL)
			|| "GT-S5830".equals(Build.MODEL)
			|| "X10i".equals(Build.MODEL)
		){
			mVideoW=320;
			mVideoH=240;
		}else{
			RecordProfile rp = RecordProfile.getRecordProfile();
			if( rp.videoFrameWidthH==320 || rp.videoFrameWidthL==320 ){
				mVideoW=320;
				mVideoH=240;
			}
		}
	}

}
