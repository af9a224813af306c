/* Stand-in for the host platform: an application: id, number and the cloud it belongs to. */
package kd.bos.entity;

public class AppInfo {

	private final String id;
	private final String number;
	private final String cloudId;

	public AppInfo(String id, String number, String cloudId) {
		this.id = id;
		this.number = number;
		this.cloudId = cloudId;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getCloudId() {
		return cloudId;
	}
}
