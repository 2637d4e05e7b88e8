/*
 * A fragment that shows live battery details and can host a banner ad. On resume it looks up its
 * text views in the activity, hides the capacity row and registers a receiver for battery-change
 * broadcasts; each broadcast is decoded into labels from DroidInfo and written to those views, and
 * on pause the receiver is unregistered. The static done flag keeps one resume from wiring twice.
 * The ad loads once the shared DroidInfo billing flags show the check has finished and the user is
 * not premium.
 */
package com.evdefen.droidinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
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

public final class Battery extends Fragment {

	/**
	 * Inflated once and kept, so later onCreateView calls return the same layout and the ad logic
	 * runs only on the first inflation.
	 */
	private View view = null;
	BroadcastReceiver batteryReceiver = null;

	/**
	 * Returns a new fragment; text is not read.
	 */
	public static Battery newInstance(String text) {

		return new Battery();
	}

	/**
	 * Static, so it is shared by every instance: onResume sets it after wiring views and
	 * registering, onPause clears it, and while it is set onResume returns at once.
	 */
	public static boolean done = false;

	private TextView tvTechnology,tvHealth,tvLevel,tvPowerSource,tvChargingStatus,tvTemperature,tvVoltage,lblCapacity,tvCapacity;
	private View sepCapacity;
	private String batteryCapacity = "0";
	
	/**
	 * Hides the separator, value and label of the capacity row.
	 */
	private void setContent() {
		
		sepCapacity.setVisibility(View.GONE);
		tvCapacity.setVisibility(View.GONE);
		lblCapacity.setVisibility(View.GONE);
		
	}

	
	private void startReceiver() {
		
		batteryReceiver =  new BroadcastReceiver() {
            
			// These live on the receiver, so each broadcast overwrites them; an absent int extra
			// yields the default -1.
			String currHealth, currStatus, currPlugged, currTech;
			
			int scale = -1;
            int level = -1;
            int voltage = -1;
            int temp = -1;
            int health;
            int plugged;
            int status;
    		
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			
    			try{
    				level = intent.getIntExtra("level", -1);
    				}catch(Exception e){}
    				try{
    				scale = intent.getIntExtra("scale", -1);
    				}catch(Exception e){}
    				try{
    				temp = intent.getIntExtra("temperature", -1);
    				}catch(Exception e){}
    				try{
    				voltage = intent.getIntExtra("voltage", -1);
    				}catch(Exception e){}
    				try{
    				health = intent.getIntExtra("health", -1);
    				}catch(Exception e){}
    				try{
    				plugged = intent.getIntExtra("plugged", -1);
    				}catch(Exception e){}
    				try{
    				currTech = intent.getExtras().getString("technology");
    				}catch(Exception e){}
    				try{
    				status = intent.getIntExtra("status", -1);
    				}catch(Exception e){}
    			
    			// Codes not matched here, including -1, fall through to the default label.
    			switch(status){
				case BatteryManager.BATTERY_STATUS_CHARGING:
				currStatus = DroidInfo.CHARGING;
				break;
				
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				currStatus = DroidInfo.DISCHARGING;
				break;
				
				case BatteryManager.BATTERY_STATUS_FULL:
				currStatus = DroidInfo.FULL;
				break;
				
				default:
				currStatus = DroidInfo.NOT_CHARGING;
			}
			
			switch(plugged){
				case BatteryManager.BATTERY_PLUGGED_AC:
				currPlugged = DroidInfo.AC_CHARGER;
				break;
				
				case BatteryManager.BATTERY_PLUGGED_USB:
				currPlugged = DroidInfo.USB_PORT;
				break;
				
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				currPlugged = DroidInfo.WIRELESS_PAD;
				break;
				
				default:
				currPlugged = DroidInfo.BATTERY;
				
			}
			
			switch(health){
				
				case BatteryManager.BATTERY_HEALTH_GOOD:
				currHealth = DroidInfo.GOOD;
				break;
				
				case BatteryManager.BATTERY_HEALTH_COLD:
				currHealth = DroidInfo.COLD;
				break;
				
				case BatteryManager.BATTERY_HEALTH_DEAD:
				currHealth = DroidInfo.DEAD;
				break;
				
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				currHealth = DroidInfo.FAILURE;
				break;
				
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				currHealth = DroidInfo.OVERHEAT;
				break;
				
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				currHealth = DroidInfo.OVER_VOLTAGE;
				break;
				
				default:
				currHealth = DroidInfo.UNKNOWN;
				break;
			}
			
			
            // Turns the raw level into a percentage, e.g. level 45 with scale 50 gives 45/50 =
            // 0.9, times 100, rounded to 90, shown as "90%".
            level = Math.round(((float) level / scale) * 100);
			
			tvTechnology.setText(currTech);
			tvLevel.setText(level+"%");	
			tvHealth.setText(currHealth);
			tvPowerSource.setText(currPlugged);
			tvChargingStatus.setText(currStatus);

			// The extra is in tenths of a degree Celsius; integer division truncates, so 287
			// becomes 28.
			temp = temp / 10;
			tvTemperature.setText(getConvertedTemperature(temp));
			tvVoltage.setText(voltage+" mV");
			
    	        		
    		}

    	};
		
    	IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so the current state reaches onReceive right after
		// registering, not only on the next change.
		getActivity().registerReceiver(batteryReceiver, batteryFilter);
    	
		
    }

    
    /**
     * The no-argument Handler posts to the looper of the calling thread, here the main thread when
     * called from onCreateView.
     */
    public void checkForPremium(){
		// Rechecks every 100 ms until the billing check finishes. It stops once checked, loading
		// the ad only for non-premium users, or once the fragment is destroyed.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	if(getActivity() == null)
		    		return;
		    	if(DroidInfo.isIABChecked && !DroidInfo.mIsPremium)
		    		loadAd();	
				else if(!DroidInfo.isIABChecked)
					checkForPremium();
		    }
			}, 100);
	}
	
	
	public String getConvertedTemperature(int celcius){
		// A tempUnit of 0 selects Fahrenheit; any other value shows Celsius.
		if(DroidInfo.tempUnit == 0){	// Fahrenheit
			// Same as C*9/5+32 in integer math, e.g. 28 gives (252+160)/5 = 412/5 = 82, truncated
			// from 82.4.
			int	fahrenheit = ((celcius * 9) + 160) / 5;
			return fahrenheit+ " \u00B0F";
		}else{
			return celcius+" \u00B0C";
		}
	}
    
	
	public void loadAd(){
		// Set before the container lookup, so it stays true even when the container is missing and
		// no ad is added.
		DroidInfo.nativeAdLoaded = true;
		AdView adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad));
        adView.setAdSize(AdSize.BANNER);
        // Uses the cached view, so onCreateView must already have run.
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.nativeAdBattery);
        if(adLayout==null) return;
        adLayout.setVisibility(View.VISIBLE);
        adLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
	}
    
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(view==null){		
			view = inflater.inflate(R.layout.battery, container, false);
			// Only when DroidInfo.adTab is 3 and no ad is loaded yet; before the billing check
			// ends, polling takes over.
			if(DroidInfo.adTab == 3 && !DroidInfo.nativeAdLoaded){
				if(DroidInfo.isIABChecked && !DroidInfo.mIsPremium) loadAd();
				else if(!DroidInfo.isIABChecked) checkForPremium();
			}
		}
			
		return view;

	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume; clearing done makes the next resume look up
		// views and register a fresh receiver.
		getActivity().unregisterReceiver(batteryReceiver);
		done = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (done)
			return;
		
		// Lookups go through the activity, not this fragment's view, so these IDs must be in the
		// activity's current view tree.
		tvTechnology = (TextView) getActivity().findViewById(R.id.tvTechnology);
		tvHealth = (TextView) getActivity().findViewById(R.id.tvHealth);
		tvLevel = (TextView) getActivity().findViewById(R.id.tvLevel);
		tvPowerSource = (TextView) getActivity().findViewById(R.id.tvPowerSource);
		tvChargingStatus = (TextView) getActivity().findViewById(R.id.tvChargingStatus);
		tvTemperature = (TextView) getActivity().findViewById(R.id.tvTemperature);
		tvVoltage = (TextView) getActivity().findViewById(R.id.tvVoltage);
		tvCapacity = (TextView) getActivity().findViewById(R.id.tvCapacity);
		lblCapacity = (TextView) getActivity().findViewById(R.id.lblCapacity);
		sepCapacity = getActivity().findViewById(R.id.sep7);
		

		setContent();
		startReceiver();
		
		
		done = true;

	}

}
