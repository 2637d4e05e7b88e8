/*
 * Lists every sensor the device reports and keeps live readings for nine common sensor types
 * updated while the fragment is in the foreground. onCreateView inflates the layout once and marks
 * it as fresh. onResume then starts a background thread: for a fresh view it builds a name row and
 * separator per sensor, plus a value row for known types, into a detached layout. It posts that
 * layout to a Handler for attaching and then registers this fragment as listener. onSensorChanged
 * writes HTML-formatted readings into the matching value row, while onPause unregisters and
 * interrupts the thread, with the static done flag deciding whether onResume does any work.
 */
package com.evdefen.droidinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public final class Sensors extends Fragment implements SensorEventListener {
	// Display
	public static boolean done = false; // Load view only once
	
	/**
	 * linSensors is the container in the activity layout; linSensorsTemp is filled off the UI
	 * thread and only attached by sensorsHandler; progressSensors is hidden once the list is
	 * attached.
	 */
	private LinearLayout linSensors, linSensorsTemp, progressSensors;
	// Views
	private View view = null;
	/**
	 * Each value row is created only when getSensorList includes a sensor of that type, and
	 * onSensorChanged writes the readings into it.
	 */
	private TextView tvAccelerometer, tvRotationVectorSensor, tvGyroscopeSensor,
			tvGravitySensor, tvLinearAccelerationSensor, tvMagneticSensor,
			tvOrientationSensor, tvLightSensor, tvProximitySensor;
	
	// Sensors
	private SensorManager mSensorManager;
	/**
	 * Read by onSensorChanged to compare proximity readings with the sensor's maximum range; set
	 * in registerSensors before any listener is registered.
	 */
	private Sensor mProximitySensor;
	
	/**
	 * The thread most recently started by onResume; onPause interrupts it so a pending
	 * registerSensors call gives up.
	 */
	private Thread sensorsThread = null;
	
	// Sensors data update time
	private long lastTimeUpdate = 0, accelerometerUpdateTime = 0,
			magneticFieldUpdateTime = 0, orientationUpdateTime = 0, gravityUpdateTime = 0,
			linearAccelerationUpdateTime = 0, gyroscopeUpdateTime = 0;
	
	// Flags
	private boolean fromCreateView = false, unregisterSensorListener = false;
	
	public static Sensors newInstance(final String actionBarTitle) {
		return new Sensors();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The inflated view is kept across calls so rows already built survive; fromCreateView is
		// set only on a fresh inflate, telling onResume to rebuild the list.
		if (view == null) {
			view = inflater.inflate(R.layout.sensors, container, false);
			fromCreateView = true;
		}
		return view;
	}
	
	// Synchronized with registerSensors, so a registration can't slip in after the unregister
	@Override
	public synchronized void onPause() {
		super.onPause();
		// Clearing done makes the next onResume register the listeners again.
		done = false;
		try {
			// Any failure here is ignored so the interrupt below still runs.
			mSensorManager.unregisterListener(this);
		} catch (final Exception e) {
		}
		try {
			if (sensorsThread != null) {
				// Both this method and registerSensors lock the fragment, so either registration
				// finishes first and is undone above, or registerSensors sees the interrupt and
				// registers nothing.
				sensorsThread.interrupt();
			}
		} catch (final Exception e1) {
			e1.printStackTrace();
		}
	}
	
	// Attaches the sensor list built in the background thread to the layout
	private Handler sensorsHandler = new Handler(){
		// A Handler built with no arguments binds to the looper of the thread that constructs the
		// fragment, so the list is attached there instead of on the worker thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 is the only one sent, by the list-building thread once it has finished.
			if (msg.what == 1){
				linSensors.addView(linSensorsTemp);
				progressSensors.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		progressSensors = (LinearLayout)getActivity().findViewById(R.id.progressSensors);
		// Because done is static, the value is shared by every instance of this class; when it is
		// set, the view keeps its rows and listeners and only the progress indicator is hidden.
		if (done) { // Data has been already loaded
			progressSensors.setVisibility(View.GONE);
			return;
		}
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		
		// Only a freshly inflated view gets its list rebuilt; otherwise the existing rows stay and
		// only the listeners are registered again.
		if (fromCreateView) {
			linSensors = (LinearLayout)getActivity().findViewById(R.id.linSensors);
			// Drops rows from an earlier build before the new container is attached.
			linSensors.removeAllViewsInLayout();
			
			sensorsThread = new Thread(new Runnable() {
				List<Sensor> mList;
				String currSensorName = "";
				LinearLayout.LayoutParams params;
				
				@Override
				public void run() {
					linSensorsTemp = null;
					mList = mSensorManager
							.getSensorList(Sensor.TYPE_ALL);
					// Separator size: full width, 2 pixels high.
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
					linSensorsTemp = new LinearLayout(getActivity());
					linSensorsTemp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
					linSensorsTemp.setOrientation(LinearLayout.VERTICAL);
					TextView tv;
					try {
						// Per sensor: a bold centered name row, then a coloured value row for the
						// nine handled types, then a separator. For an accelerometer plus one
						// unhandled sensor that gives five children: name, value row, separator,
						// name, separator.
						for (int x = 0; x < mList.size(); x++) {
							currSensorName = mList.get(x).getName();
							tv = new TextView(getActivity());
							tv.setGravity(Gravity.CENTER);
							tv.setText(currSensorName);
							tv.setTextSize(16);
							tv.setTypeface(Typeface.DEFAULT_BOLD);
							tv.setPadding(4, 8, 4, 0);
							linSensorsTemp.addView(tv);
							// If the list holds two sensors of one type, the field is overwritten,
							// so only the row created last receives readings.
							switch (mList.get(x).getType()) {
								case Sensor.TYPE_ACCELEROMETER:
									tvAccelerometer = new TextView(getActivity());
									tvAccelerometer.setGravity(Gravity.CENTER);
									tvAccelerometer.setTextSize(16);
									tvAccelerometer.setTextColor(getResources().getColor(
											R.color.main_app_bar));
									tvAccelerometer.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvAccelerometer);
									break;
								case Sensor.TYPE_MAGNETIC_FIELD:
									tvMagneticSensor = new TextView(getActivity());
									tvMagneticSensor.setGravity(Gravity.CENTER);
									tvMagneticSensor.setTextSize(16);
									tvMagneticSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvMagneticSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvMagneticSensor);
									break;
								case Sensor.TYPE_PROXIMITY:
									tvProximitySensor = new TextView(getActivity());
									tvProximitySensor.setGravity(Gravity.CENTER);
									tvProximitySensor.setTextSize(16);
									tvProximitySensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvProximitySensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvProximitySensor);
									break;
								case Sensor.TYPE_LIGHT:
									tvLightSensor = new TextView(getActivity());
									tvLightSensor.setGravity(Gravity.CENTER);
									tvLightSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvLightSensor.setTextSize(16);
									tvLightSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvLightSensor);
									break;
								case Sensor.TYPE_ORIENTATION:
									tvOrientationSensor = new TextView(getActivity());
									tvOrientationSensor.setGravity(Gravity.CENTER);
									tvOrientationSensor.setTextSize(16);
									tvOrientationSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvOrientationSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvOrientationSensor);
									break;
								case Sensor.TYPE_ROTATION_VECTOR:
									tvRotationVectorSensor = new TextView(getActivity());
									tvRotationVectorSensor.setGravity(Gravity.CENTER);
									tvRotationVectorSensor.setTextSize(16);
									tvRotationVectorSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvRotationVectorSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvRotationVectorSensor);
									break;
								case Sensor.TYPE_GRAVITY:
									tvGravitySensor = new TextView(getActivity());
									tvGravitySensor.setGravity(Gravity.CENTER);
									tvGravitySensor.setTextSize(16);
									tvGravitySensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvGravitySensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvGravitySensor);
									break;
								case Sensor.TYPE_LINEAR_ACCELERATION:
									tvLinearAccelerationSensor = new TextView(getActivity());
									tvLinearAccelerationSensor.setGravity(Gravity.CENTER);
									tvLinearAccelerationSensor.setTextSize(16);
									tvLinearAccelerationSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvLinearAccelerationSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvLinearAccelerationSensor);
									break;
								case Sensor.TYPE_GYROSCOPE:
									tvGyroscopeSensor = new TextView(getActivity());
									tvGyroscopeSensor.setGravity(Gravity.CENTER);
									tvGyroscopeSensor.setTextSize(16);
									tvGyroscopeSensor.setTextColor(getResources().getColor(R.color.main_app_bar));
									tvGyroscopeSensor.setPadding(4, 4, 4, 8);
									linSensorsTemp.addView(tvGyroscopeSensor);
									break;
								default:
									// Unhandled types get no value row, so the name row takes the
									// bottom padding itself.
									tv.setPadding(4, 8, 4, 8);
									break;
							}
						
							View sep = new View(getActivity());
							sep.setLayoutParams(params);
							sep.setBackgroundResource(R.color.sep_color);
							linSensorsTemp.addView(sep);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The list is handed to the UI thread before registering, so every value-row
					// field is assigned before any reading can arrive.
					sensorsHandler.sendEmptyMessage(1);
					registerSensors();
				}
			});
			// Later resumes that reuse this view take the register-only branch.
			fromCreateView = false;
		} else {
			// The view already holds the list, so the thread only registers listeners.
			sensorsThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					registerSensors();
				}
			});
		}
		try {
			sensorsThread.start();
		} catch (final Exception e1) {
			e1.printStackTrace();
		}
		
		// Set after the thread starts, so a further onResume without an onPause in between does
		// nothing but hide the progress indicator.
		done = true;
	}
	
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Holds the same lock as onPause and registerSensors, so a reading is never handled while
		// listeners are being added or removed.
		synchronized (this) {
			// When the flag is set, the next event unregisters every listener, clears the flag and
			// is not displayed.
			if (unregisterSensorListener) {
				stopSensor();
				return;
			}
			String temp = "";
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// Throttles to one update per 200 ms. With the last update at 850, an event at
					// 1000 (gap 150) is dropped and one at 1060 (gap 210) is shown and stores
					// 1060. The initial 0 lets the first event through.
					if (System.currentTimeMillis() - accelerometerUpdateTime > 200) {
						// Each axis is shown with two decimals; Html.fromHtml renders the bold
						// labels, line breaks and the squared-unit entity.
						temp = "<b>x: </b>"
								+ String.format("%.2f", event.values[0])
								+ " m/s&sup2;<br/><b>y: </b>"
								+ String.format("%.2f", event.values[1])
								+ " m/s&sup2;<br/><b>z: </b>"
								+ String.format("%.2f", event.values[2])
								+ " m/s&sup2";
						tvAccelerometer.setText(Html.fromHtml(temp));
						accelerometerUpdateTime = System.currentTimeMillis();
					}
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					if (System.currentTimeMillis() - magneticFieldUpdateTime > 200) {
						temp = "<b>x: </b>"
								+ String.format("%.2f", event.values[0])
								+ " \u03bcT<br/><b>y: </b>"
								+ String.format("%.2f", event.values[1])
								+ " \u03bcT<br/><b>z: </b>"
								+ String.format("%.2f", event.values[2])
								+ " \u03bcT";
						tvMagneticSensor.setText(Html.fromHtml(temp));
						magneticFieldUpdateTime = System.currentTimeMillis();
					}
					break;
				case Sensor.TYPE_ORIENTATION:
					if (System.currentTimeMillis() - orientationUpdateTime > 200) {
						temp = "<b>Azimuth: </b>"
								+ String.format("%.2f", event.values[0])
								+ "\u00B0<br/><b>Pitch: </b>"
								+ String.format("%.2f", event.values[1])
								+ "\u00B0<br/><b>Roll: </b>"
								+ String.format("%.2f", event.values[2])
								+ "\u00B0";
						tvOrientationSensor.setText(Html.fromHtml(temp));
						orientationUpdateTime = System.currentTimeMillis();
					}
					break;
				// Rotation vector, proximity and light readings are not throttled; every event
				// updates the row.
				case Sensor.TYPE_ROTATION_VECTOR:
					temp = "<b>x: </b>"
							+ String.format("%.2f", event.values[0])
							+ "<br/><b>y: </b>"
							+ String.format("%.2f", event.values[1])
							+ "<br/><b>z: </b>"
							+ String.format("%.2f", event.values[2]);
					tvRotationVectorSensor.setText(Html.fromHtml(temp));
					break;
				case Sensor.TYPE_PROXIMITY:
					try {
						// A reading below the maximum range is shown as a distance; one equal to
						// or above it shows the help text filled with the range. With a range of
						// 5.0, a reading of 0.0 shows "0.0 cm" and a reading of 5.0 shows the help
						// text.
						if (mProximitySensor.getMaximumRange() > event.values[0]) {
							temp = "<b>" + DroidInfo.DISTANCE + ": </b>" + event.values[0]
									+ " cm";
							tvProximitySensor.setText(Html.fromHtml(temp));
						} else {
							tvProximitySensor
									.setText(Html.fromHtml("<i>"
											+ String.format(
													DroidInfo.PROXIMITY_HELP,
													mProximitySensor
															.getMaximumRange())
											+ "</i>"));
						}
					} catch (final Exception e) {
						// Reached, for instance, when mProximitySensor is null or the help format
						// fails.
						tvProximitySensor.setText("Unable to get data.");
					}
					break;
				case Sensor.TYPE_LIGHT:
					temp = "<b>" + DroidInfo.DETECTED +": </b>" + event.values[0]
							+ " lux";
					tvLightSensor.setText(Html.fromHtml(temp));
					break;
				case Sensor.TYPE_GRAVITY:
					if (System.currentTimeMillis() - gravityUpdateTime > 200) {
						temp = "<b>x: </b>"
								+ String.format("%.2f", event.values[0])
								+ " m/s&sup2;<br/><b>y: </b>"
								+ String.format("%.2f", event.values[1])
								+ " m/s&sup2;<br/><b>z: </b>"
								+ String.format("%.2f", event.values[2])
								+ " m/s&sup2;";
						tvGravitySensor.setText(Html.fromHtml(temp));
						gravityUpdateTime = System.currentTimeMillis();
					}
					break;
				case Sensor.TYPE_LINEAR_ACCELERATION:
					if (System.currentTimeMillis() - linearAccelerationUpdateTime > 200) {
						temp = "<b>x: </b>"
								+ String.format("%.2f", event.values[0])
								+ " m/s&sup2;<br/><b>y: </b>"
								+ String.format("%.2f", event.values[1])
								+ " m/s&sup2;<br/><b>z: </b>"
								+ String.format("%.2f", event.values[2])
								+ " m/s&sup2;";
						tvLinearAccelerationSensor.setText(Html.fromHtml(temp));
						linearAccelerationUpdateTime = System.currentTimeMillis();
					}
					break;
				case Sensor.TYPE_GYROSCOPE:
					if (System.currentTimeMillis() - gyroscopeUpdateTime > 200) {
						temp = "<b>x: </b>"
								+ String.format("%.2f", event.values[0])
								+ " rad/s<br/><b>y: </b>"
								+ String.format("%.2f", event.values[1])
								+ " rad/s<br/><b>z: </b>"
								+ String.format("%.2f", event.values[2])
								+ " rad/s";
						tvGyroscopeSensor.setText(Html.fromHtml(temp));
						gyroscopeUpdateTime = System.currentTimeMillis();
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Registers this fragment for the default sensor of nine types at normal delay, each in its
	 * own try so one failure does not skip the rest. It locks the fragment, like onPause.
	 */
	public synchronized void registerSensors() {
		
		// Once onPause has interrupted the calling thread, nothing is registered.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		try {
			// Stored before any registration so that proximity events always find the range to
			// compare against.
			mProximitySensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		} catch (Exception e) {
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.registerListener(
					this,
					mSensorManager
							.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager
					.registerListener(
							this,
							mSensorManager
									.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
							SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregisters from every sensor and clears the flag, so later events are processed again if
	 * the listeners are registered anew.
	 */
	private void stopSensor() {
		mSensorManager.unregisterListener(this);
		unregisterSensorListener = false;
		return;
	}
	
}
