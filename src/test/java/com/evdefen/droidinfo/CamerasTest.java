/*
 * Robolectric tests of the Cameras tab, page 3, under the camera permission: granted before start,
 * granted after tapping Allow, and declined. Phone runs the activity, and tearDown resets it after
 * each test.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	@Test
	public void grantedBeforeStartShowsBothCameras() throws Exception
	{
		Phone.setUp(false);
		// Granting before start lets collectData read both cameras during onCreate.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Phone.start();
		String text = Phone.show(3, "1280x960\\)");
		// Megapixels follow from the size: 4000 x 3000 = 12,000,000 pixels gives 12.0, and 1280 x
		// 960 = 1,228,800 gives 1.2288.
		assertTrue(text, text.contains("Megapixels\n12.0 (4000x3000)\nFlash\nYes\nResolutions\nImage:\n4000x3000\n1920x1080")
				&& text.contains("Megapixels\n1.2288 (1280x960)") && text.contains("Quality\n95%\nThumbnail size\n320x240")
				&& text.contains("Focal length\n4.25 mm"));
		assertEquals(View.GONE, Phone.page(3).findViewById(R.id.permissionRequiredCamera).getVisibility());
	}

	@Test
	public void allowThenGrantShowsTheDetails() throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		Phone.show(3, "Allow");
		assertEquals(View.VISIBLE, app.findViewById(R.id.permissionRequiredCamera).getVisibility());
		app.findViewById(R.id.btnAllowCamera).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
		// The mask keeps the lower 16 bits, which hold the tab's own request code 8.
		assertEquals(8, shadowOf(app).getLastRequestedPermission().requestCode & 0xffff);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The test hands the grant to the tab directly, with the code the tab asked with.
		Phone.tab(3).onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The details show only after the grant is handled, so the test waits for the secondary
		// camera's size.
		String text = Phone.waitFor(() -> Phone.text(Phone.page(3)), "1280x960\\)");
		assertTrue(text, text.contains("12.0 (4000x3000)") && !text.contains("Allow"));
	}

	@Test
	public void permanentDeclineLeadsToTheSettingsGuide() throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		Phone.show(3, "Allow");
		app.findViewById(R.id.btnAllowCamera).performClick();
		// A denial is recorded as permanent in the preference, so the next tap on Allow opens the
		// settings guide instead of asking again.
		Phone.tab(3).onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(DroidInfo.getPreference(app, "cameraPermissionPermanentlyDeclined", false));
		app.findViewById(R.id.btnAllowCamera).performClick();
		Phone.assertGuideOpensSettings(R.id.permissionDeclined, R.id.btnAllowGuide);
	}
}
