/*
 * Test fixture that every test class drives through static state, so only one simulated phone
 * exists at a time. setUp fills Robolectric's shadows with fixed hardware values and a sticky
 * battery broadcast, starts a DeviceDataServer on a free local port and passes its address through
 * the droidinfo.server property. start then builds the activity. show, waitFor, idle and text poll
 * the UI by running the main looper until a tab's visible text matches. finish ends the activity,
 * and tearDown also stops the server and clears the purchase flag, so setUp must have run first.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import devicedata.DeviceDataServer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a simulated phone (Build fields, memory, storage, features, two cameras, three
 * sensors, a battery broadcast, the device-data server stand-in), and DroidInfo started on it.
 */
class Phone
{
	/**
	 * Resolved against the working directory. The server appends one line per received record, and
	 * setUp deletes the file so counts start at zero.
	 */
	static final File STORE = new File("target/devicedata-store.txt");
	static HttpServer server;
	/**
	 * Null before start and after finish. show, tab, page and assertGuideOpensSettings use it
	 * unchecked, so they need a started activity.
	 */
	static ActivityController<DroidInfo> controller;
	static Sensor accelerometer;

	/** Sets the phone up; the device-data setting points at a local port, served or not. */
	static void setUp(boolean serverRunning) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setManufacturer("LGE");
		ShadowBuild.setModel("Nexus 5");
		ShadowBuild.setFingerprint("google/hammerhead/hammerhead:6.0.1/M4B30Z/3437181:user/release-keys");
		ShadowBuild.setRadioVersion("M8974A-2.0.50.2.30");
		ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "HHZ20h");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Sizes are in bytes: 2,000,000,000 total and 1,000,000,000 available, which the Memory
		// tab shows as 2.00 GB and 1.00 GB.
		memoryInfo.totalMem = 2000000000L;
		memoryInfo.availMem = 1000000000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 400000);
		// Mounted here so the external stats count. A test can switch the state to removed between
		// setUp and start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block counts use Robolectric's 4096-byte block, so 500,000 blocks are 2,048,000,000
		// bytes, shown as 2.05 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 500000, 250000, 250000);
		// Only these two features are set, so every other feature reads as absent.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "4000x3000,1920x1080");
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x960,640x480");
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = addSensor(sensorManager, Sensor.TYPE_ACCELEROMETER, "Test Accelerometer");
		addSensor(sensorManager, Sensor.TYPE_LIGHT, "Test Light");
		addSensor(sensorManager, Sensor.TYPE_PROXIMITY, "Test Proximity");
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Level 45 of scale 50 is 90%. Temperature is in tenths of a degree Celsius, so 315 is
		// 31.5 °C, and voltage is in millivolts.
		battery.putExtra("level", 45).putExtra("scale", 50).putExtra("temperature", 315).putExtra("voltage", 4100)
				.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra("technology", "Li-ion").putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		// Sent sticky, so a receiver registered later still gets it at once.
		app.sendStickyBroadcast(battery);
		STORE.delete();
		// Port 0 lets the system choose a free port. The data file path is resolved against the
		// working directory.
		server = DeviceDataServer.start(0, new File("stubs/server/devicedata/devices.tsv"), STORE);
		System.setProperty("droidinfo.server", "http://127.0.0.1:" + server.getAddress().getPort());
		// Stopping right after start keeps the port known but leaves nothing answering, so the
		// app's requests to it fail.
		if (!serverRunning)
			server.stop(0);
	}

	/**
	 * Registers the camera's facing, then writes its parameters through an opened Camera and
	 * releases it. Picture sizes are a comma-separated list such as 4000x3000.
	 */
	private static void addCamera(int id, int facing, String pictureSizes)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(95);
		parameters.setJpegThumbnailSize(320, 240);
		parameters.set("focal-length", "4.25");
		parameters.set("picture-size-values", pictureSizes);
		camera.setParameters(parameters);
		camera.release();
	}

	private static Sensor addSensor(SensorManager sensorManager, int type, String name)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setName(name);
		shadowOf(sensorManager).addSensor(sensor);
		return sensor;
	}

	static DroidInfo start()
	{
		// setup drives create, start and resume, and idle then runs the main-looper work those
		// steps queued.
		controller = Robolectric.buildActivity(DroidInfo.class).setup();
		idle();
		return controller.get();
	}

	/** Leaves the app as a person would: the tabs stop their threads and receivers. */
	static void finish()
	{
		// Does nothing when no activity is running, so tearDown can follow a test that already
		// called finish.
		if (controller != null)
		{
			controller.get().finish();
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	static void tearDown()
	{
		finish();
		server.stop(0);
		// The flag is static, so a purchase set in one test would otherwise carry into the next.
		billing.Billing.setPurchased(false);
	}

	/** Sends an accelerometer reading to the registered listeners. */
	static void sendAccelerometer(float x, float y, float z)
	{
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Only listeners already registered for the accelerometer receive this event, so callers
		// resend it inside their polling.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
	}

	/** Shows the tab at position and waits until its text holds expected; returns the text. */
	static String show(int position, String expected) throws Exception
	{
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(position, false);
		// expected is a regular expression searched for in the text, not a literal.
		return waitFor(() -> text(page(position)), expected);
	}

	/** The fragment of the tab at position. */
	static Fragment tab(int position)
	{
		// Uses the tag form that FragmentPagerAdapter gives each page. findFragmentByTag returns
		// null for a position the pager has not created yet, and page then throws.
		return controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** The view of the tab at position. */
	static View page(int position)
	{
		return tab(position).getView();
	}

	/** Checks that the permission guide shows both steps, and that its button opens the app's settings and hides it. */
	static void assertGuideOpensSettings(int guideId, int buttonId)
	{
		DroidInfo app = controller.get();
		View guide = app.findViewById(guideId);
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertNotNull(((ImageView) guide.findViewById(R.id.ivPDStep2)).getDrawable());
		assertNotNull(((ImageView) guide.findViewById(R.id.ivPDStep3)).getDrawable());
		app.findViewById(buttonId).performClick();
		// One click must both start the app-details settings screen and hide the guide.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(View.GONE, guide.getVisibility());
	}

	/** Polls (idling the main looper) until the text holds a match of expected, for up to 10 s. */
	static String waitFor(Callable<String> text, String expected) throws Exception
	{
		String current = "";
		// Runs up to 200 rounds with a 50 ms sleep before all but the first, about 10 s. find
		// matches anywhere, so callers anchor with ^ and $ for exact values. On time-out the last
		// text is returned unchanged, and any check is left to the caller.
		for (int i = 0; i < 200 && !Pattern.compile(expected).matcher(current).find(); i++)
		{
			Thread.sleep(i == 0 ? 0 : 50);
			idle();
			current = text.call();
		}
		return current;
	}

	static void idle()
	{
		// Runs the tasks queued on the main looper, where background work posts its results to the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of every visible TextView under view, one per line. */
	static String text(View view)
	{
		// A hidden view drops its whole subtree, so GONE rows leave no text.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Buttons and other TextView subclasses count as one line, and their children are not
		// visited.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		// Other groups give their children's text in child order, and any other view gives
		// nothing.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(text(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
