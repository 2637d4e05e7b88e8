/*
 * Robolectric tests of the System, Memory, Features, Thermals, Battery and Sensors tabs on the
 * phone that Phone.setUp describes, with the device-data server stopped. Most tests show a tab and
 * check its text. Two check that the System and Sensors tabs end their worker threads while paused
 * and start them on resume, counting threads whose stacks run nested classes of the tab. The
 * thermals test compares the tab against the host's own temperature sensors.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabsTest
{
	/**
	 * Locale's default is JVM-wide, so the value captured at construction is restored after each
	 * test that changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown()
	{
		Phone.tearDown();
		Locale.setDefault(locale);
	}

	@Test
	public void systemShowsCoresKernelAndLiveLoad() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		int cores = Runtime.getRuntime().availableProcessors();
		String text = Phone.show(1, "%");
		// Expects one Core row per host processor, numbered up to the count, and the host kernel
		// version from os.version. The load has two decimals after a point or comma, such as
		// 12.50%.
		assertTrue(text, text.contains("Cores\n" + cores + "\n") && text.contains(System.getProperty("os.version"))
				&& text.contains("Core " + cores + "\n") && !text.contains("Core " + (cores + 1) + "\n")
				&& text.matches("(?s).*Current load\n\\d+[.,]\\d\\d%\n.*"));
	}

	// The threads that run code of the tab's class
	private static String threadsOf(Class<?> tab)
	{
		// Counts threads with any frame in a class named Tab$..., which covers the tab's inner and
		// anonymous classes but not the tab class's own methods. The count is returned as text for
		// waitFor.
		return "" + Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(tab.getName() + "$"))).count();
	}

	@Test
	public void systemStopsItsThreadsInTheBackgroundAndRestartsThemOnReturn() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		Phone.show(1, "%");
		Phone.controller.pause().stop();
		// ^0$ needs the whole text to be 0, so a count of 10 does not match.
		assertEquals("0", Phone.waitFor(() -> threadsOf(SystemInfo.class), "^0$"));
		Phone.controller.restart().resume();
		// Two worker threads are expected once the tab is resumed.
		assertEquals("2", Phone.waitFor(() -> threadsOf(SystemInfo.class), "^2$"));
	}

	@Test
	public void memoryShowsRamAndStorage() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		String text = Phone.show(2, "USB");
		// 2,000,000,000 bytes show as 2.00 GB and 500,000 blocks of 4096 bytes as 2.05 GB, so one
		// GB here is 1,000,000,000 bytes.
		assertTrue(text, text.contains("Total RAM\n2.00 GB\nAvailable RAM\n1.00 GB") && text.contains("External storage total\n2.05 GB"));
	}

	@Test
	public void memoryShowsNotDetectedWithoutExternalStorage() throws Exception
	{
		Phone.setUp(false);
		// Set between setUp, which mounts the storage, and start, so the tab sees no external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Phone.start();
		String text = Phone.show(2, "USB");
		assertTrue(text, text.contains("No external storage detected") && !text.contains("External storage total"));
	}

	@Test
	public void featuresShowYesOrNo() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		String text = Phone.show(4, "Wi-Fi Direct");
		assertTrue(text, text.contains("Bluetooth\nYes\nBluetooth Low Energy\nNo\nGPS\nYes\nNFC\nNo"));
	}

	@Test
	public void batteryShowsTheBroadcastInFahrenheitForTheUs() throws Exception
	{
		Locale.setDefault(Locale.US);
		Phone.setUp(false);
		Phone.start();
		String text = Phone.show(6, "Voltage");
		// The broadcast's 45 of 50 shows as 90%, and the US locale switches the temperature to
		// Fahrenheit.
		assertTrue(text, text.contains("Li-ion\nHealth\nGood\nLevel\n90%\nPower source\nUSB port\nCharging status\nCharging")
				&& text.contains("87 °F") && text.contains("4100 mV"));
	}

	@Test
	public void batteryShowsCelsiusElsewhere() throws Exception
	{
		Locale.setDefault(Locale.UK);
		Phone.setUp(false);
		Phone.start();
		// 315 tenths is 31.5 °C, shown without decimals as 31.
		assertTrue(Phone.show(6, "Voltage").contains("31 °C"));
	}

	@Test
	public void sensorsListTheSensorsAndShowValues() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		// Test Proximity is the last sensor setUp adds, so the list is complete once it appears.
		assertTrue(Phone.show(7, "Test Proximity").contains("Test Accelerometer\n"));
		String text = Phone.waitFor(() ->
		{
			// Resent every poll, since the tab's listener may register after the first events.
			Phone.sendAccelerometer(0.12f, 0.35f, 9.81f);
			return Phone.text(Phone.page(7));
		}, "z: 9.81");
		assertTrue(text, text.contains("x: 0.12 m/s²"));
	}

	@Test
	public void sensorsPausedBeforeTheirThreadRegistersListenOnlyAfterResuming() throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		// The tab's thread reads the sensor list first, so holding the list's lock keeps it waiting until the pause
		synchronized (ReflectionHelpers.getStaticField(ShadowSensorManager.class, "sensorMap"))
		{
			((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(7, false);
			// Runs the page switch that starts the tab's thread, which then blocks on the held
			// lock.
			Phone.idle();
			// Pausing while the thread is still blocked makes the pause land before the listener
			// registers.
			Phone.controller.pause();
		}
		// Once the lock is released, the thread has to see the pause and end without registering.
		Phone.waitFor(() -> threadsOf(Sensors.class), "^0$");
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		Phone.controller.resume();
		// Resuming starts a new thread, which registers the listener and ends.
		Phone.waitFor(() -> threadsOf(Sensors.class), "^0$");
		// The tab fragment itself is the accelerometer's listener.
		assertTrue(shadowOf(sensorManager).hasListener((Sensors) Phone.tab(7), Phone.accelerometer));
	}

	// The sensors of this machine that have a reading: hwmon first, else the thermal zones
	private static int readableThermalSensors() throws Exception
	{
		// Each entry holds the directory, the required entry prefix and the file holding the
		// reading.
		String[][] trees = {{"/sys/devices/virtual/hwmon", "hwmon", "temp1_input"}, {"/sys/devices/virtual/thermal", "thermal_zone", "temp"}};
		for (String[] tree : trees)
		{
			String[] entries = new File(tree[0]).list();
			// File.list gives null when the directory is missing or unreadable, and then the next
			// tree is tried.
			if (entries == null || entries.length == 0)
				continue;
			int count = 0;
			for (String entry : entries)
			{
				File temp = new File(tree[0] + "/" + entry + "/" + tree[2]);
				String value = entry.startsWith(tree[1]) && temp.canRead() ? new String(Files.readAllBytes(temp.toPath())).trim() : "";
				// Counts only unsigned digit strings other than 0, so 42000 counts while -5 or 0
				// does not.
				if (value.matches("\\d+") && !value.equals("0"))
					count++;
			}
			// The first tree with entries decides, even when none of them has a reading.
			return count;
		}
		// -1 means neither tree has entries, which the test pairs with the no-data view.
		return -1;
	}

	@Test
	public void thermalsShowThisMachinesSensorsOrTheNoDataView() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		int sensors = readableThermalSensors();
		// An empty pattern matches at once, so only the tab switch happens here.
		Phone.show(5, "");
		// Returns empty while the progress bar is visible, so shown$ matches only once loading has
		// ended.
		String text = Phone.waitFor(() -> Phone.page(5).findViewById(R.id.progressThermals).getVisibility() == View.VISIBLE ? ""
				: Phone.text(Phone.page(5)) + "shown", "shown$");
		if (sensors < 0)
			assertTrue(text, text.contains("No thermal data available"));
		else
			assertEquals(text, sensors, text.split("\n-?[\\d.,]+ °[CF]\n", -1).length - 1);
	}
}
