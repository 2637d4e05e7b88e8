/*
 * Robolectric tests that start the activity through Phone and check the Device tab's text, drawer
 * navigation and its highlight, the help dialog, and the banner rule for premium and non-premium
 * users. Each test calls Phone.setUp before Phone.start, and tearDown runs Phone.tearDown after
 * every test.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import billing.Billing;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	@Test
	public void startsOnTheDeviceTab() throws Exception
	{
		Phone.setUp(false);
		Phone.start();
		String text = Phone.show(0, "Full HD");
		// The tag and bucket come from resolutionMap and dpiMap: 1080 x 1920 maps to Full HD and
		// 480 to xxhdpi.
		assertTrue(text, text.contains("Nexus 5\nManufacturer\nLGE") && text.contains("1080 x 1920 px (Full HD)")
				&& text.contains("480 (xxhdpi)") && text.contains("60 Hz") && text.contains("(15)"));
		assertEquals(0, DroidInfo.currentSelected);
	}

	@Test
	public void listOpensTabAndHighlightFollowsSwipe() throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		ListView list = (ListView) app.findViewById(R.id.drawer_list);
		DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.drawer_layout);
		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		drawer.openDrawer(list, false);
		Phone.idle();
		// Clicking row 4 runs the list's listener, which moves the pager to page 4 and starts
		// closing the drawer.
		shadowOf(list).performItemClick(4);
		// The drawer slides closed as frames are drawn
		for (int frame = 0; frame < 30; frame++)
		{
			// 30 frames of 20 ms each advance the clock by 600 ms before the drawer's state is
			// checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			app.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
		assertEquals(4, pager.getCurrentItem());
		assertFalse(drawer.isDrawerOpen(list));
		assertTrue(Phone.show(4, "Wi-Fi Direct").contains("Bluetooth"));

		// Setting the page fires onPageSelected, which updates currentSelected and refreshes the
		// list.
		pager.setCurrentItem(2);
		Phone.idle();
		assertEquals(2, DroidInfo.currentSelected);
		// Measuring and laying out by hand creates the nine row views, so their indicators can be
		// read.
		list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 700, 2000);
		for (int row = 0; row < 9; row++)
		{
			View indicator = ((ViewGroup) list.getChildAt(row)).getChildAt(0);
			// Only row 2's indicator may carry the app bar color; every other row must not.
			assertEquals(row == 2, indicator.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) indicator.getBackground()).getColor() == app.getResources().getColor(R.color.main_app_bar));
		}
	}

	@Test
	public void helpShowsVersionAndLocaleAndOkCloses() throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		shadowOf(app).clickMenuItem(R.id.help);
		Dialog help = ShadowDialog.getLatestDialog();
		String url = shadowOf((WebView) help.findViewById(R.id.webviewHelp)).getLastLoadedUrl();
		// The URL must end with the help version and the default locale's language and country.
		assertTrue(url, url.endsWith("help.html?v=1&lang=" + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry()));
		help.findViewById(R.id.btHelpOk).performClick();
		assertFalse(help.isShowing());
	}

	// Tab position and ad container of each adTab value
	private static final int[] AD_POSITIONS = {1, 2, 3, 6, 4};
	private static final int[] AD_CONTAINERS = {R.id.nativeAdSystem, R.id.nativeAdMemory, R.id.nativeAdCamera, R.id.nativeAdBattery, R.id.nativeAdFeatures};

	/**
	 * Billing.setPurchased comes after setUp and before start, because onCreate reads the purchase
	 * state. adTab is random, so each run checks one of the five tabs, and a hidden container
	 * counts as no banner.
	 */
	private static int bannersInAdTab(boolean premium) throws Exception
	{
		Phone.setUp(false);
		Billing.setPurchased(premium);
		Phone.start();
		assertEquals(premium, DroidInfo.mIsPremium);
		Phone.show(AD_POSITIONS[DroidInfo.adTab], "");
		ViewGroup container = (ViewGroup) Phone.page(AD_POSITIONS[DroidInfo.adTab]).findViewById(AD_CONTAINERS[DroidInfo.adTab]);
		return container.getVisibility() == View.VISIBLE ? container.getChildCount() : 0;
	}

	@Test
	public void nonPremiumUserGetsOneBannerInTheAdTab() throws Exception
	{
		assertEquals(1, bannersInAdTab(false));
	}

	@Test
	public void premiumUserGetsNoBanner() throws Exception
	{
		assertEquals(0, bannersInAdTab(true));
	}
}
