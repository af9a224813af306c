/* Stand-in for the host platform: the plug-ins of a shown form. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

	private final List<IFormPlugin> plugIns = new ArrayList<>();

	public List<IFormPlugin> getPlugIns() {
		return plugIns;
	}
}
