/*
 * Offers a PDF and a text report of the device data, and the DroidInfo activity builds both.
 * setContent binds click listeners to the two rows found in the activity. On Android 6.0 and later
 * the PDF row first needs write access to external storage: it either asks for it or, after a
 * permanent refusal, shows a guide that leads to the app's settings. Once access is held, premium
 * or rewarded users get the PDF directly and others see a PDF dialog.
 */
package com.evdefen.droidinfo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

public final class DownloadReport extends Fragment
{
    public static DownloadReport newInstance(String title)
    {
    	return new DownloadReport();
    }

	private View view = null;
	/**
	 * Static, so all instances share it; it is true only between a resume and the next pause, so
	 * each resume binds the listeners again.
	 */
	public static boolean done = false;
	
	private LinearLayout llPDFReport;
	private LinearLayout llTextReport;

    private void setContent()
    {
		llPDFReport = (LinearLayout) getActivity().findViewById(R.id.downloadPDFReport);
		llTextReport = (LinearLayout) getActivity().findViewById(R.id.downloadTextReport);
		llPDFReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Below API 23 storage access is granted at install, so the check is skipped and
				// the report path runs at once.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				// storage permission not granted
				{
					DroidInfo baseActivity = (DroidInfo)getActivity();
					// Set by onRequestPermissionsResult when the system will no longer show a
					// rationale; from then on the guide overlay replaces another request.
					if (DroidInfo.getPreference(getActivity(), "storagePermissionPermanentlyDeclined", false))
					{
						getActivity().findViewById(R.id.permissionDeclinedStorage).setVisibility(View.VISIBLE);
						baseActivity.setGuideImages();
						Button btnAllow = (Button)getActivity().findViewById(R.id.btnAllowGuideStorage);
						Button btnCancel = (Button)getActivity().findViewById(R.id.btnCancelGuideStorage);
						btnAllow.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Intent intent = new Intent();
					    		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					    		intent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// The package: URI opens this app's own details page in system
					    		// settings.
					    		intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
					    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					    		startActivity(intent);
								getActivity().findViewById(R.id.permissionDeclinedStorage).setVisibility(View.GONE);
							}
						});
						btnCancel.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								getActivity().findViewById(R.id.permissionDeclinedStorage).setVisibility(View.GONE);
							}
						});
					}
					else
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 18);
				}
				else
				{
					if (DroidInfo.mIsPremium || DroidInfo.isRewarded)
					{
						((DroidInfo)getActivity()).generateReport(false, false, true);
					}
					else
					{
						((DroidInfo)getActivity()).showPDFDialog();
					}
				}
			}
		});
		llTextReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((DroidInfo)getActivity()).generateReport(false, false, false);
			}
		});
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 18:
			// A grant goes on to the PDF; a denial with no rationale to show is remembered, so
			// the next tap opens the settings guide.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				llPDFReport.performClick();
			else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				DroidInfo.savePreference(getActivity(), "storagePermissionPermanentlyDeclined", true);
			break;
		default:
			// Other request codes go to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuse the view inflated earlier, if any
		if (view == null)
		{
			view = inflater.inflate(R.layout.download_report, container, false);
		}
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		done = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (done)
		{
			return;
		}
		else
		{
        	setContent();
			done = true;
		}
	}
}
