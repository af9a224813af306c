/* Stand-in for the host platform: the platform's URLs, from system properties. */
package kd.bos.url;

public class UrlService {

	private UrlService() {
	}

	/** System property "domain.contextUrl", default http://localhost:8080/ierp. */
	public static String getDomainContextUrl() {
		return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
	}

	public static String getImageFullUrl(String path) {
		return getDomainContextUrl() + "/image/" + (path == null ? "" : path);
	}

	public static String getAttachmentFullUrl(String path) {
		return getDomainContextUrl() + "/attachment/" + (path == null ? "" : path);
	}
}
