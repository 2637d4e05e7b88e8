// Stand-in for the app store's billing service: it answers "not purchased". Only a test's own
// call to setPurchased makes it answer "purchased".
package billing;

public final class Billing
{
	private static boolean purchased = false;

	public static boolean isPurchased(String productId)
	{
		return purchased;
	}

	public static void setPurchased(boolean value)
	{
		purchased = value;
	}
}
