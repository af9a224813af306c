/* Stand-in for the host platform: the plug-in action called when a shown form closes. */
package kd.bos.form;

public class CloseCallBack {

	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}
}
