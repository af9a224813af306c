/*
 * Maps the automatic approval opinion setting to a localized label: custom and default each get
 * their own wording, null stays null and any other value is returned unchanged. convert simply
 * forwards to translate.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class UseSameAuditMsgSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public UseSameAuditMsgSemanticizer(String path) {
		this.path = path;
	}

	@Override
	public String convert(String value, String elementType) {

		// The element type argument is not consulted.
		return translate(value);
	}

	@Override
	public String translate(String prop) {
		if (prop == null)
			return null;
		switch (prop) {
		case "custom":
			return ResManager.loadKDString("自定义自动审批意见", "UserSameAuditMsgSemanticizer_0", "bos-wf-engine",
					new Object[0]);
		case "default":
			return ResManager.loadKDString("按上次意见自动同意", "UserSameAuditMsgSemanticizer_1", "bos-wf-engine",
					new Object[0]);

		default:
			break;
		}
		return prop;
	}
}
