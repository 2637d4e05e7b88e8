/*
 * Robolectric tests of the report tab at position 8, each with the device-data server stopped. The
 * text row writes DroidInfo_report.txt into the app's external Downloads folder and names the path
 * in a toast. The PDF row needs storage permission, asked with request code 18. With a purchase
 * reported by Billing it writes DroidInfo_report.pdf; otherwise it opens a dialog. After a
 * permanent decline it shows the permission guide instead.
 */
package com.evdefen.droidinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import billing.Billing;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	private static File report(DroidInfo app, String extension)
	{
		return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DroidInfo_report" + extension);
	}

	private static DroidInfo showReportTab(boolean storageGranted) throws Exception
	{
		Phone.setUp(false);
		DroidInfo app = Phone.start();
		if (storageGranted)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Phone.show(8, "Text report");
		return app;
	}

	@Test
	public void textRowWritesTheTextReport() throws Exception
	{
		DroidInfo app = showReportTab(false);
		app.findViewById(R.id.downloadTextReport).performClick();
		String text = new String(Files.readAllBytes(report(app, ".txt").toPath()), "UTF-8");
		// The core count is the host JVM's processor count, and each report line ends with a bare
		// newline.
		assertTrue(text, text.contains("Model: Nexus 5\n") && text.contains("Cores: " + Runtime.getRuntime().availableProcessors() + "\n")
				&& text.contains("RIL version: Not available"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(report(app, ".txt").getPath()));
	}

	@Test
	@Config(qualifiers = "+fr-rFR")
	public void pdfRowWritesThePdfForPremiumUsers() throws Exception
	{
		// Reset by Phone.tearDown, so the following tests run without a purchase.
		Billing.setPurchased(true);
		DroidInfo app = showReportTab(true);
		app.findViewById(R.id.downloadPDFReport).performClick();
		byte[] pdf = Files.readAllBytes(report(app, ".pdf").toPath());
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
		PDDocument document = PDDocument.load(pdf);
		String text = new PDFTextStripper().getText(document);
		document.close();
		// Under the French locale from @Config, the RAM line uses digits with commas and "Go"
		// after a narrow no-break space. (?s) lets .* cross lines, and \R accepts any line break.
		assertTrue(text, text.contains("Model: Nexus 5") && text.contains("Manufacturer: LGE") && text.matches("(?s).*Total RAM: [0-9,]+\u202FGo\\R.*"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(report(app, ".pdf").getPath()));
	}

	@Test
	public void pdfRowShowsThePdfDialogToOthers() throws Exception
	{
		DroidInfo app = showReportTab(true);
		app.findViewById(R.id.downloadPDFReport).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Without a purchase, the dialog shows and no PDF is written.
		assertFalse(report(app, ".pdf").exists());
	}

	@Test
	public void storageRequestThenPermanentDeclineLeadsToTheGuide() throws Exception
	{
		DroidInfo app = showReportTab(false);
		app.findViewById(R.id.downloadPDFReport).performClick();
		// Masking keeps the low 16 bits, which hold the code the tab passed when its request went
		// through the activity.
		assertEquals(18, shadowOf(app).getLastRequestedPermission().requestCode & 0xffff);
		// Robolectric gives no answer to a permission request, so the test calls the tab's
		// callback itself.
		Phone.tab(8).onRequestPermissionsResult(18,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// A single denial is enough here for the tab to record a permanent decline.
		assertTrue(DroidInfo.getPreference(app, "storagePermissionPermanentlyDeclined", false));
		app.findViewById(R.id.downloadPDFReport).performClick();
		Phone.assertGuideOpensSettings(R.id.permissionDeclinedStorage, R.id.btnAllowGuideStorage);
	}

	@Test
	public void storageGrantGoesOnToThePdf() throws Exception
	{
		Billing.setPurchased(true);
		DroidInfo app = showReportTab(false);
		app.findViewById(R.id.downloadPDFReport).performClick();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Phone.tab(8).onRequestPermissionsResult(18,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Checked straight after the callback with no idle, so the test expects the file to be
		// written within the callback itself.
		assertTrue(report(app, ".pdf").exists());
	}
}
