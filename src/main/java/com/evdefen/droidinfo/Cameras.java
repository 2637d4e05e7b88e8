/*
 * Shows details of the device's back and front cameras, plus an optional banner ad. The static
 * checkAvailableCamera opens the first camera facing the wanted way, and setCameraStuff reads that
 * camera's parameters into the shared DroidInfo.cameraData map. Each key there is a name plus the
 * camera type, 1 for back or 2 for front, and "output" plus type holds 1 when the read worked or 0
 * otherwise. onResume looks up the views and posts message 1 to cameraHandler, which shows the
 * permission prompt when needed and then calls setContent for both types. setContent renders the
 * map through getFormattedCameraData.
 */
package com.evdefen.droidinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

@SuppressLint("NewApi")
public final class Cameras extends Fragment {
    
	/**
	 * Inflated only once and then returned on every later onCreateView, so the layout and any ad
	 * added to it are kept when the fragment's view is recreated.
	 */
	private View view = null;
	/**
	 * Set true at the end of the first onResume and by the handler, so later resumes skip the view
	 * lookup and refresh unless allowAppInfoCalled is set.
	 */
	private boolean cameraDone = false;
	private Thread getCameraData = null;
	private Thread setCameraData = null;
	/**
	 * Looked up from the activity in onResume. The handler hides it, and a granted permission
	 * request shows it again until the handler runs.
	 */
	private LinearLayout progressCamera;
	/**
	 * Set when the user is sent to the app's system settings page, so the next onResume runs the
	 * handler again and it can check whether the permission was granted there.
	 */
	private boolean allowAppInfoCalled = false;
	
	/**
	 * These views are resolved in onResume and must be set before setContent runs.
	 */
	private TextView tvMainCamera;
	private TextView tvMainFlash;
	private TextView tvMainResolutions;
	private TextView tvMainCameraFeatures;
	private TextView tvSecondaryCamera;
	private TextView tvSecondaryResolutions;
	private TextView tvSecCameraFeatures;
	private LinearLayout mainDetected;
	private TextView mainNotDetected;
	private LinearLayout secondaryDetected;
	private TextView secondaryNotDetected;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	// build HTML of the camera features (identifier 0) or supported resolutions (identifier 1)
	private String getFormattedCameraData(int identifier, int output) {
		// The output argument is the camera type used as the key suffix, so output 1 reads entries
		// such as "quality1".
		String strCameraData = "";
		
		if(identifier == 0) {
			strCameraData += "<b>" + DroidInfo.QUALITY + "</b><br/>";
			// For these six keys setCameraStuff stores an empty string, not null, when a getter
			// fails, so this empty check turns each failure into NOT_AVAILABLE.
			if(DroidInfo.cameraData.get("quality" + output).compareTo("") == 0) {
				strCameraData += DroidInfo.NOT_AVAILABLE + "<br/>";
			} else {
				strCameraData += DroidInfo.cameraData.get("quality" + output) + "<br/>";
			}
			
			strCameraData += "<b>" + DroidInfo.THUMBNAIL + " " + DroidInfo.SIZE + "</b><br/>";
			if(DroidInfo.cameraData.get("thumbnailSize" + output).compareTo("") == 0) {
				strCameraData += DroidInfo.NOT_AVAILABLE + "<br/>";
			} else {
				strCameraData += DroidInfo.cameraData.get("thumbnailSize" + output) + "<br/>";
			}
			
			strCameraData += "<b>" + DroidInfo.THUMBNAIL + " " + DroidInfo.QUALITY + "</b><br/>";
			if(DroidInfo.cameraData.get("thumbnailQuality" + output).compareTo("") == 0) {
				strCameraData += DroidInfo.NOT_AVAILABLE + "<br/>";
			} else {
				strCameraData += DroidInfo.cameraData.get("thumbnailQuality" + output) + "<br/>";
			}

			strCameraData += "<b>" + DroidInfo.FOCUS_MODE + " </b><br/>";
			if(DroidInfo.cameraData.get("focusModes" + output).compareTo("") == 0) {
				strCameraData += DroidInfo.NOT_AVAILABLE + "<br/>";
			} else {
				strCameraData += DroidInfo.cameraData.get("focusModes" + output) + "<br/>";
			}
			
			strCameraData += "<b>" + DroidInfo.FOCAL + "</b><br/>";
			if(DroidInfo.cameraData.get("focalLength" + output).compareTo("") == 0) {
				strCameraData += DroidInfo.NOT_AVAILABLE + "<br/>";
			} else {
				strCameraData += DroidInfo.cameraData.get("focalLength" + output) + "<br/>";
			}
			
			strCameraData += "<b>" + DroidInfo.ANTIBANDING_MODES + "</b><br/>";
			if(DroidInfo.cameraData.get("antibandingModes" + output).compareTo("") == 0) {
				// The last section ends without a trailing break, so the text has no blank line at
				// the bottom.
				strCameraData += DroidInfo.NOT_AVAILABLE;
			} else {
				strCameraData += DroidInfo.cameraData.get("antibandingModes" + output);
			}

		} else if (identifier == 1) {
			// Before Honeycomb only the image list is shown, with no heading, and it replaces the
			// string built so far.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				strCameraData += "<b>" + DroidInfo.IMAGE + ":</b><br/>" + DroidInfo.cameraData.get("supportedResolutionsImage" + output);
				strCameraData += "<br/><br/><b>" + DroidInfo.VIDEO + ":</b><br/>" + DroidInfo.cameraData.get("supportedResolutionsVideo" + output);
				
			} else {
				strCameraData = DroidInfo.cameraData.get("supportedResolutionsImage" + output);
			}
		}

		return strCameraData;
	}
	
    /**
     * The text argument is ignored, and each call returns a fresh, argument-less instance.
     */
    public static Cameras newInstance(String text) {
        return new Cameras();
    }
    
    // set data for cameras for Main and Secondarycamera.
    private void setContent(int output, int type) {
    	if(type == 1) {
			if(output == 1) {
				// getFlashMode returns null when the camera has no flash setting, and that null is
				// stored as is, so a present entry means Yes. Only the main camera has a flash
				// row.
				if(DroidInfo.cameraData.get("flashModes" + type) != null) {
					tvMainFlash.setText(DroidInfo.YES);
				} else {
					tvMainFlash.setText(DroidInfo.NO);
				}
				
				String megaPixels = DroidInfo.cameraData.get("megaPixels" + type);
				String megaPixelsExtra = DroidInfo.cameraData.get("megaPixelsExtra" + type);
				String mainCameraMp;
				
				// setCameraStuff always stores an empty extra, so this branch is taken. For a
				// largest size of 4000x3000 the text is "12.0 (4000x3000)".
				if(megaPixelsExtra.compareTo("") == 0)
					mainCameraMp = megaPixels + " (" + DroidInfo.cameraData.get("strMaxRes" + type) + ")";
				else
					mainCameraMp = megaPixels + megaPixelsExtra;
				
				tvMainCamera.setText(mainCameraMp);
				tvMainResolutions.setText(Html.fromHtml(getFormattedCameraData(1, type)));
				
				tvMainCameraFeatures.setText(Html.fromHtml(getFormattedCameraData(0, type)));
				
				mainDetected.setVisibility(View.VISIBLE);
				mainNotDetected.setVisibility(View.GONE);
				
			} else {
				mainDetected.setVisibility(View.GONE);
				mainNotDetected.setVisibility(View.VISIBLE);
			}
    	}
		
		if(type == 2) {
			if(output == 1) {
				String megaPixels = DroidInfo.cameraData.get("megaPixels" + type);
				String megaPixelsExtra = DroidInfo.cameraData.get("megaPixelsExtra" + type);
				String secondaryCameraMp;
				
				if(megaPixelsExtra.compareTo("") == 0)
					secondaryCameraMp = megaPixels + " (" + DroidInfo.cameraData.get("strMaxRes" + type) + ")";
				else
					secondaryCameraMp = megaPixels + megaPixelsExtra;
				
				tvSecondaryCamera.setText(secondaryCameraMp);
				tvSecondaryResolutions.setText(Html.fromHtml(getFormattedCameraData(1, type)));
				
				tvSecCameraFeatures.setText(Html.fromHtml(getFormattedCameraData(0, type)));

				secondaryDetected.setVisibility(View.VISIBLE);
				secondaryNotDetected.setVisibility(View.GONE);
				
			} else {
				secondaryDetected.setVisibility(View.GONE);
				secondaryNotDetected.setVisibility(View.VISIBLE);
			}
		}
    }
    
    /**
     * Handles only message 1, which is posted from onResume and after a granted permission
     * request.
     */
    private Handler cameraHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.what == 1) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Runs on each handled message while the camera permission is missing. Setting
					// the click listener again replaces the earlier one rather than adding a
					// second.
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						getActivity().findViewById(R.id.permissionRequiredCamera).setVisibility(View.VISIBLE);
						
						Button btnAllowCamera = (Button) getActivity().findViewById(R.id.btnAllowCamera);
						btnAllowCamera.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Once the user has blocked the system dialog, requesting again
								// would show nothing, so a guide that leads to the app's settings
								// page is shown instead.
								if(DroidInfo.getPreference(getActivity(), "cameraPermissionPermanentlyDeclined", false)) {
									getActivity().findViewById(R.id.permissionDeclined).setVisibility(View.VISIBLE);
									setGuideImages();
									
									Button btnAllowGuide = (Button) getActivity().findViewById(R.id.btnAllowGuide);
									Button btnCancelGuide = (Button) getActivity().findViewById(R.id.btnCancelGuide);

									btnAllowGuide.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											getActivity().startActivity(intent);
											// Makes the next onResume post message 1 again, so the
											// grant made in settings is noticed on return.
											allowAppInfoCalled = true;
											getActivity().findViewById(R.id.permissionDeclined).setVisibility(View.GONE);
										}
									});
									
									btnCancelGuide.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											getActivity().findViewById(R.id.permissionDeclined).setVisibility(View.GONE);
										}
									});
									
								} else {
									// Request code 8 is the case handled in
									// onRequestPermissionsResult.
									requestPermissions(new String[]{Manifest.permission.CAMERA}, 8);
								}
							}
						});
					}
				}
				
				// After a return from settings with the permission now granted, this clears the
				// declined preference, re-reads both cameras and resets the flag. If the
				// permission is still missing the flag stays set, so every resume checks again.
				if(allowAppInfoCalled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					{
						getActivity().findViewById(R.id.permissionRequiredCamera).setVisibility(View.GONE);
						DroidInfo.savePreference(getActivity(), "cameraPermissionPermanentlyDeclined", false);
						checkAvailableCamera(1);
						checkAvailableCamera(2);
						((DroidInfo)getActivity()).checkSendData(true);
						allowAppInfoCalled = false;
					}
				}
				
				try
				{
					// If an "output" key is missing, parseInt(null) throws NumberFormatException.
					// The exception is swallowed and the views keep their layout state, and when
					// the first call throws the second is not attempted.
					setContent(Integer.parseInt(DroidInfo.cameraData.get("output" + 1)), 1);
					setContent(Integer.parseInt(DroidInfo.cameraData.get("output" + 2)), 2);
				}
				catch(Exception ex)
				{
					
				}
				
				progressCamera.setVisibility(View.GONE);
				cameraDone = true;
			}
		}
	};
	
	/**
	 * Fills the two step images of the declined-permission guide. It is called each time the guide
	 * is opened.
	 */
	private void setGuideImages()
	{
		ImageView ivPDStep2 = (ImageView) getActivity().findViewById(R.id.ivPDStep2);
		ivPDStep2.setImageDrawable(getResources().getDrawable(R.drawable.permission_required_1));
		
		ImageView ivPDStep3 = (ImageView) getActivity().findViewById(R.id.ivPDStep3);
		ivPDStep3.setImageDrawable(getResources().getDrawable(R.drawable.permission_required_2));
	}
	
	@SuppressWarnings("deprecation")
	public static int checkAvailableCamera(int type)
	{
		int output = 0;

		switch(type) {
		case 1:
			try {							
				Camera c = Camera.open(cameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)); // attempt to get a Camera instance
				output = setCameraStuff(c, type);
			} catch (Exception e){ 
				DroidInfo.cameraData.put("output" + type, "" + 0);
			}
			break;
			
		case 2:
			try {				
				Camera c = Camera.open(cameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)); // attempt to get a Camera instance
				output = setCameraStuff(c, type);
			} catch (Exception e){
				DroidInfo.cameraData.put("output" + type, "" + 0);
			}
			break;
		}

		return output;
	}
	
	// The id of the first camera that faces that way, or -1, which Camera.open refuses
	@SuppressWarnings("deprecation")
	private static int cameraFacing(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		// getCameraInfo overwrites the same info object on each pass, and the first match wins.
		// With back cameras at ids 0 and 2, the result is 0.
		for(int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if(info.facing == facing)
				return id;
		}
		return -1;
	}
	
	public void checkForPremium()
	{
		// Each run schedules at most one more run, so polling stops when the check finishes. When
		// the user is premium, nothing is loaded.
		Handler h = new Handler();
    	h.postDelayed(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			// Polls every 100 ms until isIABChecked is true, then loads an ad only for
    			// non-premium users. A destroyed fragment stops polling.
    			if(getActivity() == null)
    			{
    				return;
    			}
    			if(DroidInfo.isIABChecked && !DroidInfo.mIsPremium)
    			{
    				loadAd();
    			}
    			else if(!DroidInfo.isIABChecked)
    			{
    				checkForPremium();
    			}
    		}
    	}, 100L);
	}
	
	public void loadAd()
	{
		// The flag is set before the container check, so even when the container is missing no
		// later path tries to load another ad.
		DroidInfo.nativeAdLoaded = true;

		final AdView adView = new AdView(getActivity());
		adView.setAdUnitId(getString(R.string.banner_ad));
		adView.setAdSize(AdSize.BANNER);
		
		// Looks in the inflated view field, which onCreateView must have set first.
		LinearLayout llAds = (LinearLayout)view.findViewById(R.id.nativeAdCamera);
		if(llAds == null)
			return;
		llAds.setVisibility(View.VISIBLE);
		
		llAds.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if(view == null)
		{
			view = inflater.inflate(R.layout.cameras,container, false);

			// An ad is started only when DroidInfo.adTab equals 2 and no ad has been loaded yet.
			// The start is immediate when the premium check is done, and otherwise waits through
			// checkForPremium.
			if(DroidInfo.adTab == 2 && !DroidInfo.nativeAdLoaded)
			{
				if(DroidInfo.isIABChecked && !DroidInfo.mIsPremium)
    			{
    				loadAd();
    			}
    			else if(!DroidInfo.isIABChecked)
    			{
    				checkForPremium();
    			}
			}
		}

	  return view;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 8:
			// On a grant, this reads both cameras, shows the progress view and posts message 1, so
			// the handler renders the new data and hides the progress view.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				getActivity().findViewById(R.id.permissionRequiredCamera).setVisibility(View.GONE);
					
				checkAvailableCamera(1);
				checkAvailableCamera(2);
				((DroidInfo)getActivity()).checkSendData(true);
					
				progressCamera.setVisibility(View.VISIBLE);
				cameraHandler.sendEmptyMessage(1);
			}
			else
			{
				// After a denial, a false rationale means the system will not show the dialog
				// again. The saved preference makes the Allow button show the settings guide
				// instead.
				if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
					DroidInfo.savePreference(getActivity(), "cameraPermissionPermanentlyDeclined", true);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// Only the first resume, or a return from the settings page, does the lookup and posts the
		// refresh.
		if(!cameraDone || allowAppInfoCalled) {
			// Most views are found through the activity's view tree, so this fragment's layout
			// must already be attached to the activity.
			progressCamera = (LinearLayout) getActivity().findViewById(R.id.progressCamera);
			
			tvMainCamera = (TextView) getActivity().findViewById(R.id.tvMainCamera);
			tvMainResolutions = (TextView) view.findViewById(R.id.tvMainResolutions);
			tvMainCameraFeatures = (TextView) getActivity().findViewById(R.id.tvMainCameraFeatures);
			tvMainFlash = (TextView) getActivity().findViewById(R.id.tvMainFlash);
			
			tvSecondaryCamera = (TextView) getActivity().findViewById(R.id.tvSecondaryCamera);
			tvSecondaryResolutions = (TextView) getActivity().findViewById(R.id.tvSecondaryResolutions);
			tvSecCameraFeatures = (TextView) getActivity().findViewById(R.id.tvSecCameraFeatures);
			
			mainDetected = (LinearLayout) getActivity().findViewById(R.id.mainDetected);
			mainNotDetected = (TextView) getActivity().findViewById(R.id.mainNotDetected);
			secondaryDetected = (LinearLayout) getActivity().findViewById(R.id.secondaryDetected);
			secondaryNotDetected = (TextView) getActivity().findViewById(R.id.secondaryNotDetected);

			// The message is queued, so the handler runs after onResume returns.
			cameraHandler.sendEmptyMessage(1);
		}
		
		// Set even when the block above is skipped, and the handler sets it as well.
		cameraDone = true;
	}
	
	// reads the parameters of the opened camera into DroidInfo.cameraData, then releases the camera
	@SuppressLint("NewApi")
	public static int setCameraStuff(Camera camera, int type)
	{
		// A null camera skips all reads and stores output 0 for the type.
		int output = 0;
		
		if (camera != null){
			try{
				Camera.Parameters parameter = camera.getParameters();
			    List<Camera.Size> sizeList = null;
			    String strAllImageResolutions = "";
			    
			    int mpixel = 0;
			    String strMaxRes = null;
			    
			    try {
				    sizeList = parameter.getSupportedPictureSizes();
				    
				    // Builds a list joined by "<br/>" and keeps the largest area. For sizes
				    // 640x480 and 1280x720 the areas are 307200 and 921600, so strMaxRes becomes
				    // "1280x720".
				    for (int i = 0; i < sizeList.size(); i++){
					    strAllImageResolutions += sizeList.get(i).width + "x" + sizeList.get(i).height;
					    
					    if(i != sizeList.size() -1)
					    	strAllImageResolutions += "<br/>";
					    
					    if ((sizeList.get(i).width * sizeList.get(i).height) > mpixel){
					    	mpixel = sizeList.get(i).width * sizeList.get(i).height;
					    	strMaxRes = sizeList.get(i).width + "x" + sizeList.get(i).height;
					    }
				    }
			    } catch(Exception ex) {}
			    // If fetching sizes fails, the list stays empty, mpixel stays 0 and strMaxRes
			    // stays null, so the camera shows "0.0 (null)".
			    DroidInfo.cameraData.put("supportedResolutionsImage" + type, strAllImageResolutions);
			    
			    String strAllVideoResolutions = "";
			    try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    sizeList = parameter.getSupportedVideoSizes();
					    
					    // getSupportedVideoSizes returns null when video uses the preview sizes,
					    // and the video list then stays empty.
					    if(sizeList != null){
						    for (int i = 0; i < sizeList.size(); i++){
							    strAllVideoResolutions += sizeList.get(i).width + "x" + sizeList.get(i).height;
							    
							    if(i != sizeList.size() -1)
							    	strAllVideoResolutions += "<br/>";
						    }
					    }
					}
			    } catch(Exception ex) {}
			    DroidInfo.cameraData.put("supportedResolutionsVideo" + type, strAllVideoResolutions);
			    
			    // Whole pixels are divided by one million, so 12000000 becomes "12.0".
			    float pixel = ((float)(mpixel))/1000000;
			    String cameraMp = Float.toString(pixel);
			    
			    String strAntibandingModes = "";
	            try
	            {
	            	// If a list getter returns null, the size call throws and the catch leaves an
	            	// empty string.
	            	if(parameter.getSupportedAntibanding().size() > 0)
	            	{
	            		for(int j=0;j<parameter.getSupportedAntibanding().size();j++)
	            		{
	            			strAntibandingModes += parameter.getSupportedAntibanding().get(j);
	            			if(j < (parameter.getSupportedAntibanding().size() - 1))
	            				strAntibandingModes += ", ";
	            		}
	            	}
	            }
	            catch(Exception ex){
	            	strAntibandingModes = "";
	            }
	            DroidInfo.cameraData.put("antibandingModes" + type, strAntibandingModes);
	            
	            String strFocusModes = "";
	            try
	            {
	            	if(parameter.getSupportedFocusModes().size() > 0)
	            	{
	            		for(int j=0;j<parameter.getSupportedFocusModes().size();j++)
	            		{
	            			strFocusModes += parameter.getSupportedFocusModes().get(j);
	            			if(j < (parameter.getSupportedFocusModes().size() - 1))
	            				strFocusModes += ", ";
	            		}
	            	}
	            }
	            catch(Exception ex) {
	            	strFocusModes = "";
	            }
	            DroidInfo.cameraData.put("focusModes" + type, strFocusModes);
	            
	            String strQuality = "";
	            try {
	            	 strQuality = parameter.getJpegQuality() + "%";
	            } catch(Exception ex) {}
	            DroidInfo.cameraData.put("quality" + type, strQuality);
	            
	            String strThumbnailSize = "";
	            try {
	            	Camera.Size thumbnailSize = parameter.getJpegThumbnailSize();
	            	strThumbnailSize = thumbnailSize.width + "x" + thumbnailSize.height;
	            } catch(Exception ex) {}
	            DroidInfo.cameraData.put("thumbnailSize" + type, strThumbnailSize);
	            
	            String strThumbnailQuality = "";
	            try {
	            	strThumbnailQuality = parameter.getJpegThumbnailQuality() + "%";
	            } catch(Exception ex) {}
	            DroidInfo.cameraData.put("thumbnailQuality" + type, strThumbnailQuality);
	            
	            String strFocalLength = "";
	            try {
	            	strFocalLength = parameter.getFocalLength() + " mm";
	            } catch(Exception ex) {}
	            DroidInfo.cameraData.put("focalLength" + type, strFocalLength);
	            
	            String strFlashMode = null;
	            try {
	            	strFlashMode = parameter.getFlashMode();
	            } catch(Exception ex) {}
	            // A null flash mode is stored as null, and setContent shows that as No.
	            DroidInfo.cameraData.put("flashModes" + type, strFlashMode);
	            
			    DroidInfo.cameraData.put("megaPixels" + type, cameraMp);
			    DroidInfo.cameraData.put("megaPixelsExtra" + type, "");
			    DroidInfo.cameraData.put("strMaxRes" + type, strMaxRes);
			    
			    // Output becomes 1 only when no step outside the inner catches threw.
			    output = 1;
			    
			} catch(Exception e){
		       e.printStackTrace();
			} finally {
	            try {
	            	// The camera is released on every path once opened, so a later Camera.open of
	            	// the same id can succeed.
	            	camera.release();
	            } catch(Exception e){
	            	e.printStackTrace();
	            }
	        }
		}
		
		// The flag is written for every call, including a null camera or a failed read.
		DroidInfo.cameraData.put("output" + type, "" + output);
		return output;
	}
}
