/*
 * Ties a parse handler to one element type. getHandledTypes wraps the subclass's single type in a
 * set. parse casts the incoming element to T and hands it to executeParse.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.parse.BpmnParseHandler;

/**
 * 解析处理器基类：处理一种元素类型，为元素设置行为等运行期信息。
 *
 * @param <T> 处理的元素类型
 */
public abstract class AbstractBpmnParseHandler<T extends BaseElement> implements BpmnParseHandler {

	@Override
	public Collection<Class<? extends BaseElement>> getHandledTypes() {
		// A new set is built on each call and holds exactly the one type from getHandledType.
		Set<Class<? extends BaseElement>> types = new HashSet<Class<? extends BaseElement>>();
		types.add(getHandledType());
		return types;
	}

	protected abstract Class<? extends BaseElement> getHandledType();

	@Override
	@SuppressWarnings("unchecked")
	public void parse(BpmnParse bpmnParse, BaseElement element) {
		// Erasure means nothing is checked here. An element of the wrong type fails with
		// ClassCastException only when a subclass's typed executeParse receives it.
		T baseElement = (T) element;
		executeParse(bpmnParse, baseElement);
	}

	protected abstract void executeParse(BpmnParse bpmnParse, T element);

}
