/*
 * Reuses SubProcessParseHandler's parsing for EventSubProcess elements, changing only the reported
 * handled type.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EventSubProcess;

public class EventSubProcessParseHandler extends SubProcessParseHandler {
	protected Class<? extends BaseElement> getHandledType() {
		return EventSubProcess.class;
	}
}
