/*
 * Shows the device tab. Build and display facts come from the shared DroidInfo.deviceData map,
 * while display size, dimensions, weight and pixel density come from preferences that an encrypted
 * server request fills. onCreateView inflates the layout once and calls initiateExtraData, which
 * shows any cached extra values and starts GetExtraTask when the cache is old enough. GetExtraTask
 * stores the decrypted JSON fields, stamps the fetch time and calls initiateExtraData again to
 * redraw. onResume finds the TextViews through the activity on its first run and fills them with
 * setContent.
 */
package com.evdefen.droidinfo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class Device extends Fragment
{
    public static Device newInstance(String title)
    {
    	return new Device();
    }

	/**
	 * Holds the inflated layout for the fragment's lifetime, so a recreated view reuses it and
	 * initiateExtraData can look up its rows; it must be set before initiateExtraData runs.
	 */
	private View view = null;

	private TextView tvModel;
	private TextView tvManufacturer;
	private TextView tvBuildNumber;
	private TextView tvBootloader;
	private TextView tvJavaVM;
	private TextView tvAndroidVersion;
	private TextView tvSDK;
	private TextView tvBasebandVersion;
	private TextView tvRILVersion;
	private TextView tvFingerprint;
	private TextView tvResolution;
	private TextView tvDPI;
	private TextView tvRefreshRate;

	/**
	 * Set after the first onResume has looked up the TextViews; later resumes reuse those
	 * references and only refill the text.
	 */
	private boolean done = false;
	
    /**
     * Fills one group of views from DroidInfo.deviceData: 1 for the build fields and 2 for the
     * display fields, while any other value changes nothing. The TextViews must already be looked
     * up, as onResume does before its first call.
     */
    private void setContent(int content)
    {
    	if (content == 1)
    	{
    		tvSDK.setText(DroidInfo.deviceData.get("androidSDK"));
    		tvManufacturer.setText(DroidInfo.deviceData.get("deviceManufacturer"));
    		tvModel.setText(DroidInfo.deviceData.get("deviceModel"));
    		tvBuildNumber.setText(DroidInfo.deviceData.get("deviceBuildNumber"));
    		tvBootloader.setText(DroidInfo.deviceData.get("deviceBootloader"));
    		tvJavaVM.setText(DroidInfo.deviceData.get("deviceJavaVM"));
    		String androidVersion = "";
    		String androidOS = DroidInfo.deviceData.get("deviceAndroidOSName");
    		// An empty OS name shows the version alone; otherwise the name comes first with the
    		// version in brackets, as in Name (version).
    		if ("".equals(androidOS))
    			androidVersion = DroidInfo.deviceData.get("deviceAndroidVersion");
    		else
    			androidVersion = androidOS + " (" + DroidInfo.deviceData.get("deviceAndroidVersion") + ")";
    		tvAndroidVersion.setText(androidVersion);
    		tvBasebandVersion.setText(DroidInfo.deviceData.get("deviceBasebandVersion"));
    		tvRILVersion.setText(DroidInfo.deviceData.get("deviceRILVersion"));
    		tvFingerprint.setText(DroidInfo.deviceData.get("deviceFingerprint"));
    	}
    	else if (content == 2)
    	{
    		// A resolution ending in " pixels" is looked up in resolutionMap without that suffix.
    		// On a hit it is shown with px in place of pixels and the map's tag in brackets;
    		// otherwise the raw value is shown. The null check keeps replace from running on a
    		// missing value.
    		if (DroidInfo.deviceData.get("displayResolution") != null && DroidInfo.resolutionMap.containsKey(DroidInfo.deviceData.get("displayResolution").replace(" pixels", "")))
    		{
    			String tag = DroidInfo.resolutionMap.get(DroidInfo.deviceData.get("displayResolution").replace(" pixels", ""));
    			tvResolution.setText(DroidInfo.deviceData.get("displayResolution").replace("pixels", "px") + " (" + tag + ")");
    		}
    		else
    			tvResolution.setText(DroidInfo.deviceData.get("displayResolution"));
    		// A DPI value found as a key in dpiMap gets its label appended in brackets; an unknown
    		// one is shown as it is.
    		String dpi = DroidInfo.deviceData.get("displayDPI");
    		if (DroidInfo.dpiMap.containsKey(dpi))
    			dpi += " (" + DroidInfo.dpiMap.get(dpi) + ")";
    		tvDPI.setText(dpi);
    		tvRefreshRate.setText(DroidInfo.deviceData.get("refreshRate"));
    	}
    }

    /**
     * Fetches the extra display and body facts off the main thread; the first list in params holds
     * the name and value pairs to send.
     */
    private class GetExtraTask extends AsyncTask<List<NameValuePair>, Void, String>
    {
        @SafeVarargs
        @Override
		protected final String doInBackground(List<NameValuePair>... params)
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(DroidInfo.getServer() + "/obtaindataextra.php");
            try
            {
            	// Each pair becomes name=value with the value URL-encoded as UTF-8, and the pairs
            	// are joined with &, giving a string such as a=1&b=2 before encryption.
            	ArrayList<String> postDataList = new ArrayList<>();
            	for (int i = 0; i < params[0].size(); i++)
            		postDataList.add(params[0].get(i).getName() + "=" + URLEncoder.encode(params[0].get(i).getValue(), "UTF-8"));
            	String postData = "";
            	try
            	{
            		postData = TextUtils.join("&", postDataList.toArray());
            		postData = DroidInfo.encrypt(postData);
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            	// The encrypted text is sent as the only form field, named data.
            	List<NameValuePair> httpParams = new ArrayList<>(2);
                httpParams.add(new BasicNameValuePair("data", postData));
                httppost.setEntity(new UrlEncodedFormEntity(httpParams));
                HttpResponse response = httpclient.execute(httppost);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuilder output = new StringBuilder();
                String line;
                // Lines are appended without separators, so a multi-line reply reaches
                // DroidInfo.decrypt as one string.
                while ((line = reader.readLine()) != null)
                	output.append(line);

                return output.toString();
            }
            catch (Exception e)
            {
            	e.printStackTrace();
                // Any network or read failure yields null, which onPostExecute treats as no new
                // data.
                return null;
            }
            finally
            {
            	// Closes the connection, and with it the reply stream and its reader
            	httpclient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
        	try
        	{
        		// Runs on the main thread. It caches whichever fields arrived, records the fetch
        		// time and redraws through initiateExtraData; any exception in this block is
        		// swallowed.
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            	SharedPreferences.Editor edit = prefs.edit();
            	if (result != null)
            	{
            		try
            		{
            			String json = DroidInfo.decrypt(result);
            			JSONObject jsonObj = new JSONObject(json);
            			// Only keys present in the reply are written, so a partial reply keeps
            			// earlier cached values for the others; a decrypt or parse failure writes
            			// none.
            			if (jsonObj.has("display_size"))
            				edit.putString("display_size", jsonObj.getString("display_size"));
            			if (jsonObj.has("weight"))
            				edit.putString("weight", jsonObj.getString("weight"));
            			if (jsonObj.has("dimension"))
            				edit.putString("dimension", jsonObj.getString("dimension"));
            			if (jsonObj.has("pixel_density"))
            				edit.putString("pixel_density", jsonObj.getString("pixel_density"));
            		}
            		catch (Exception e)
            		{
            			e.printStackTrace();
            		}
            	}
            	// The time is stamped even when the fetch or parse failed, so a failure also waits
            	// out the refetch period. Because it is committed before initiateExtraData runs,
            	// that call sees a fresh time and starts no second request.
            	edit.putLong("lastFetchTimeExtra", System.currentTimeMillis());
            	edit.commit();
                initiateExtraData();
        	}
        	catch (Exception e)
        	{
        	}
        }
    }
    
    @SuppressWarnings("unchecked")
	public void initiateExtraData()
	{
    	try
    	{
    		// Retrieve previous values
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		String displaySize = prefs.getString("display_size", "");
    		String dimension = prefs.getString("dimension", "");
    		String weight = prefs.getString("weight", "");
    		String ppi = prefs.getString("pixel_density", "");
    		// Counts the values shown, which picks the shorter or longer refetch period below.
    		int count = 0;

            // Empty means never stored and - means the server had no value; either one keeps the
            // separator, row and text hidden.
            if (displaySize.compareTo("") != 0 && displaySize.compareTo("-") != 0)
            {
            	count++;
            	view.findViewById(R.id.sepDisplaySize).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.viewDisplaySize).setVisibility(View.VISIBLE);
            	TextView tvDisplaySize = (TextView) view.findViewById(R.id.tvDisplaySize);
            	tvDisplaySize.setVisibility(View.VISIBLE);
            	tvDisplaySize.setText(displaySize);
            	// The map keys differ from the preference keys: display_size becomes displaySize,
            	// dimension becomes deviceDimension, weight becomes deviceWeight and pixel_density
            	// becomes displayPPI.
            	DroidInfo.deviceData.put("displaySize", displaySize);
            }
            
        	if (dimension.compareTo("") != 0 && dimension.compareTo("-") != 0)
            {
            	count++;
            	view.findViewById(R.id.sepDimension).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.viewDimension).setVisibility(View.VISIBLE);
            	TextView tvDimension = (TextView) view.findViewById(R.id.tvDimension);
            	tvDimension.setVisibility(View.VISIBLE);
            	tvDimension.setText(dimension);
            	DroidInfo.deviceData.put("deviceDimension", dimension);
            }

            if (weight.compareTo("") != 0 && weight.compareTo("-") != 0)
            {
            	count++;
            	view.findViewById(R.id.sepWeight).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.viewWeight).setVisibility(View.VISIBLE);
            	TextView tvWeight = (TextView) view.findViewById(R.id.tvWeight);
            	tvWeight.setVisibility(View.VISIBLE);
            	tvWeight.setText(weight);
            	DroidInfo.deviceData.put("deviceWeight", weight);
            }

            if (ppi.compareTo("") != 0 && ppi.compareTo("-") != 0)
            {
            	count++;
            	view.findViewById(R.id.sepPPI).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.viewPPI).setVisibility(View.VISIBLE);
            	TextView tvPPI = (TextView) view.findViewById(R.id.tvPPI);
            	tvPPI.setVisibility(View.VISIBLE);
            	tvPPI.setText(ppi);
            	DroidInfo.deviceData.put("displayPPI", ppi);
            }
            
        	// Refetch after 3 days when nothing is known yet, otherwise after 15 days
        	long lastShared = prefs.getLong("lastFetchTimeExtra", 0);
        	// 259200000 ms is 3 × 86400000 and 1296000000 ms is 15 × 86400000. With no stored time
        	// lastShared is 0, so the difference is the whole current epoch time and the first use
        	// always starts a request.
        	if ((count == 0 && System.currentTimeMillis() - lastShared > 259200000) || (count > 0 && System.currentTimeMillis() - lastShared > 1296000000))
            {
				List<NameValuePair> params = new ArrayList<>(2);
	            // The request names the device by its ID, model and manufacturer from
	            // DroidInfo.deviceData.
	            params.add(new BasicNameValuePair("deviceID", DroidInfo.deviceData.get("deviceID")));
	            params.add(new BasicNameValuePair("deviceModel", DroidInfo.deviceData.get("deviceModel")));
	            params.add(new BasicNameValuePair("deviceManufacturer", DroidInfo.deviceData.get("deviceManufacturer")));
	            GetExtraTask getExtraTask = new GetExtraTask();
	            getExtraTask.execute(params);
            }
    	}
    	catch (Exception e)
    	{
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
			view = inflater.inflate(R.layout.device, container, false);
		// Runs on every view creation, so returning to the tab redraws cached values and rechecks
		// the refetch time.
		initiateExtraData();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// After the first run the cached TextView references are reused and only the text is
		// refilled.
		if (done)
		{
			setContent(1);
			setContent(2);
			setContent(3);
		}
		else
		{
			// The TextViews are found through the activity, so the fragment's view must already be
			// attached to the activity's hierarchy.
			tvModel = (TextView) getActivity().findViewById(R.id.tvModel);
		    tvManufacturer = (TextView) getActivity().findViewById(R.id.tvManufacturer);
		    tvBuildNumber = (TextView) getActivity().findViewById(R.id.tvBuildNumber);
		    tvBootloader = (TextView) getActivity().findViewById(R.id.tvBootloader);
		    tvJavaVM = (TextView) getActivity().findViewById(R.id.tvJavaVM);
		    tvAndroidVersion = (TextView) getActivity().findViewById(R.id.tvAndroidVersion);
		    tvSDK = (TextView) getActivity().findViewById(R.id.tvSDK);
		    tvBasebandVersion = (TextView) getActivity().findViewById(R.id.tvBasebandVersion);
		    tvRILVersion = (TextView) getActivity().findViewById(R.id.tvRILVersion);
		    tvFingerprint = (TextView) getActivity().findViewById(R.id.tvFingerprint);
		    
		    tvResolution = (TextView) getActivity().findViewById(R.id.tvResolution);
		    tvDPI = (TextView) getActivity().findViewById(R.id.tvDPI);
		    tvRefreshRate = (TextView) getActivity().findViewById(R.id.tvRefreshRate);
		    
	    	setContent(1);
			setContent(2);
			done = true;
		}
	}

}
