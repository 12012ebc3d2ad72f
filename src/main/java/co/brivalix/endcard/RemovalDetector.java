/*
 * Listens to the accelerometer from construction onward and counts consecutive readings whose
 * Y-axis acceleration exceeds 7. When that run passes 10 readings, it runs the given Task once.
 * stop unregisters the listener and also blocks any further notification.
 */
package co.brivalix.endcard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import co.brivalix.scheduling.Task;

public class RemovalDetector implements SensorEventListener {
	private static final float ACCEL_THRESHOLD = 7f;
	// Consecutive readings above the threshold before the removal is reported
	private static final int SHAKE_FRAME_THRESHOLD = 10;
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private Task listener;
	private boolean listening;
	private boolean triggered = false;
	
	private int frameCount = 0;
	
	public RemovalDetector(Context context, Task listener)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registration happens in the constructor, so the owner must call stop to release the
		// sensor.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		this.listener = listener;
		listening = true;
	}
	
	private void notifyRemoved()
	{
		// Checking listening stops a reading delivered after stop from running the task.
		if (listening)
		{
			// Setting triggered makes every later reading fail the test in onSensorChanged, so the
			// task runs at most once.
			triggered = true;
			listener.run(null);
		}
	}
	
	public void stop()
	{
		if (listening)
		{
			sensorManager.unregisterListener(RemovalDetector.this);
			listening = false;
		}
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//unimplemented
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[1] is the Y-axis acceleration. For example, 11 consecutive readings above 7 fire
		// on the 11th, when frameCount reaches 11 > 10. Any reading at or below 7 resets the count
		// to zero.
		if (event.values[1] > ACCEL_THRESHOLD && !triggered)
		{
			frameCount++;
			
			if (frameCount > SHAKE_FRAME_THRESHOLD)
			{
				notifyRemoved();
			}
		}
		else
		{
			frameCount = 0;
		}
		
	}
}
