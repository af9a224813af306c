/* Stand-in for the host platform: reads a form's configuration from its entity metadata. */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {

	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
		FormConfig config = new FormConfig();
		config.setCaption(type.getDisplayName());
		config.setAppId(type.getAppId());
		return config;
	}
}
