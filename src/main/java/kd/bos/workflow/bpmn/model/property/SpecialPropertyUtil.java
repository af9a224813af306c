/*
 * Reads named properties from workflow model objects. Each object goes to a processor registered
 * for its class, or else to reflective bean access. getProperty and getObjectProperty call each
 * other: processors fall back to getObjectProperty, and getObjectProperty calls getProperty again
 * after trimming a dotted key. Both paths turn exceptions into null. Two helpers classify start
 * and end events by their definitions.
 */
package kd.bos.workflow.bpmn.model.property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.TerminateEventDefinition;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 处理Object到Map时，需要进行属性转换的情况处理
 *
 */
public class SpecialPropertyUtil {
    /**
     * The lookup uses the exact runtime class, so a subclass of StartEvent or SequenceFlow gets no
     * processor unless it is registered itself.
     */
    protected static Map<Class<?>, ISpecialPropertyProcessor> processors =
            new HashMap<>();

    static {
    	processors.put(StartEvent.class, new StartEventPropertyProcessor());
        processors.put(SequenceFlow.class, new SequenceFlowPropertyProcessor());
    }

    private SpecialPropertyUtil() {
    }

    public static Object getProperty(Object obj, String key) {
        // obj must not be null, since getClass on null throws before the try block is reached.
        ISpecialPropertyProcessor converter = processors.get(obj.getClass());
        if(converter != null) {
            try {
                return converter.getProperty(obj, key);
            } catch(Exception e) {
                return null;
            }
        } else {
            return getObjectProperty(obj, key);
        }
    }

    public static Object getObjectProperty(Object obj, String key) {
        try {
            if (PropertyUtils.isReadable(obj, key)) {
            	return GraphCodecUtils.safeGetPropertyValue(obj, key);
            } else if(key.indexOf('.') >= 0) {
            	// For "name.zh_CN" the parent key is "name"; if that property is an ILocaleString,
            	// the text after the last dot, "zh_CN", is used as its lookup key.
            	String parentKey = key.substring(0, key.lastIndexOf('.'));
            	if (PropertyUtils.isReadable(obj, parentKey)) {
            		Object parent = PropertyUtils.getProperty(obj, parentKey);
            		if(parent instanceof ILocaleString) {
            			return ((ILocaleString)parent).get(key.substring(key.lastIndexOf('.') + 1, key.length()));
            		}
            	}
            	// Otherwise the first segment is dropped, so "inMsg.receiver" becomes "receiver"
            	// and "a.b.c" becomes "b.c". The shorter key is then resolved again through
            	// getProperty, which may pick a registered processor.
            	return getProperty(obj, key.replaceFirst("\\w+\\.(.+)", "$1"));
            } else {
                // The surrounding catch catches this exception at once, so an unreadable key with
                // no dot returns null.
                throw new NoSuchMethodException(String.format(
                        ResManager.loadKDString("“%1$s”没有“%2$s”的属性。", "SpecialPropertyUtil_1",
                                "bos-wf-engine", new Object[0]),
                        obj.getClass(), key));
            }
        } catch(Exception e) {
            return null;
        }
    }
    
    public static String getStartEventType(Event event) {
		// Only the first definition decides; an empty list, or a first definition of any other
		// type, gives StartNoneEvent.
		if (event.getEventDefinitions().size() > 0) {
			EventDefinition eventDefinition = event.getEventDefinitions().get(0);
			if (eventDefinition instanceof TimerEventDefinition) {
				return "StartTimerEvent";
			} else if (eventDefinition instanceof ErrorEventDefinition) {
				return "StartErrorEvent";
			} else if (eventDefinition instanceof MessageEventDefinition) {
				return "StartMessageEvent";
			} else if (eventDefinition instanceof SignalEventDefinition) {
				return "StartSignalEvent";
			}
		}
		return "StartNoneEvent";
	}
    
    public static String getEndEventType(Event endEvent) {
		List<EventDefinition> eventDefinitions = endEvent.getEventDefinitions();
		// Unlike the start case, any count other than exactly one, whether zero or two or more,
		// gives EndNoneEvent.
		if (eventDefinitions.size() != 1)
			return "EndNoneEvent";
		EventDefinition eventDefinition = eventDefinitions.get(0);
		if (eventDefinition instanceof ErrorEventDefinition)
			return "EndErrorEvent";
		else if (eventDefinition instanceof CancelEventDefinition)
			return "EndCancelEvent";
		else if (eventDefinition instanceof TerminateEventDefinition)
			return "EndTerminateEvent";
		else
			return "EndNoneEvent";
	}
}
