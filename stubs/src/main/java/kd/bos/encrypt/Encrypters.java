/* Stand-in for the host platform: the platform's secret decoding; the stand-in host keeps no keys and returns the text unchanged. */
package kd.bos.encrypt;

public class Encrypters {

	private Encrypters() {
	}

	public static String decode(String text) {
		return text;
	}
}
