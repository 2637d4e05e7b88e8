// Stand-in for the ad service's ad size, under the short name the app calls; i is the banner.
package com.google.android.gms.ads;

public final class e
{
	public static final e i = new e(320, 50);

	final int width;
	final int height;

	e(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
