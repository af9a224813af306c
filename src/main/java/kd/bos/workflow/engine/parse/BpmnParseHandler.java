/*
 * Contract for handlers that name the BaseElement subclasses they accept and parse each such
 * element within a BpmnParse.
 */
package kd.bos.workflow.engine.parse;

import java.util.Collection;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

public interface BpmnParseHandler {

    public Collection<Class<? extends BaseElement>> getHandledTypes();

    public void parse(BpmnParse bpmnParse, BaseElement element);

}
