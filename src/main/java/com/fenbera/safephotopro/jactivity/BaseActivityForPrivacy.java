/*
 * Adds shake detection to BaseActivity: when the "shake_to_calc" preference is on, an
 * accelerometer listener is registered while the activity is resumed and removed in onPause.
 * Readings are taken at most once per 100 ms, and a change large enough for the elapsed time calls
 * forPrivact. forPrivact opens CalcActivity unless the shared pause flag is set, and the base
 * class also calls it when the app comes back to the foreground.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

public class BaseActivityForPrivacy extends BaseActivity implements SensorEventListener {

	private static final int UPTATE_INTERVAL_TIME = 100;
	/**
	 * Static, so the higher value set in onCreate for one brand holds for every instance for the
	 * rest of the process.
	 */
	private static int SPEED_SHRESHOLD = 1000;

	private SensorManager sensorManager;
	private Sensor sensor;
	// 上次检测时间
	private long lastUpdateTime;
	// 上次检测时， 加速度在x， y， z方向上的分量
	private float lastX, lastY, lastZ;
	private boolean mShakeToCalc;
	
	@Override
	public void forPrivact() {
		super.forPrivact();
		if (mIsPausePrivate) {
			return;
		}
		startActivity(new Intent(mContext, CalcActivity.class));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.BRAND.toLowerCase().contains("oppo")) {
        	SPEED_SHRESHOLD = 2000;
        }
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
        	sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The preference is read on every resume, so changing it takes effect the next time any
    	// such screen resumes.
    	mShakeToCalc = mPreferences.getBoolean("shake_to_calc", false);
    	if (mShakeToCalc) {
    		if (sensor != null) {
        		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
    	} else {
    		// When shaking is turned off, any listener left from before is removed.
    		sensorManager.unregisterListener(this);
    	}
    	
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Readings less than 100 ms after the last one are dropped, which also keeps timeInterval
		// from being zero in the division below.
		if (timeInterval < UPTATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		// 获得x,y,z坐标
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 获得x,y,z的变化值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		// 将现在的坐标变成last坐标
		lastX = x;
		lastY = y;
		lastZ = z;

		// Length of the change vector divided by milliseconds, then scaled: a change of (6, 8, 0),
		// which has length 10, over 100 ms gives 10 / 100 * 10000 = 1000, which meets the default
		// threshold.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_SHRESHOLD) {
			forPrivact();
		}
	}
	
}
