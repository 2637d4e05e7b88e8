/*
 * Runs the app once for a person to look at, not to check. With the device-data server answering,
 * it visits each tab in order and waits for that tab's READY pattern. It performs the taps some
 * tabs need, prints the tab's text and saves a PNG of the window under target/. Finally it saves
 * the open drawer, stops everything and prints the records the server stored. Native graphics mode
 * makes draw produce real pixels.
 */
package com.evdefen.droidinfo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command. Boots DroidInfo on the simulated phone with the
 * device-data stand-in running, visits every tab as a person would, prints each screen's text and
 * writes a PNG per tab (and of the open drawer) under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	// What each tab shows once its data is in
	private static final String[] READY = {"ppi", "%", "GB", "Allow", "Wi-Fi", "°|No thermal data", "°", "Proximity", "Text report"};

	@Test
	public void start() throws Exception
	{
		Phone.setUp(true);
		DroidInfo app = Phone.start();
		for (int tab = 0; tab < READY.length; tab++)
		{
			// READY entries are regular expressions for waitFor, so the thermal tab accepts either
			// a degree sign or the no-data text.
			String text = Phone.show(tab, READY[tab]);
			if (tab == 3)
			{
				// The person taps Allow and grants the camera permission
				app.findViewById(R.id.btnAllowCamera).performClick();
				shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
				// Robolectric gives the tab no answer, so its callback is called with the camera
				// request code 8.
				Phone.tab(tab).onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
				// Waits for a MHz value or a size such as 4000x3000 from the cameras added in
				// Phone.
				text = Phone.waitFor(() -> Phone.text(Phone.page(3)), "MHz|x\\d");
			}
			if (tab == 7)
				text = Phone.waitFor(() ->
				{
					// Resent on each poll, since the first events may come before the tab's
					// listener registers.
					Phone.sendAccelerometer(0.12f, 0.35f, 9.81f);
					return Phone.text(Phone.page(7));
				}, "m/s");
			if (tab == 8)
			{
				app.findViewById(R.id.downloadTextReport).performClick();
				text += "Toast: " + ShadowToast.getTextOfLatestToast() + "\n";
				// The purchase flag is not set, so after the grant the tab opens the PDF dialog
				// instead of writing the file.
				app.findViewById(R.id.downloadPDFReport).performClick();
				shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				Phone.tab(tab).onRequestPermissionsResult(18, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
				// Lets the dialog finish showing before its text is read.
				Phone.idle();
				text += "Dialog: " + Phone.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			}
			System.out.println("== " + DroidInfo.TAB_TITLES[tab] + "\n" + text);
			snap(app, "target/screen-" + tab + "-" + DroidInfo.TAB_TITLES[tab] + ".png");
		}
		DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.drawer_layout);
		drawer.openDrawer(app.findViewById(R.id.drawer_list), false);
		Phone.idle();
		snap(app, "target/screen-drawer.png");
		Phone.tearDown();
		// Read after tearDown. The file holds one line per record the app sent, and readAllBytes
		// throws if none was sent.
		System.out.println("== The device-data stand-in stored:\n" + new String(Files.readAllBytes(Phone.STORE.toPath()), "UTF-8"));
	}

	private static void snap(DroidInfo app, String name) throws Exception
	{
		View root = app.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		// Measuring at the window's size and laying out first makes the drawing reflect views
		// changed since the last frame.
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(name))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + name);
	}
}
