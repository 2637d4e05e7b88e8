// Stand-in for the ad service's ad request and its builder (a_2, built with a()), under the short
// names the app calls. A request carries nothing: the stand-in fetches no ads.
package com.google.android.gms.ads;

public final class d
{
	public static final class a_2
	{
		public d a()
		{
			return new d();
		}
	}
}
