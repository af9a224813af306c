/*
 * Reads start event properties, deriving "signalref" from the first event definition and passing
 * other keys to the generic reader.
 */
package kd.bos.workflow.bpmn.model.property;

import java.util.List;

import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;

/**
 * 开始节点属性访问处理器
 *
 */
public class StartEventPropertyProcessor implements ISpecialPropertyProcessor{

	@Override
	public Object getProperty(Object obj, String key) {
		if("signalref".equals(key)) {
			StartEvent event = (StartEvent)obj;
			List<EventDefinition> definitions = event.getEventDefinitions();
			if(!definitions.isEmpty()) {
				// The first definition is cast to SignalEventDefinition. When it is another kind,
				// the cast throws, and if the call came through SpecialPropertyUtil.getProperty
				// that exception becomes null.
				SignalEventDefinition definition = (SignalEventDefinition)definitions.get(0);
				return definition.getSignalRef();
			}
			return null;
		} else {
        	return SpecialPropertyUtil.getObjectProperty(obj, key);
		}
	}

}
