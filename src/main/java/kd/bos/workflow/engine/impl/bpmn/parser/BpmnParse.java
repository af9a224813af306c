/*
 * Walks every process of a model and gives each flow element to the parse handlers registered for
 * its exact class. Those handlers get this parse as context, and through it they reach the model
 * and the two factories of the owning parser. bpmnModel must be called before execute, because
 * execute reads the model without a null check.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.parse.BpmnParseHandler;

/**
 * 一次流程模型解析：遍历模型的各流程元素，交给对应类型的解析处理器设置运行期行为。
 * 边界事件在其所附节点之后处理。
 */
public class BpmnParse {

	protected BpmnParser bpmnParser;
	protected BpmnModel bpmnModel;

	public BpmnParse(BpmnParser bpmnParser) {
		this.bpmnParser = bpmnParser;
	}

	/**
	 * Fluent setter, so a caller can chain bpmnModel(model).execute().
	 */
	public BpmnParse bpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
		return this;
	}

	public BpmnParse execute() {
		for (Process process : bpmnModel.getProcesses()) {
			processFlowElements(process.getFlowElements());
		}
		return this;
	}

	/**
	 * Handles one element collection only and does not go into subprocesses itself. It is public,
	 * so it can be called with any collection. Within each group, elements are handled in the
	 * order the collection iterates them.
	 */
	public void processFlowElements(Collection<FlowElement> flowElements) {
		List<BoundaryEvent> boundaryEvents = new ArrayList<BoundaryEvent>();
		for (FlowElement flowElement : flowElements) {
			if (flowElement instanceof BoundaryEvent) {
				boundaryEvents.add((BoundaryEvent) flowElement);
			} else {
				applyParseHandlers(flowElement);
			}
		}
		for (BoundaryEvent boundaryEvent : boundaryEvents) {
			applyParseHandlers(boundaryEvent);
		}
	}

	protected void applyParseHandlers(BaseElement element) {
		// The lookup uses the element's runtime class, so a subclass of a handled type gets no
		// handlers unless that subclass is registered itself.
		List<BpmnParseHandler> handlers = bpmnParser.getHandlers(element.getClass());
		// A type with no registered handlers gives null, and the element is then skipped with no
		// error.
		if (handlers != null) {
			for (BpmnParseHandler handler : handlers) {
				handler.parse(this, element);
			}
		}
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public ActivityBehaviorFactory getActivityBehaviorFactory() {
		return bpmnParser.getActivityBehaviorFactory();
	}

	public ListenerFactory getListenerFactory() {
		return bpmnParser.getListenerFactory();
	}

}
