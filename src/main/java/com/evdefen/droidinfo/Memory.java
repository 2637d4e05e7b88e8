/*
 * Fills a memory-stats screen from the shared DroidInfo.memoryData string map and may add a banner
 * ad. onCreateView inflates the layout once and keeps it in view, then either loads the ad or
 * starts checkForPremium polling. onResume looks up the text views once, guarded by done, and
 * setContent copies the map values into them. The ad is gated by the static DroidInfo flags
 * isIABChecked, mIsPremium, nativeAdLoaded and adTab, which this class shares with the rest of the
 * app.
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

public final class Memory extends Fragment {

    public enum ValueType {
        inKB, 
        inMB, 
        inGB
    }

    /**
     * Cached across onCreateView calls, so the same inflated layout and any ad added to it are
     * reused rather than rebuilt.
     */
    private View view = null;

    private TextView tvTotalRAM;
    private TextView tvAvailableRAM;
    private TextView tvJavaHeap;
    private TextView tvInternalTotal;
    private TextView tvInternalAvailable;
    private TextView tvExternalTotal;
    private TextView tvExternalAvailable;
    private TextView tvUsbOtgSupported;
    private LinearLayout externalDetected;
    private TextView externalNotDetected;

    /**
     * Set after the first onResume, so later resumes neither repeat the view lookups nor refresh
     * the displayed values.
     */
    private boolean done = false;

    public static Memory newInstance(String param) {
        return new Memory();
    }

    /**
     * Needs the views found in onResume; each text is the map value stored under its key.
     */
    private void setContent() {
        double megTotal = 0;
        
        // Any failure leaves megTotal at 0: a missing key passes null to parseDouble, which
        // throws, as does a non-numeric value.
        try {
            megTotal = Double.parseDouble(DroidInfo.memoryData.get("megTotal"));
        } catch (Exception ex) {
        }

        // A parsed value of 0 swaps in the not-detected message; for any other value, visibility
        // stays as the layout defines it, while the external texts below are set in both cases.
        if (megTotal == 0) {
            externalDetected.setVisibility(View.GONE);
            externalNotDetected.setVisibility(View.VISIBLE);
        }

        tvTotalRAM.setText(DroidInfo.memoryData.get("totalRAM"));
        tvAvailableRAM.setText(DroidInfo.memoryData.get("availableRAM"));
        tvJavaHeap.setText(DroidInfo.memoryData.get("javaHeap"));
        tvInternalAvailable.setText(DroidInfo.memoryData.get("internalAvailable"));
        tvInternalTotal.setText(DroidInfo.memoryData.get("internalTotal"));
        tvExternalAvailable.setText(DroidInfo.memoryData.get("externalAvailable"));
        tvExternalTotal.setText(DroidInfo.memoryData.get("externalTotal"));
        tvUsbOtgSupported.setText(DroidInfo.memoryData.get("usbOTG"));
    }

    /**
     * Rechecks every 100 ms until the billing check finishes. It then loads an ad only for
     * non-premium users, and otherwise stops, as it does once the fragment is destroyed.
     */
    public void checkForPremium() {
        Handler ipHandler = new Handler();

        ipHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the polling chain once the fragment is no longer attached to an activity.
                if (getActivity() == null) return;
                if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium) {
                    loadAd();
                } else if (!DroidInfo.isIABChecked) {
                    // Posts a fresh one-shot check through a new Handler, so each pass waits
                    // another 100 ms.
                    checkForPremium();
                }
            }
        }, 100);                    // check every 1/10 second

    }

    public void loadAd() {
        // Set before the layout lookup, so once this runs, onCreateView in any Memory instance
        // skips the ad code.
        DroidInfo.nativeAdLoaded = true;
        final AdView adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad));
        adView.setAdSize(AdSize.BANNER);

        // Relies on view having been inflated in onCreateView, which happens before either caller
        // reaches here.
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.nativeAdMemory);

        if (layout == null) return;

        layout.setVisibility(View.VISIBLE);
        layout.addView(adView);

        AdRequest adRequest =
                new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.memory, container, false);
            // Ads are considered only when DroidInfo.adTab equals 1 and no ad has been loaded yet.
            if (DroidInfo.adTab == 1) {
                if (!DroidInfo.nativeAdLoaded) {
                    if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium) {           // check for premium
                        loadAd();
                    } else if (!DroidInfo.isIABChecked) {
                        checkForPremium();
                    }
                }
            }
        }

        return (view);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (done) return;

        // Looks up through the activity rather than view, which works because the fragment's view
        // is attached by the time onResume runs.
        tvTotalRAM = (TextView) getActivity().findViewById(R.id.tvTotalRAM);
        tvAvailableRAM = (TextView) getActivity().findViewById(R.id.tvAvailableRAM);
        tvJavaHeap = (TextView) getActivity().findViewById(R.id.tvJavaHeap);

        tvExternalTotal = (TextView) getActivity().findViewById(R.id.tvExternalTotal);
        tvExternalAvailable = (TextView) getActivity().findViewById(R.id.tvExternalAvailable);
        externalDetected = (LinearLayout) getActivity().findViewById(R.id.externalDetected);
        externalNotDetected = (TextView) getActivity().findViewById(R.id.externalNotDetected);

        tvInternalTotal = (TextView) getActivity().findViewById(R.id.tvInternalTotal);
        tvInternalAvailable = (TextView) getActivity().findViewById(R.id.tvInternalAvailable);

        tvUsbOtgSupported = (TextView) getActivity().findViewById(R.id.tvUsbOtgSupported);

        setContent();

        done = true;
    }
 }
