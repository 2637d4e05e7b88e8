/*
 * Starts the app and owns the data every tab shows. onCreate loads the localized labels first,
 * then reads the billing state and picks the ad tab. It then fills the static maps from Build,
 * system properties, /proc and /sys files, an off-screen OpenGL context, memory and storage stats
 * and package features, and only after that builds the pager and drawer that show them. Labels
 * must come first, because the helpers that fill the maps return those labels as placeholder and
 * yes/no values. The same maps are serialized, encrypted and posted to the data server, and are
 * written as a text or PDF report through addSection.
 */
package com.evdefen.droidinfo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import billing.Billing;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Starts the app: collects the device's data into the shared maps that the tabs read, and shows
 * the nine tabs in a pager with a navigation list in a drawer.
 */
public class DroidInfo extends FragmentActivity
{
	/**
	 * Tab names from the string array, set in setLabels. The navigation list shows them, and the
	 * report uses positions 0, 1, 2 and 4 as the titles of its device, system, memory and feature
	 * sections.
	 */
	public static String[] TAB_TITLES;
	/** Position of the tab shown; the navigation list highlights it. */
	public static int currentSelected = 0;

	// Labels the tabs show, read from the string resources at start
	public static String NOT_AVAILABLE, IDLE, YES, NO, QUALITY, THUMBNAIL, SIZE, FOCUS_MODE, FOCAL,
			ANTIBANDING_MODES, IMAGE, VIDEO, CHARGING, DISCHARGING, FULL, NOT_CHARGING, AC_CHARGER,
			USB_PORT, WIRELESS_PAD, BATTERY, GOOD, COLD, DEAD, FAILURE, OVERHEAT, OVER_VOLTAGE, UNKNOWN,
			DISTANCE, DETECTED, PROXIMITY_HELP;

	/**
	 * Filled by collectData and read by the tabs, checkSendData and generateReport. Keys are the
	 * strings in the *_KEYS arrays, plus extras such as deviceID and deviceAndroidOSName that the
	 * report leaves out.
	 */
	public static HashMap<String, String> deviceData = new HashMap<>();
	public static HashMap<String, String> systemData = new HashMap<>();
	public static HashMap<String, String> memoryData = new HashMap<>();
	public static HashMap<String, String> featureData = new HashMap<>();
	/**
	 * Keys end in the camera's number: the report reads suffix "1" as the main camera and "2" as
	 * the secondary one, e.g. megaPixels1.
	 */
	public static HashMap<String, String> cameraData = new HashMap<>();
	/** Resolution tag by "width x height", the shorter side first. */
	public static HashMap<String, String> resolutionMap = new HashMap<>();
	/** Density bucket by dots per inch. */
	public static HashMap<String, String> dpiMap = new HashMap<>();

	// Billing and ads: isIABChecked is set once the billing check answered
	public static boolean isIABChecked = false;
	/**
	 * Set from Billing in each onCreate; true means the premium product was bought.
	 */
	public static boolean mIsPremium = false;
	public static boolean isRewarded = false;
	public static boolean nativeAdLoaded = false;
	/** The tab that may show the banner: 0 System, 1 Memory, 2 Cameras, 3 Battery, 4 Features. */
	public static int adTab = 0;
	/** 0 shows temperatures in Fahrenheit, 1 in Celsius. */
	public static int tempUnit = 1;

	/**
	 * Product id that onCreate passes to Billing.isPurchased.
	 */
	private static final String PREMIUM_PRODUCT = "premium";
	/**
	 * Its UTF-8 bytes are used directly as the AES key in encrypt and decrypt, so its byte length
	 * must be one AES accepts (16, 24 or 32).
	 */
	private static final String DATA_KEY = "DroidInfoDataKey";
	/**
	 * A core index and a cpufreq file name are appended, e.g. CPU_FOLDER + 0 +
	 * "/cpufreq/scaling_governor" for the first core.
	 */
	private static final String CPU_FOLDER = "/sys/devices/system/cpu/cpu";

	// Report rows: label and key of each value, in the order the tabs show them
	private static final int[] DEVICE_LABELS = {R.string.model, R.string.manufacturer, R.string.build_number,
			R.string.bootloader, R.string.java_vm, R.string.android_version, R.string.api_level,
			R.string.baseband_version, R.string.ril_version, R.string.fingerprint, R.string.resolution,
			R.string.dpi, R.string.refresh_rate, R.string.display_size, R.string.dimension, R.string.weight,
			R.string.ppi};
	/**
	 * Paired with DEVICE_LABELS by index, like every label and key array here: addSection takes
	 * labels[i] for keys[i], so each pair must keep the same length and order. A key whose map
	 * holds no value is left out of the report.
	 */
	private static final String[] DEVICE_KEYS = {"deviceModel", "deviceManufacturer", "deviceBuildNumber",
			"deviceBootloader", "deviceJavaVM", "deviceAndroidVersion", "androidSDK", "deviceBasebandVersion",
			"deviceRILVersion", "deviceFingerprint", "displayResolution", "displayDPI", "refreshRate",
			"displaySize", "deviceDimension", "deviceWeight", "displayPPI"};
	private static final int[] SYSTEM_LABELS = {R.string.cpu_architecture, R.string.board, R.string.chipset,
			R.string.instruction_sets, R.string.cpu_features, R.string.cores, R.string.clock_speed,
			R.string.cpu_governor, R.string.kernel_version, R.string.kernel_architecture, R.string.gpu_renderer,
			R.string.gpu_vendor, R.string.opengl_version};
	private static final String[] SYSTEM_KEYS = {"cpuArchitecture", "cpuBoard", "cpuChipset", "instructionSets",
			"cpuFeatures", "cpuCores", "clockSpeed", "cpuGovernor", "osVersion", "osArchitecture", "gpuRenderer",
			"gpuVendor", "gpuOpenGL"};
	private static final int[] MEMORY_LABELS = {R.string.total_ram, R.string.available_ram, R.string.java_heap,
			R.string.internal_total, R.string.internal_available, R.string.external_total,
			R.string.external_available, R.string.usb_otg};
	private static final String[] MEMORY_KEYS = {"totalRAM", "availableRAM", "javaHeap", "internalTotal",
			"internalAvailable", "externalTotal", "externalAvailable", "usbOTG"};
	private static final int[] FEATURE_LABELS = {R.string.bluetooth, R.string.bluetooth_le, R.string.gps,
			R.string.nfc, R.string.usb_accessory, R.string.wifi, R.string.wifi_direct};
	private static final String[] FEATURE_KEYS = {"bluetooth", "bluetoothLE", "gps", "nfc", "usbAccessory",
			"wifi", "wifiDirect"};
	private static final int[] CAMERA_LABELS = {R.string.megapixels, R.string.image, R.string.video,
			R.string.flash, R.string.quality, R.string.focus_mode, R.string.focal_length,
			R.string.antibanding_modes};
	private static final String[] CAMERA_KEYS = {"megaPixels", "supportedResolutionsImage",
			"supportedResolutionsVideo", "flashModes", "quality", "focusModes", "focalLength", "antibandingModes"};

	/**
	 * Keys use the "shorter x longer" form of displayResolution and the plain number of
	 * displayDPI. A 1080 by 1920 screen therefore maps to Full HD, and 480 dpi maps to xxhdpi;
	 * other sizes or densities have no entry.
	 */
	static
	{
		resolutionMap.put("240 x 320", "QVGA");
		resolutionMap.put("320 x 480", "HVGA");
		resolutionMap.put("480 x 800", "WVGA");
		resolutionMap.put("480 x 854", "FWVGA");
		resolutionMap.put("540 x 960", "qHD");
		resolutionMap.put("720 x 1280", "HD");
		resolutionMap.put("800 x 1280", "WXGA");
		resolutionMap.put("1080 x 1920", "Full HD");
		resolutionMap.put("1200 x 1920", "WUXGA");
		resolutionMap.put("1440 x 2560", "Quad HD");
		resolutionMap.put("1600 x 2560", "WQXGA");
		resolutionMap.put("2160 x 3840", "4K UHD");
		dpiMap.put("120", "ldpi");
		dpiMap.put("160", "mdpi");
		dpiMap.put("213", "tvdpi");
		dpiMap.put("240", "hdpi");
		dpiMap.put("320", "xhdpi");
		dpiMap.put("480", "xxhdpi");
		dpiMap.put("640", "xxxhdpi");
	}

	private DrawerLayout drawer;
	private ListView drawerList;
	private ViewPager pager;
	private NavListAdapter navListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The order below matters. setLabels fills NOT_AVAILABLE, YES and NO, which collectData's
		// helpers return, and collectData must fill the maps before the pager builds tabs that
		// read them.
		setLabels();
		// The billing check: ads show only for users who have not bought premium
		mIsPremium = Billing.isPurchased(PREMIUM_PRODUCT);
		isIABChecked = true;
		nativeAdLoaded = false;
		// A random tab from 0 to 4, so each launch may place the banner on a different tab.
		adTab = new Random().nextInt(5);
		// Only the US country code gets Fahrenheit (0); every other locale gets Celsius.
		tempUnit = Locale.getDefault().getCountry().equals("US") ? 0 : 1;
		collectData();

		setContentView(R.layout.droid_info);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.drawer_list);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
		// A new pager starts at item 0; copying it keeps the list's highlight in step from the
		// first draw.
		currentSelected = pager.getCurrentItem();
		navListAdapter = new NavListAdapter(this, TAB_TITLES);
		drawerList.setAdapter(navListAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked row's position is used directly as the page position.
				pager.setCurrentItem(position);
				drawer.closeDrawer(drawerList);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Runs for swipes and list clicks alike; notifying the adapter redraws the rows so
				// the highlight moves to the new tab.
				currentSelected = position;
				navListAdapter.notifyDataSetChanged();
			}
		});

		// Comes last so the upload carries the data just collected; without force it returns at
		// once when dataSent is stored.
		checkSendData(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.droid_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.help)
		{
			new Help(this).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setLabels()
	{
		// Must run before anything reads these fields. Until then they are null, and checks such
		// as chipset.equals(NOT_AVAILABLE) would go wrong.
		TAB_TITLES = getResources().getStringArray(R.array.tab_titles);
		NOT_AVAILABLE = getString(R.string.not_available);
		IDLE = getString(R.string.idle);
		YES = getString(R.string.yes);
		NO = getString(R.string.no);
		QUALITY = getString(R.string.quality);
		THUMBNAIL = getString(R.string.thumbnail);
		SIZE = getString(R.string.size);
		FOCUS_MODE = getString(R.string.focus_mode);
		FOCAL = getString(R.string.focal_length);
		ANTIBANDING_MODES = getString(R.string.antibanding_modes);
		IMAGE = getString(R.string.image);
		VIDEO = getString(R.string.video);
		CHARGING = getString(R.string.charging);
		DISCHARGING = getString(R.string.discharging);
		FULL = getString(R.string.full);
		NOT_CHARGING = getString(R.string.not_charging);
		AC_CHARGER = getString(R.string.ac_charger);
		USB_PORT = getString(R.string.usb_port);
		WIRELESS_PAD = getString(R.string.wireless_pad);
		BATTERY = getString(R.string.battery);
		GOOD = getString(R.string.good);
		COLD = getString(R.string.cold);
		DEAD = getString(R.string.dead);
		FAILURE = getString(R.string.failure);
		OVERHEAT = getString(R.string.overheat);
		OVER_VOLTAGE = getString(R.string.over_voltage);
		UNKNOWN = getString(R.string.unknown);
		DISTANCE = getString(R.string.distance);
		DETECTED = getString(R.string.detected);
		PROXIMITY_HELP = getString(R.string.proximity_help);
	}

	// Fills the maps that the Device, System, Memory, Features and Cameras tabs read
	private void collectData()
	{
		// ANDROID_ID may be null or blank; orNotAvailable turns either into the label.
		deviceData.put("deviceID", orNotAvailable(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
		deviceData.put("deviceModel", Build.MODEL);
		deviceData.put("deviceManufacturer", Build.MANUFACTURER);
		deviceData.put("deviceBuildNumber", Build.DISPLAY);
		deviceData.put("deviceBootloader", Build.BOOTLOADER);
		deviceData.put("deviceJavaVM", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
		deviceData.put("deviceAndroidVersion", Build.VERSION.RELEASE);
		deviceData.put("androidSDK", "" + Build.VERSION.SDK_INT);
		// Code names start at Lollipop; a release without one shows its version alone
		String[] osNames = getResources().getStringArray(R.array.android_os_names);
		// Example: API 23 gives index 2, the array's third name. An API level below Lollipop gives
		// a negative index and a newer one can run past the array's end; both lead to "".
		int osIndex = Build.VERSION.SDK_INT - Build.VERSION_CODES.LOLLIPOP;
		deviceData.put("deviceAndroidOSName", osIndex >= 0 && osIndex < osNames.length ? osNames[osIndex] : "");
		deviceData.put("deviceBasebandVersion", orNotAvailable(Build.getRadioVersion()));
		// Read through getSystemProperty, which yields null when the reflective call fails.
		deviceData.put("deviceRILVersion", orNotAvailable(getSystemProperty("gsm.version.ril-impl")));
		deviceData.put("deviceFingerprint", Build.FINGERPRINT);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics cover the whole display with its bars, so the resolution is the panel's
		// full size.
		display.getRealMetrics(metrics);
		// Taking min then max keeps the value the same in portrait and landscape. For example,
		// 1920 wide by 1080 high gives "1080 x 1920 pixels", whose start matches a resolutionMap
		// key.
		deviceData.put("displayResolution", Math.min(metrics.widthPixels, metrics.heightPixels) + " x "
				+ Math.max(metrics.widthPixels, metrics.heightPixels) + " pixels");
		deviceData.put("displayDPI", "" + metrics.densityDpi);
		// Locale.US fixes the number format in any locale; %.0f rounds, so 59.94 shows as "60 Hz".
		deviceData.put("refreshRate", String.format(Locale.US, "%.0f Hz", display.getRefreshRate()));

		// Read whole once, then searched for several names by getCpuInfo.
		String cpuInfo = readFile("/proc/cpuinfo", false);
		int cores = Runtime.getRuntime().availableProcessors();
		// Either name is accepted, and the first line carrying one of them wins.
		systemData.put("cpuArchitecture", getCpuInfo(cpuInfo, "Processor", "model name"));
		systemData.put("cpuBoard", Build.BOARD);
		String chipset = getCpuInfo(cpuInfo, "Hardware");
		// When cpuinfo has no Hardware line, the build's hardware name stands in.
		systemData.put("cpuChipset", chipset.equals(NOT_AVAILABLE) ? Build.HARDWARE : chipset);
		systemData.put("instructionSets", TextUtils.join(", ", Build.SUPPORTED_ABIS));
		systemData.put("cpuFeatures", getCpuInfo(cpuInfo, "Features", "flags"));
		systemData.put("cpuCores", "" + cores);
		// The lowest and highest clock over all cores, from kHz to MHz
		int minClock = Integer.MAX_VALUE, maxClock = 0;
		// Each core is read in its own try, so a core whose files are missing or not numeric is
		// skipped (readFile gives "", which fails to parse). The max is parsed only after the min
		// succeeded, so maxClock > 0 means minClock holds a real value. Example: 300000 and
		// 2265600 kHz give 300 and 2265 MHz by integer division.
		for (int i = 0; i < cores; i++)
		{
			try
			{
				minClock = Math.min(minClock, Integer.parseInt(readFile(CPU_FOLDER + i + "/cpufreq/cpuinfo_min_freq", true)) / 1000);
				maxClock = Math.max(maxClock, Integer.parseInt(readFile(CPU_FOLDER + i + "/cpufreq/cpuinfo_max_freq", true)) / 1000);
			}
			catch (Exception e)
			{
			}
		}
		systemData.put("clockSpeed", maxClock > 0 ? minClock + " - " + maxClock + " MHz" : NOT_AVAILABLE);
		// Only the first core's governor is read.
		systemData.put("cpuGovernor", orNotAvailable(readFile(CPU_FOLDER + "0/cpufreq/scaling_governor", true)));
		systemData.put("osVersion", System.getProperty("os.version"));
		systemData.put("osArchitecture", System.getProperty("os.arch"));
		// Fills gpuRenderer, gpuVendor and gpuOpenGL in systemData.
		collectGpuData();

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// formatFileSize turns byte counts into short, localized size text.
		memoryData.put("totalRAM", Formatter.formatFileSize(this, memoryInfo.totalMem));
		memoryData.put("availableRAM", Formatter.formatFileSize(this, memoryInfo.availMem));
		memoryData.put("javaHeap", Formatter.formatFileSize(this, Runtime.getRuntime().maxMemory()));
		StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
		memoryData.put("internalTotal", Formatter.formatFileSize(this, internal.getTotalBytes()));
		memoryData.put("internalAvailable", Formatter.formatFileSize(this, internal.getAvailableBytes()));
		// Both stay 0 when external storage is not mounted, so the report shows a zero size rather
		// than leaving the rows out.
		long externalTotal = 0, externalAvailable = 0;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
			externalTotal = external.getTotalBytes();
			externalAvailable = external.getAvailableBytes();
		}
		// Whole mebibytes by integer division: 32 GiB (34359738368 bytes) gives "32768". Not one
		// of the report's keys.
		memoryData.put("megTotal", "" + externalTotal / 1048576);
		memoryData.put("externalTotal", Formatter.formatFileSize(this, externalTotal));
		memoryData.put("externalAvailable", Formatter.formatFileSize(this, externalAvailable));
		memoryData.put("usbOTG", hasFeature(PackageManager.FEATURE_USB_HOST));

		featureData.put("bluetooth", hasFeature(PackageManager.FEATURE_BLUETOOTH));
		featureData.put("bluetoothLE", hasFeature(PackageManager.FEATURE_BLUETOOTH_LE));
		featureData.put("gps", hasFeature(PackageManager.FEATURE_LOCATION_GPS));
		featureData.put("nfc", hasFeature(PackageManager.FEATURE_NFC));
		featureData.put("usbAccessory", hasFeature(PackageManager.FEATURE_USB_ACCESSORY));
		featureData.put("wifi", hasFeature(PackageManager.FEATURE_WIFI));
		featureData.put("wifiDirect", hasFeature(PackageManager.FEATURE_WIFI_DIRECT));

		// Without the permission the Cameras tab asks for it, and reads the cameras once granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			// Called with 1 and 2, the numbers the report uses as key suffixes for the main and
			// secondary camera.
			Cameras.checkAvailableCamera(1);
			Cameras.checkAvailableCamera(2);
		}
	}

	// Reads the GPU's strings from a small off-screen OpenGL ES 2 context
	private void collectGpuData()
	{
		// glGetString returns nothing useful without a current GL context, so a 1 by 1 pbuffer
		// surface and an ES 2 context are made current just to read three strings. Any exception
		// leaves the strings null, and they become NOT_AVAILABLE below.
		String renderer = null, vendor = null, version = null;
		try
		{
			EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			EGL14.eglInitialize(eglDisplay, new int[2], 0, new int[2], 1);
			EGLConfig[] configs = new EGLConfig[1];
			// Asks for one config that can render ES 2; configs[0] serves both the context and the
			// surface.
			EGL14.eglChooseConfig(eglDisplay, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0,
					configs, 0, 1, new int[1], 0);
			EGLContext eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
					new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			EGLSurface surface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
					new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
			EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
			renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			vendor = GLES20.glGetString(GLES20.GL_VENDOR);
			version = GLES20.glGetString(GLES20.GL_VERSION);
			// Released in reverse order; unbinding first lets the surface and context be destroyed
			// at once instead of when they stop being current.
			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(eglDisplay, surface);
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglTerminate(eglDisplay);
		}
		catch (Exception e)
		{
		}
		systemData.put("gpuRenderer", orNotAvailable(renderer));
		systemData.put("gpuVendor", orNotAvailable(vendor));
		systemData.put("gpuOpenGL", orNotAvailable(version));
	}

	private String hasFeature(String feature)
	{
		// Returns the YES or NO label rather than a boolean, so the result goes straight into the
		// maps.
		return getPackageManager().hasSystemFeature(feature) ? YES : NO;
	}

	private static String orNotAvailable(String value)
	{
		// Null or blank becomes NOT_AVAILABLE; anything else comes back trimmed, e.g. " 2.0 "
		// gives "2.0".
		return value == null || value.trim().length() == 0 ? NOT_AVAILABLE : value.trim();
	}

	// The value of the first "name : value" line of cpuInfo with one of the names
	private static String getCpuInfo(String cpuInfo, String... names)
	{
		// Splitting at the first colon only keeps values that contain colons whole. For the line
		// "Hardware : X", pair[0] trims to "Hardware" and "X" is returned; a line without a colon
		// has one part and never matches.
		for (String line : cpuInfo.split("\n"))
		{
			String[] pair = line.split(":", 2);
			for (String name : names)
				if (pair.length == 2 && pair[0].trim().equals(name))
					return orNotAvailable(pair[1]);
		}
		return NOT_AVAILABLE;
	}

	// The file's first line, or all of it; "" when it can't be read
	private static String readFile(String path, boolean firstLine)
	{
		// The result is trimmed, which drops the last newline. On a read error it holds whatever
		// was read before the error.
		StringBuilder content = new StringBuilder();
		try
		{
			RandomAccessFile file = new RandomAccessFile(path, "r");
			String line;
			while ((line = file.readLine()) != null)
			{
				content.append(line).append('\n');
				if (firstLine)
					break;
			}
			file.close();
		}
		catch (Exception e)
		{
		}
		return content.toString().trim();
	}

	private static String getSystemProperty(String key)
	{
		try
		{
			// SystemProperties is a hidden platform class reached by reflection; get is static,
			// hence the null receiver. Any failure yields null.
			return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getPreference(Context context, String key, boolean defaultValue)
	{
		// Both preference helpers use the app's default shared preferences, the store that holds
		// dataSent and the camera decline flag.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public static void savePreference(Context context, String key, boolean value)
	{
		// commit writes synchronously; checkSendData calls this from its background thread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** Base address of the device-data server; the system property points it elsewhere. */
	public static String getServer()
	{
		// The system property replaces the built-in address when it is set.
		return System.getProperty("droidinfo.server", "https://www.devicedata.example");
	}

	// AES with a random IV sent before the cipher text, as Base64 text
	public static String encrypt(String text) throws Exception
	{
		// Output is the 16-byte IV followed by the cipher text, as Base64 without line breaks.
		// Example: 20 bytes of text pad to 32 under PKCS5, making 48 bytes and 64 Base64
		// characters.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DATA_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] message = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, message, 0, iv.length);
		System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
		return Base64.encodeToString(message, Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception
	{
		// Reverses encrypt: the first 16 decoded bytes are the IV and the rest is the cipher text.
		// DEFAULT decoding also reads encrypt's unwrapped output, and input shorter than 16 bytes
		// throws.
		byte[] message = Base64.decode(text, Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DATA_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(message, 0, 16));
		return new String(cipher.doFinal(message, 16, message.length - 16), "UTF-8");
	}

	/**
	 * Sends the collected data to the device-data server in the background, once per install
	 * unless forced; "dataSent" records that the server took it.
	 */
	public void checkSendData(boolean force)
	{
		// Returns early once an upload has succeeded, unless force is set.
		if (!force && getPreference(this, "dataSent", false))
			return;
		// The background thread saves the preference through this context.
		final Context context = getApplicationContext();
		final String record;
		try
		{
			// The JSON and its encryption are made here, before the thread starts, so the upload
			// carries the maps as they are at this call. A failure logs and sends nothing.
			JSONObject data = new JSONObject();
			data.put("deviceData", new JSONObject(deviceData));
			data.put("systemData", new JSONObject(systemData));
			data.put("memoryData", new JSONObject(memoryData));
			data.put("featureData", new JSONObject(featureData));
			data.put("cameraData", new JSONObject(cameraData));
			record = encrypt(data.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		// The network call runs on a new thread, because Android does not allow network access on
		// the main thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					HttpPost httppost = new HttpPost(getServer() + "/senddata.php");
					List<NameValuePair> httpParams = new ArrayList<>(1);
					httpParams.add(new BasicNameValuePair("data", record));
					httppost.setEntity(new UrlEncodedFormEntity(httpParams));
					HttpResponse response = new DefaultHttpClient().execute(httppost);
					// Only a 200 status sets dataSent. Any other status or exception leaves it
					// unset, so a later launch tries again.
					if (response.getStatusLine().getStatusCode() == 200)
						savePreference(context, "dataSent", true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Writes a report of all the data held here into the app's Downloads folder, as text or as a
	 * PDF, and tells where. The first two flags are false at every call and change nothing.
	 */
	public void generateReport(boolean first, boolean second, boolean pdf)
	{
		// Sections come in a fixed order: device, system, memory, main camera, secondary camera,
		// features. Both camera sections read cameraData and are told apart by the key suffix.
		List<String> lines = new ArrayList<>();
		lines.add(getString(R.string.report_title));
		addSection(lines, TAB_TITLES[0], deviceData, DEVICE_LABELS, DEVICE_KEYS, "");
		addSection(lines, TAB_TITLES[1], systemData, SYSTEM_LABELS, SYSTEM_KEYS, "");
		addSection(lines, TAB_TITLES[2], memoryData, MEMORY_LABELS, MEMORY_KEYS, "");
		addSection(lines, getString(R.string.main_camera), cameraData, CAMERA_LABELS, CAMERA_KEYS, "1");
		addSection(lines, getString(R.string.secondary_camera), cameraData, CAMERA_LABELS, CAMERA_KEYS, "2");
		addSection(lines, TAB_TITLES[4], featureData, FEATURE_LABELS, FEATURE_KEYS, "");
		try
		{
			// Any exception, including a null folder when external storage is unavailable, ends in
			// the failure toast.
			File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			folder.mkdirs();
			// The name is fixed for each format, so a new report replaces the previous one of the
			// same type.
			File file = new File(folder, "DroidInfo_report" + (pdf ? ".pdf" : ".txt"));
			if (pdf)
				writePdf(lines, file);
			else
			{
				FileOutputStream out = new FileOutputStream(file);
				out.write(TextUtils.join("\n", lines).getBytes("UTF-8"));
				out.close();
			}
			Toast.makeText(this, getString(R.string.report_saved, file.getPath()), Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.report_failed, Toast.LENGTH_LONG).show();
		}
	}

	// A title line, then "label: value" for each key (with the suffix) that the data holds
	private void addSection(List<String> lines, String title, HashMap<String, String> data, int[] labels, String[] keys, String suffix)
	{
		// The empty line separates sections. A value of "" prints as NOT_AVAILABLE, and "<br/>"
		// breaks become ", ", so "auto<br/>off" becomes "auto, off".
		lines.add("");
		lines.add(title);
		for (int i = 0; i < keys.length; i++)
		{
			String value = data.get(keys[i] + suffix);
			if (value != null)
				lines.add(getString(labels[i]) + ": " + (value.length() == 0 ? NOT_AVAILABLE : value.replace("<br/>", ", ")));
		}
	}

	private void writePdf(List<String> lines, File file) throws Exception
	{
		// Must run before PDFBox loads its resources, such as the font below.
		PDFBoxResourceLoader.init(getApplicationContext());
		PDDocument document = new PDDocument();
		// A TrueType font, so that values in any locale (such as French sizes with U+202F) can be drawn
		PDFont font = PDType0Font.load(document, getAssets().open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
		// y starts at 0 so the first line opens the first page.
		PDPageContentStream content = null;
		float y = 0;
		for (String line : lines)
		{
			// Long values go on as many lines of 90 characters as they need
			for (int start = 0; start == 0 || start < line.length(); start += 90)
			{
				// A new page begins when y drops below 50. Starting at 740 and stepping 14, lines
				// sit at 740, 726 and so on down to 54, so each page holds 50 lines. The start ==
				// 0 test makes an empty line still take one row, and a 200-character line takes
				// three (90, 90, 20).
				if (y < 50)
				{
					if (content != null)
					{
						content.endText();
						content.close();
					}
					PDPage page = new PDPage();
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					content.beginText();
					content.setFont(font, 10);
					// Text starts 50 units from the left edge and 740 from the bottom of the
					// default page.
					content.newLineAtOffset(50, 740);
					y = 740;
				}
				content.showText(line.substring(start, Math.min(line.length(), start + 90)));
				content.newLineAtOffset(0, -14);
				y -= 14;
			}
		}
		// content is non-null only if lines had at least one entry; generateReport always passes
		// its title line.
		content.endText();
		content.close();
		document.save(file);
		document.close();
	}

	/** Tells a user who is not premium that the PDF report is a premium feature. */
	public void showPDFDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.premium_pdf_title)
				.setMessage(R.string.premium_pdf_message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Shows the two steps of the storage permission guide. */
	public void setGuideImages()
	{
		// Looks up the guide in the current layout and sets its two step images.
		View guide = findViewById(R.id.permissionDeclinedStorage);
		((ImageView) guide.findViewById(R.id.ivPDStep2)).setImageResource(R.drawable.permission_required_1);
		((ImageView) guide.findViewById(R.id.ivPDStep3)).setImageResource(R.drawable.permission_required_2);
	}
}
