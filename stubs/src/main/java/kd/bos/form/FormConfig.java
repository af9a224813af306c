/* Stand-in for the host platform: a form's configuration: caption, app, model type and plug-ins. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

	private LocaleString caption;
	private String appId;
	private String modelType;
	private List plugins;

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public List getPlugins() {
		return plugins;
	}

	public void setPlugins(List plugins) {
		this.plugins = plugins;
	}


	public FormConfig() {
		this.plugins = new ArrayList<>();
	}
}
