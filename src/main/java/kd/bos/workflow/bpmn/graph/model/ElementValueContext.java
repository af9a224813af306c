/*
 * Resolves expression paths against plain objects. Process paths go through
 * GraphCodecUtils.safeGetPropertyValue. Cell paths are read directly from a Map, or through the
 * same utility for other objects. Both lookups wrap failures in a KDException with the start-event
 * init error code. When called through getExpressionValue, the base class catches that exception
 * and returns the expression instead.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 来自Element的流程运行时参数
 *
 */
public class ElementValueContext extends AbstractValueContext<Object> {

    public ElementValueContext(Object processProperties, Object cellProperties) {
        super(processProperties, cellProperties);
    }

    @Override
    public Object getProcessProperty(String property) {
        try {
            if (processProperties == null) {
                // A null process object throws here and is rewrapped by the catch below.
                throw new WFEngineException("processProperties is null!");
            }
            // The alias process_id is read from the process's number property.
            if ("process_id".equals(property)) {
                property = "number";
            }
            return GraphCodecUtils.safeGetPropertyValue(processProperties, property);
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    @Override
    public Object getCellProperty(String property) {
        try {
            // 节点表达式中的 itemId 对应元素的 id
            if ("itemId".equals(property)) {
                property = "id";
            }
            if (cellProperties instanceof Map) {
                // For a Map, the path is used as a single key: "a.b" is looked up literally, not
                // navigated.
                return ((Map)cellProperties).get(property);
            }
            return GraphCodecUtils.safeGetPropertyValue(cellProperties, property);
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }
}
