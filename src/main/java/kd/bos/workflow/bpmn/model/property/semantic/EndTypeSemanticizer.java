/*
 * Maps the end-type code all, pc or mobile to a localized description of where the task is
 * handled: both PC and mobile, PC only, or mobile only. convert simply delegates to translate, so
 * unknown codes come back as given and null stays null.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class EndTypeSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	private static final String ALL = "all";
	private static final String PC = "pc";
	private static final String MOBILE = "mobile";

	public EndTypeSemanticizer(String path) {
		this.path = path;
	}
	@Override
	public String convert(String value, String elementType) {
		return translate(value);
	}
	@Override
	public String translate(String prop) {		
		if(prop==null) {
			return null;
		}
		switch(prop) {
		case ALL:
			return ResManager.loadKDString("PC与移动端同时处理","EndTypeSemanticizer_0", "bos-wf-engine");
		case PC:
			return ResManager.loadKDString("仅PC端处理","EndTypeSemanticizer_1", "bos-wf-engine");
		case MOBILE:
			return ResManager.loadKDString("仅移动端处理","EndTypeSemanticizer_2", "bos-wf-engine");
		default: return prop;
		}
	}

}
