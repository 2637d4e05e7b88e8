/*
 * Robolectric tests of the Device tab's extra rows, and of the device record the app sends to the
 * local DeviceDataServer that Phone.setUp starts. The extras show only when the server answers
 * with a row for the model. A stopped server or an unknown model leaves them hidden. The record is
 * sent once, and again only when checkSendData is called with true.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	// Waits for the fetch to be recorded, then for the Device tab to redraw
	private static String deviceTabAfterFetch() throws Exception
	{
		Phone.start();
		// The default 0 holds no digit from 1 to 9, so this polls until some fetch time is stored.
		// The stopped-server test therefore passes only if a failed fetch still stores a time.
		String fetchTime = Phone.waitFor(() -> "" + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("lastFetchTimeExtra", 0), "[1-9]");
		assertTrue(Long.parseLong(fetchTime) > 0);
		return Phone.show(0, "Refresh rate");
	}

	@Test
	public void knownModelShowsTheFourExtras() throws Exception
	{
		Phone.setUp(true);
		String text = deviceTabAfterFetch();
		assertTrue(text, text.contains("Display size\n4.95 inches\nDimensions\n137.9 x 69.2 x 8.6 mm\nWeight\n130 g\nPixel density (PPI)\n445 ppi"));
	}

	@Test
	public void unknownModelKeepsTheExtrasHidden() throws Exception
	{
		Phone.setUp(true);
		// Changed after setUp, so the server's lookup finds no row for this model, if its data
		// file holds none.
		ShadowBuild.setModel("Phone X");
		String text = deviceTabAfterFetch();
		assertEquals(View.GONE, Phone.page(0).findViewById(R.id.viewDisplaySize).getVisibility());
		assertTrue(text, !text.contains("Weight") && text.contains("Phone X"));
	}

	@Test
	public void stoppedServerShowsNoExtras() throws Exception
	{
		Phone.setUp(false);
		String text = deviceTabAfterFetch();
		assertTrue(text, !text.contains("Display size") && text.contains("Nexus 5"));
	}

	private static List<String> stored() throws Exception
	{
		// The server writes one line per record it received. The list is empty while the file,
		// which each setUp deletes, does not exist.
		return Phone.STORE.exists() ? Files.readAllLines(Phone.STORE.toPath()) : Collections.<String>emptyList();
	}

	@Test
	public void dataIsSentOnceUnlessForced() throws Exception
	{
		Phone.setUp(true);
		Phone.start();
		Phone.waitFor(() -> "" + DroidInfo.getPreference(RuntimeEnvironment.getApplication(), "dataSent", false), "true");
		assertEquals(1, stored().size());
		assertTrue(stored().get(0).contains("\"deviceModel\":\"Nexus 5\""));
		Phone.finish();
		DroidInfo app = Phone.start();
		// Gives the second start time to send again, so a count still at 1 shows that the stored
		// flag stopped the send.
		Thread.sleep(500);
		assertEquals(1, stored().size());
		// Forcing bypasses that flag, so a second line should reach the store.
		app.checkSendData(true);
		Phone.waitFor(() -> "" + stored().size(), "2");
		assertEquals(2, stored().size());
	}
}
