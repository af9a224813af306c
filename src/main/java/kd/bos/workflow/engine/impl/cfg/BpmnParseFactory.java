/*
 * Single-method factory that produces a BpmnParse from a BpmnParser, so a lambda can implement it.
 */
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParser;

@FunctionalInterface
public interface BpmnParseFactory {

    BpmnParse createBpmnParse(BpmnParser bpmnParser);

}
