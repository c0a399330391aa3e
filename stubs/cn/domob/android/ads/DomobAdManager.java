// Stand-in for the Domob ad SDK, which no package registry serves: it takes the one call the
// game makes and shows no ads.
package cn.domob.android.ads;

public class DomobAdManager {
	public static void setIsTestMode(boolean isTestMode) {
	}
}
