/*
 * Starts the latest enabled process with a given number for each business object by raising that
 * process's signal asynchronously. The definition is looked up once. The entity number is read
 * from the first object, and the signal name is derived from the process type, the process number
 * and that entity. For each object, a scheme is chosen and the shared variables map is filled
 * before the signal is sent with the definition's version. The same map is written for every
 * object, so each object's values overwrite the previous object's.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class TryTriggerProcessByProcNumberCmd implements Command<Void> {

    private String procNumber;
    private Map<String, Object> variables;
    private DynamicObject[] objs;
    private Log log = LogFactory.getLog(this.getClass());

    public TryTriggerProcessByProcNumberCmd(String procNumber, DynamicObject[] objs, Map<String, Object> variables) {
        this.procNumber = procNumber;
        this.objs = objs;
        // A null map is replaced with an empty one, so later puts and getInitiatorId never touch
        // null. A map passed by the caller is written into directly.
        this.variables = variables == null ? new HashMap<>(8) : variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Empty input is only logged at debug level, and the command returns without raising any
        // signal.
        if (null == objs || objs.length == 0) {
            log.debug("dynammicObjects is null or empty.");
            return null;
        }

        // 流程定义
        ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                .findLatestEnableProcessDefinitionByKey(this.procNumber);
        // A missing enabled definition is not an error here. It is logged at debug level and
        // nothing is triggered.
        if (processDefinition == null) {
            log.debug(String.format("Cannot find the latest enabled process: %s", this.procNumber));
            return null;
        }

        String version = processDefinition.getVersion();

        // 流程类型
        String processType = processDefinition.getType();
        // 业务对象
        String entityNumber = objs[0].getDataEntityType().getName();
        // 获取bpmn里的signal名称
        String signalName = BizFlowUtil.getSignalEvent(processType, procNumber, entityNumber);

        try (TraceSpan tracer = Tracer.create("BIZTOWORKFLOW",
                WfTracerHelper.wrapTagValue("TryTriggerProcessByProcNumber", this.procNumber))) {
            for (int i = 0; i < objs.length; i++) {
                // The primary key is turned into text, so a key of 1001 becomes the business key
                // "1001".
                String businessKey = String.valueOf(objs[i].getPkValue());

                // 计算方案
                BusinessModelVariableScope bgVariableScope = new BusinessModelVariableScope(businessKey, entityNumber);
                // The scheme is chosen separately for each object, by evaluating the definition's
                // schemes against that object's business key and entity.
                Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, processDefinition.getId(),
                        bgVariableScope);

                variables.put("_businessKey_", businessKey);
                variables.put("_entityNumber_", entityNumber);
                // 发起人
                variables.put("_initiator_", getInitiatorId());
                // 方案
                variables.put("SCHEMEID", schemeId);
                variables.put("processType", processType);
                commandContext.getProcessEngineConfiguration().getRuntimeService()
                        .signalEventReceivedAsync(signalName, version, variables);
            }
        }
        return null;
    }

    /**
     * Returns a non-empty "_initiator_" already in the variables, otherwise the current request
     * user's id.
     */
    private String getInitiatorId() {
        String initiator = (String) this.variables.get("_initiator_");
        if (WfUtils.isNotEmpty(initiator)) {
            return initiator;
        }
        return RequestContext.get().getUserId();
    }
}
