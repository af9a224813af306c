/*
 * Keeps a registry that maps element classes to lists of parse handlers and fills it once in the
 * constructor. It also holds the behavior and listener factories that the handlers use.
 * createParse builds a new BpmnParse for each model through the parse factory, and that parse asks
 * back here for the handlers of each element by its exact class. When several handlers share one
 * class, they run in the order they were registered.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.ComplexGateway;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.AdhocSubProcessParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.AuditTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.AutoMicroServiceTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.AutoTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.BillTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.BoundaryEventParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.BroadcastTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.CallActivityParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.CompensateTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.EndEventParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.EventGatewayParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.EventSubProcessParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.GatewayParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.JudgeTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.NotifyTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.RPATaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.StartEventParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.SubProcessParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.TaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.ThrowEventParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.UserTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.WaitTaskParseHandler;
import kd.bos.workflow.engine.impl.bpmn.parser.handler.YunzhijiaTaskParseHandler;
import kd.bos.workflow.engine.impl.cfg.BpmnParseFactory;
import kd.bos.workflow.engine.impl.cfg.DefaultBpmnParseFactory;
import kd.bos.workflow.engine.parse.BpmnParseHandler;

/**
 * 流程模型解析器：持有各元素类型的解析处理器与行为工厂，每次解析创建一个 {@link BpmnParse}。
 */
public class BpmnParser {

	/**
	 * Handed out to handlers through BpmnParse.getActivityBehaviorFactory to build the runtime
	 * behavior of each element.
	 */
	protected ActivityBehaviorFactory activityBehaviorFactory;
	/**
	 * Handed out to handlers through BpmnParse.getListenerFactory.
	 */
	protected ListenerFactory listenerFactory;
	/**
	 * Starts as DefaultBpmnParseFactory. The field is protected, so a subclass can put another
	 * factory in its place before createParse is called.
	 */
	protected BpmnParseFactory bpmnParseFactory = new DefaultBpmnParseFactory();
	/**
	 * Each list keeps the order of the addHandler calls, and that is the order in which the
	 * handlers for one element run.
	 */
	protected Map<Class<? extends BaseElement>, List<BpmnParseHandler>> parseHandlers = new HashMap<>();

	public BpmnParser(ActivityBehaviorFactory activityBehaviorFactory, ListenerFactory listenerFactory) {
		this.activityBehaviorFactory = activityBehaviorFactory;
		this.listenerFactory = listenerFactory;
		// Registration order only matters among handlers that share an element class. A single
		// handler can cover several classes through getHandledTypes.
		addHandler(new StartEventParseHandler());
		addHandler(new EndEventParseHandler());
		addHandler(new ThrowEventParseHandler());
		addHandler(new BoundaryEventParseHandler());
		addHandler(new TaskParseHandler());
		addHandler(new UserTaskParseHandler());
		addHandler(new AuditTaskParseHandler());
		addHandler(new YunzhijiaTaskParseHandler());
		addHandler(new BillTaskParseHandler());
		addHandler(new NotifyTaskParseHandler());
		addHandler(new AutoTaskParseHandler());
		addHandler(new CompensateTaskParseHandler());
		addHandler(new AutoMicroServiceTaskParseHandler());
		addHandler(new RPATaskParseHandler());
		addHandler(new WaitTaskParseHandler());
		addHandler(new BroadcastTaskParseHandler());
		addHandler(new JudgeTaskParseHandler());
		addHandler(new CallActivityParseHandler());
		addHandler(new SubProcessParseHandler());
		addHandler(new EventSubProcessParseHandler());
		addHandler(new AdhocSubProcessParseHandler());
		// The same handler class is registered twice, and each instance is bound to the one
		// gateway class passed to its constructor.
		addHandler(new GatewayParseHandler(InclusiveGateway.class));
		addHandler(new GatewayParseHandler(ComplexGateway.class));
		addHandler(new EventGatewayParseHandler());
	}

	public BpmnParse createParse() {
		return bpmnParseFactory.createBpmnParse(this);
	}

	/**
	 * Files the handler under every type it reports. Nothing checks for duplicates, so adding the
	 * same handler twice makes it run twice for each matching element.
	 */
	public void addHandler(BpmnParseHandler handler) {
		for (Class<? extends BaseElement> type : handler.getHandledTypes()) {
			// computeIfAbsent creates the list the first time a type is seen, and later handlers
			// for that type are appended to it.
			parseHandlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
		}
	}

	/** 元素类型（精确类型）对应的解析处理器 */
	public List<BpmnParseHandler> getHandlers(Class<? extends BaseElement> type) {
		// Gives back the registry's own list, so changes to it change the registry. For an
		// unregistered type it gives null, not an empty list, which BpmnParse checks for.
		return parseHandlers.get(type);
	}

	public ActivityBehaviorFactory getActivityBehaviorFactory() {
		return activityBehaviorFactory;
	}

	public ListenerFactory getListenerFactory() {
		return listenerFactory;
	}

}
