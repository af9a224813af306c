/* Stand-in for the host platform: the known text-message providers. */
package kd.bos.message.utils;

public class SMSProvider {

	private static final String WEIGOUTONG = "weigoutong";
	private static final String CLOUDPLAT = "cloudplat";

	private SMSProvider() {
	}

	public static boolean isWeiGouTong(String provider) {
		return WEIGOUTONG.equalsIgnoreCase(provider);
	}

	public static boolean isCloudPlat(String provider) {
		return CLOUDPLAT.equalsIgnoreCase(provider);
	}
}
