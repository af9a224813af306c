/*
 * Default factory: each call builds a new BpmnParse bound to the given parser, with no caching or
 * extra setup.
 */
package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParser;

public class DefaultBpmnParseFactory implements BpmnParseFactory {
	@Override
    public BpmnParse createBpmnParse(BpmnParser bpmnParser) {
        return new BpmnParse(bpmnParser);
    }
}
