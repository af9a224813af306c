/*
 * Translates a timing model type code into a localized label for display. convert only delegates
 * to translate, which knows delay, timing and event, returns null for null and passes any other
 * code through unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class TimingModelTypeSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public TimingModelTypeSemanticizer(String path) {
		this.path = path;
	}

	@Override
	public String convert(String value, String elementType) {
		return translate(value);
	}


	@Override
	public String translate(String prop) {
		if (prop == null) {
			return null;
		}
		// Matching is exact and case-sensitive, so a value such as Delay is returned as is.
		switch (prop) {
		case "delay":
			return ResManager.loadKDString("延时等待", "TimingModelTypeSemanticizer_0", "bos-wf-engine", new Object[0]);
		case "timing":
			return ResManager.loadKDString("条件等待", "TimingModelTypeSemanticizer_1", "bos-wf-engine", new Object[0]);
		case "event":
			return ResManager.loadKDString("事件等待", "TimingModelTypeSemanticizer_2", "bos-wf-engine", new Object[0]);
		default:
			break;
		}
		return prop;
	}
}
