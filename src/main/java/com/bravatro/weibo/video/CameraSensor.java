/*
 * Watches the accelerometer and posts CameraAct.MSG_WHAT_FOCUS once the phone settles after
 * moving. regist and unregist bracket the listening period; unregist also clears the baseline, so
 * the next sample only sets a new reference.
 */
package com.bravatro.weibo.video;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * 加速度传感器监视手机移动：移动后重新静止时向Handler发送对焦消息(CameraAct.MSG_WHAT_FOCUS)
 */
public class CameraSensor implements SensorEventListener {
	static final float MOVE_THRESHOLD = 1.5f;
	static final long STEADY_TIME = 500;

	SensorManager mSensorManager;
	Handler mHandler;
	float[] mLast;
	boolean mMoved;
	long mSteadySince;

	public CameraSensor(SensorManager sensorManager, Handler handler) {
		mSensorManager = sensorManager;
		mHandler = handler;
	}

	public void regist() {
		Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregist() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		mLast = null;
		mMoved = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		long now = System.currentTimeMillis();
		if (mLast != null) {
			// Movement means any axis changed by more than 1.5 since the previous sample; each
			// such sample restarts the steady timer.
			if (Math.abs(v[0] - mLast[0]) > MOVE_THRESHOLD || Math.abs(v[1] - mLast[1]) > MOVE_THRESHOLD
					|| Math.abs(v[2] - mLast[2]) > MOVE_THRESHOLD) {
				mMoved = true;
				mSteadySince = now;
			} else if (mMoved && now - mSteadySince > STEADY_TIME) {
				mMoved = false;
				mHandler.sendEmptyMessage(CameraAct.MSG_WHAT_FOCUS);
			}
		}
		// The values are copied because the event's array may be reused by the system.
		mLast = new float[] { v[0], v[1], v[2] };
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
