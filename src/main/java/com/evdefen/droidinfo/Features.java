/*
 * Shows which hardware features the device reports, read from DroidInfo.featureData, and may place
 * a banner ad in the tab. onCreateView inflates once. When this tab is the ad tab and no ad was
 * loaded, it either loads the ad right away or polls through checkForPremium until the billing
 * check finishes. onResume looks up the TextViews through the activity and fills them whenever the
 * static done flag is false, which onPause resets.
 */
package com.evdefen.droidinfo;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class Features extends Fragment
{
    public static Features newInstance(String title)
    {
    	return new Features();
    }

	private View view = null;

	private TextView tvBluetooth;
	private TextView tvBluetoothLE;
	private TextView tvGPS;
	private TextView tvNFC;
	private TextView tvUSBAccessory;
	private TextView tvWiFi;
	private TextView tvWiFiDirect;

	/**
	 * Static, so all instances share it; clearing it on pause makes the next resume look up and
	 * fill the views again.
	 */
	public static boolean done = false;
	
    private void setContent()
    {
    	tvBluetooth.setText(DroidInfo.featureData.get("bluetooth"));
    	tvBluetoothLE.setText(DroidInfo.featureData.get("bluetoothLE"));
    	tvGPS.setText(DroidInfo.featureData.get("gps"));
    	tvNFC.setText(DroidInfo.featureData.get("nfc"));
    	tvUSBAccessory.setText(DroidInfo.featureData.get("usbAccessory"));
    	tvWiFi.setText(DroidInfo.featureData.get("wifi"));
    	tvWiFiDirect.setText(DroidInfo.featureData.get("wifiDirect"));
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
    
    // Polls every 100 ms until the premium check is done, then loads the ad if needed
    public void checkForPremium()
	{
		// Each poll creates a new Handler on the calling thread's looper. Polling goes on while
		// isIABChecked stays false and the fragment is not destroyed, and it ends without an ad
		// for premium users.
		final Handler h1 = new Handler();
    	final Runnable r1 = new Runnable()
    	{
    	    public void run() 
    	    {
    	    	// Stops polling once the fragment is detached, since loadAd needs an activity.
    	    	if (getActivity() == null)
    	    		return;
    	    	if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium)
    	    	{
    	    		loadAd();
    	    	}
    	    	else if (!DroidInfo.isIABChecked)
    	    	{
    	    		checkForPremium();
    	    	}
    	    }
    	};
    	h1.postDelayed(r1, 100);
	}
    
    public void loadAd()
    {
    	// The flag is set before the container check, so a layout without the container still
    	// counts as loaded and onCreateView starts no second attempt.
    	DroidInfo.nativeAdLoaded = true;
    	AdView adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad));
        adView.setAdSize(AdSize.BANNER);
        LinearLayout nativeAdContainer = (LinearLayout)view.findViewById(R.id.nativeAdFeatures);
        if (nativeAdContainer == null)
        	return;
        nativeAdContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.addView(adView);
        // The view is added to the container before the request, so the banner fills in place when
        // it arrives.
        AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuse the view inflated earlier, if any
		if (view == null)
		{
			view = inflater.inflate(R.layout.features, container, false);
			// Ad tab 4 is this fragment's position in FragmentAdapter.getItem. This runs only on
			// first inflation, so a reused view never starts another load.
			if (DroidInfo.adTab == 4 && !DroidInfo.nativeAdLoaded)
			{
				if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium)
	    		{
					loadAd();
	    		}
	    		else if (!DroidInfo.isIABChecked)
	    		{
					checkForPremium();
	    		}
			}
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
			tvBluetooth = (TextView) getActivity().findViewById(R.id.tvBluetooth);
			tvBluetoothLE = (TextView) getActivity().findViewById(R.id.tvBluetoothLE);
		    tvGPS = (TextView) getActivity().findViewById(R.id.tvGPS);
		    tvNFC = (TextView) getActivity().findViewById(R.id.tvNFC);
		    tvUSBAccessory = (TextView) getActivity().findViewById(R.id.tvUSBAccessory);
		    tvWiFi = (TextView) getActivity().findViewById(R.id.tvWiFi);
		    tvWiFiDirect = (TextView) getActivity().findViewById(R.id.tvWiFiDirect);
		    
			setContent();
			done = true;
		}
	}

}
