/*
 * Model element naming a microservice call by four texts: cloud, app, service and method. clone
 * creates a new instance and fills it through setValues, which copies the inherited base values
 * first and then the four fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 微服务：所在云、应用、服务及方法
 */
public class AutoService extends BaseElement {

	protected String cloudId;
	protected String appId;
	protected String serviceName;
	protected String methodName;

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public AutoService clone() {
		AutoService clone = new AutoService();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AutoService otherElement) {
		// The copied values are Strings, so sharing them with the source leaves the clone
		// independent.
		super.setValues(otherElement);
		setCloudId(otherElement.getCloudId());
		setAppId(otherElement.getAppId());
		setServiceName(otherElement.getServiceName());
		setMethodName(otherElement.getMethodName());
	}
}
