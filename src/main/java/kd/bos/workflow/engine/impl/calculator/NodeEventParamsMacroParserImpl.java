/*
 * Returns the event parameter JSON configured on a node; the macro holds the node id plus
 * "EventParams". The node is looked up in the BPMN model of the execution's definition and
 * instance. Wait tasks and bill tasks get their configured parameters overridden by runtime
 * values, other event-supporting tasks return their own JSON unchanged, and any other element
 * gives null. Runtime values come from the transient "eventParams" variable first, then from a
 * map-valued "eventParams" process variable.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * <p>
 * 取节点上配置的独立参数列表(json字符串)。
 * </p>
 * <p>
 * see also {@linkplain DefaultMacroParserImpl}。
 * </p>
 */
// <N1>EventParams
public class NodeEventParamsMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    private Log log = LogFactory.getLog(getClass());

    public NodeEventParamsMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // replace removes every occurrence of "EventParams", not only a trailing one.
        String activityid = macro.replace("EventParams", "");
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(execution.getProcessDefinitionId(),
            execution.getProcessInstanceId());
        FlowElement element = bpmnModel.getFlowElement(activityid);
        if (element instanceof WaitTask) {

            return getWaitTaskEventParamsJson(execution, (WaitTask) element);
        } else if (element instanceof BillTask) {
            return getBillTaskEventParamsJson(execution, (BillTask) element);
        } else if (element instanceof EventSupportTask) {

            return ((EventSupportTask) element).getEventParamsJson(execution);
        }
        return null;
    }

    private ObjectNode getWaitTaskEventParamsJson(ExecutionEntity execution, WaitTask element) {
        ObjectNode evtParams = element.getEventParamsJson(execution);
        return getTaskEventParamsJson(execution, evtParams);
    }

    private ObjectNode getBillTaskEventParamsJson(ExecutionEntity execution, BillTask billTask) {
        ObjectNode evtParams = billTask.getEventParamsJson(execution);
        return getTaskEventParamsJson(execution, evtParams);
    }

    /**
     * Only keys already present in evtParams are overwritten, and evtParams is changed in place.
     * For example, node params {a:1,b:2} and runtime {b:5,c:9} give {a:1,b:5}.
     */
    private ObjectNode getTaskEventParamsJson(ExecutionEntity execution, ObjectNode evtParams) {
        // transient variable 优先级最高
        ObjectNode params = (ObjectNode) execution.getTransientVariable("eventParams");
        if (params == null) {
            // 流程变量优先级其次
            Object varEvtParams = execution.getVariable("eventParams");
            if (varEvtParams instanceof Map) {// json
                try {
                    // The map is serialized with fastjson and re-read as a Jackson tree. A failure
                    // is logged and leaves params null, so the node's parameters are returned as
                    // configured.
                    params = (ObjectNode) new ObjectMapper().readTree(JSON.toJSONString(varEvtParams));
                } catch (Exception e) {
                    log.error(String.format("Get EventParams from Execution Variables failed. %s",
                        WfUtils.getExceptionStacktrace(e)));
                }
            }
        }
        // 用取到的参数值覆盖节点配置中的同名参数
        if (!evtParams.isEmpty() && !(params == null || params.isEmpty())) {
            Iterator<String> iterator = evtParams.fieldNames();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonNode value = params.get(key);
                if (value != null) {
                    evtParams.set(key, value);
                }
            }
            return evtParams;
        }
        return evtParams;
    }
}
