/* Stand-in for the host platform: a running service node: its host address and instance id. */
package kd.bos.mservice.monitor;

public class ServiceInfo {

	private final String host;
	private final String instanceId;

	public ServiceInfo(String host, String instanceId) {
		this.host = host;
		this.instanceId = instanceId;
	}

	public String getHost() {
		return host;
	}

	public String getInstanceId() {
		return instanceId;
	}
}
