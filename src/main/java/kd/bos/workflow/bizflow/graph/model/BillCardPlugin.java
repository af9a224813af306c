/*
 * Serializable pair of plugin names for a card, one for push status and one for permission
 * control. Both are plain string properties that stay null until set.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

public class BillCardPlugin implements Serializable {

	private static final long serialVersionUID = 3155077932983266913L;

	/** 推状态插件 */
	private String pushStatusPlugin;

	/** 权限控制插件 */
	private String permissionsPlugin;

	public String getPushStatusPlugin() {
		return pushStatusPlugin;
	}

	public void setPushStatusPlugin(String pushStatusPlugin) {
		this.pushStatusPlugin = pushStatusPlugin;
	}

	public String getPermissionsPlugin() {
		return permissionsPlugin;
	}

	public void setPermissionsPlugin(String permissionsPlugin) {
		this.permissionsPlugin = permissionsPlugin;
	}

}
