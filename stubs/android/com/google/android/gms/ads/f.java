// Stand-in for the ad service's banner view, under the short name the app calls. It fetches
// nothing: loading shows a plain banner-sized placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class f extends TextView
{
	private e size;

	public f(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(e size)
	{
		this.size = size;
	}

	// Loads the request: shows the placeholder at the ad size.
	public void a(d request)
	{
		float density = getResources().getDisplayMetrics().density;
		setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFE0E0E0);
		setTextColor(0xFF424242);
		setText("Ad");
	}
}
