/*
 * Maps a time-unit code to a localized label for display: h or hour becomes the hour label, d or
 * day the day label, and m or minute the minute label. convert ignores the element type and
 * delegates to translate, which returns null for null and returns any other string unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class TimeUnitSemanticizer implements Semanticizer {

	private String path;
	private final static String H = "h";
	private final static String HOUR = "hour";
	private final static String D = "d";
	private final static String DAY = "day";
	private final static String M = "m";
	private final static String MINUTE = "minute";

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public TimeUnitSemanticizer(String path) {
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
		// Each short and long spelling share a case, so h and hour show identically; matching is
		// case-sensitive.
		switch (prop) {
		case H:
		case HOUR:
			return ResManager.loadKDString("小时", "TimeUnitSemanticizer_0", "bos-wf-engine", new Object[0]);
		case D:
		case DAY:
			return ResManager.loadKDString("天", "TimeUnitSemanticizer_1", "bos-wf-engine", new Object[0]);
		case M:
		case MINUTE:
			return ResManager.loadKDString("分钟", "TimeUnitSemanticizer_2", "bos-wf-engine", new Object[0]);
		default:
			break;
		}
		return prop;
	}
}
