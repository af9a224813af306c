/*
 * Starts or attaches a process for a bill in response to a business event. From the job payload it
 * takes the business key, event number, entity number and variables, and it collects the process
 * definitions the bill already runs in. If a trace number is present and a process instance for
 * the entity on that trace can be reused, the bill is attached to that instance. Otherwise it
 * picks a process config for the event and target entity, preferring the first whose start
 * condition holds and falling back to the first without a condition. It then signals the runtime
 * to start that process. Every exit other than the signal adds an AddressJobFailListner for the
 * job to the command context's close listeners.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.AddressJobFailListner;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 事件地址发现流程任务
 */
public class EventAddressProcessJobHandler extends AbstractJobHandler {
    /**
     * Handler type key that getType reports for event-address jobs.
     */
    public static final String TYPE = "event-address-process";
    public static final String KEY_BUSINESSKEY = "businessKey";
    public static final String KEY_EVENTNUMBER = "eventNumber";
    public static final String KEY_ENTITYNUMBER = "entityNumber";
    public static final String KEY_TARGETPROCENTITYNUMBER = "targetProcEntityNumber";
    /**
     * The variables map supplies targetProcEntityNumber, biztraceno, processInstanceId and
     * _initiator_, as read below.
     */
    public static final String KEY_VARIABLES = "variables";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = this.restoreContext(configuration);
        String businessKey = null;
        String eventNumber = null;
        String entityNumber = null;
        String targetProcEntityNumber = null;
        Map<String, Object> variables = null;
        if (payload != null) {
            variables = (Map)payload.get(KEY_VARIABLES);
            businessKey = (String)payload.get(KEY_BUSINESSKEY);
            eventNumber = (String)payload.get(KEY_EVENTNUMBER);
            entityNumber = (String)payload.get(KEY_ENTITYNUMBER);
            // The target entity is read from the variables and falls back to the event's entity
            // number when it is absent or empty.
            targetProcEntityNumber = variables == null ? null : (String)variables.get(KEY_TARGETPROCENTITYNUMBER);
            String bizTraceNo = variables == null ? null : (String)variables.get("biztraceno");
            if (WfUtils.isEmpty(targetProcEntityNumber)) {
                targetProcEntityNumber = entityNumber;
            }
            // Reads the wf_execution rows for this business key. Their definitions mark processes
            // the bill is already in, so the same definition is not started twice.
            QFilter[] qFilters = new QFilter[]{new QFilter("businessKey", "=", businessKey)};
            Set<Long> existDefs = new HashSet(5);
            DynamicObjectCollection cols = QueryServiceHelper.query("wf_execution", String.format("%s", "processDefinitionId"), qFilters);
            if (cols != null && ! cols.isEmpty()) {
                for (DynamicObject dn : cols) {
                    existDefs.add(dn.getLong("processDefinitionId"));
                }
            }

            // The reuse branch runs only with a trace number. It looks for scope executions, which
            // are process instances, of this entity on that trace.
            if (WfUtils.isNotEmpty(bizTraceNo)) {
                ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
                EntityQueryBuilder<ExecutionEntity> executionQueryBuilder = executionManager.createQueryBuilder();
                executionQueryBuilder.addFilter("entityNumber", entityNumber);
                executionQueryBuilder.addFilter("biztraceno", bizTraceNo);
                executionQueryBuilder.addFilter("scope", true);
                List<ExecutionEntity> processInstances = executionManager.findByQueryBuilder(executionQueryBuilder);
                if (processInstances != null && !processInstances.isEmpty()) {
                    // Only the first instance returned is considered.
                    ExecutionEntity processInstance = processInstances.get(0);
                    Long preProinstanceId = (Long)variables.get("processInstanceId");
                    // The instance is reusable when its definition is not among the bill's current
                    // ones. It is also reusable when the payload's processInstanceId is positive
                    // and differs from the instance's id. Example: existDefs {10}, instance
                    // definition 10, id 55, payload id 40 gives true. A payload id of 55 gives
                    // false and falls through to config lookup.
                    boolean canUse = !existDefs.contains(processInstance.getProcessDefinitionId()) || preProinstanceId > 0L && !preProinstanceId.equals(processInstance.getId());
                    if (canUse) {
                        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processInstance.getProcessDefinitionId(), processInstance.getId());
                        FlowElement initialElement = process.getInitialFlowElement();
                        // The bill gets an execution that starts from the process's initial
                        // element. The fail listener is still registered on this path.
                        BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, initialElement, entityNumber, businessKey);
                        commandContext.addCloseListener(new AddressJobFailListner(job));
                        return;
                    }
                }
            }

            ProcessConfigEntityManager processConfigManager = commandContext.getProcessConfigEntityManager();
            // The configs come from the event number and the target entity, not from the event's
            // own entity.
            List<ProcessConfigEntity> processConfigs = processConfigManager.findProcessConfigByEventAndTargetEntity(eventNumber, targetProcEntityNumber);
            if (processConfigs != null && !processConfigs.isEmpty()) {
                ProcessConfigEntity noCondition = null;
                ProcessConfigEntity matchCondition = null;
                // bizScope exposes the bill's data to the conditions. Before each evaluation,
                // processDefinitionId and env are set for the config being tested.
                BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);

                // 取第一个无条件的配置，以及第一个条件成立的配置
                for (ProcessConfigEntity processConfig : processConfigs) {
                    // The first config without a condition is remembered, and the loop keeps
                    // looking for a config whose condition holds.
                    if (noCondition == null && WfUtils.isEmpty(processConfig.getStartCondition())) {
                        noCondition = processConfig;
                    }

                    if (WfUtils.isNotEmpty(processConfig.getStartCondition())) {
                        try {
                            bizScope.setVariable("processDefinitionId", processConfig.getProcDefId());
                            bizScope.setVariable("env", true);
                            // A false result moves on to the next config, while a true one selects
                            // the config and ends the loop. An exception while evaluating is
                            // logged, and that config counts as not matching.
                            boolean ret = ConditionUtil.hasTrueCondition(processConfig.getStartCondition(), bizScope, "addressProcess");
                            if (ret == false) {
                                continue;
                            }

                            matchCondition = processConfig;
                            break;
                        } catch (Exception e) {
                            this.log.error(String.format("evt parse condition error, condition is [%s][%s]!", processConfig.getStartCondition(), processConfig.getProcDefId()));
                        }
                    }
                }

                // When no config is usable, nothing is started and the job is handed to the fail
                // listener.
                if (matchCondition == null && noCondition == null) {
                    this.log.debug("no matched process!");
                    commandContext.addCloseListener(new AddressJobFailListner(job));
                    return;
                }

                Long procDefId = null;
                // A matching conditional config wins over an unconditioned one. Example: [A no
                // condition, B false, C true] picks C, and if C were false it would pick A.
                if (matchCondition != null) {
                    procDefId = matchCondition.getProcDefId();
                } else {
                    procDefId = noCondition.getProcDefId();
                    this.log.debug("no matched process, use latest no condition process!");
                }

                // The bill already runs this definition, so the reason is written to the job's
                // exception message and the job goes to the fail listener.
                if (existDefs.contains(procDefId)) {
                    String msg = String.format("bill[ %s %s] is already in the process[%s]!", entityNumber, businessKey, procDefId);
                    this.log.debug(msg);
                    job.setExceptionMessage(msg);
                    commandContext.addCloseListener(new AddressJobFailListner(job));
                    return;
                }

                ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
                // The scheme id is filtered by the definition and the bill's data, and it is
                // passed on as SCHEMEID.
                Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, bizScope);
                // A payload without variables still gets a map, so the start variables below can
                // be added.
                if (variables == null) {
                    variables = new HashMap();
                }

                Long initiatorId = null;

                // A non-numeric initiator is logged and left null, which makes the current user
                // the initiator.
                try {
                    Object initiator = variables.get("_initiator_");
                    if (initiator != null) {
                        initiatorId = Long.valueOf(initiator.toString());
                    }
                } catch (Exception e) {
                    this.log.error(WfUtils.getExceptionStacktrace(e));
                }

                variables.put("_businessKey_", businessKey);
                variables.put("_entityNumber_", entityNumber);
                // The initiator is the parsed id as a string, or the current request user when
                // none was given.
                variables.put("_initiator_", WfUtils.isEmpty(initiatorId) ? RequestContext.get().getUserId() : String.valueOf(initiatorId));
                variables.put("_eventNumber_", eventNumber);
                variables.put("SCHEMEID", schemeId);
                variables.put("bizFlowStartUpWay", "event");
                variables.put("biztraceno", bizTraceNo);
                // The signal key is the definition key plus the target entity, and it is sent with
                // the definition's version.
                String key = String.format("%s.%s", processDefinition.getKey(), targetProcEntityNumber);
                commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceived(key, processDefinition.getVersion(), variables);
                return;
            } else {
                // No config exists for this event and target entity, so the job fails.
                commandContext.addCloseListener(new AddressJobFailListner(job));
                this.log.debug("no process config can be found!");
            }
        } else {
            // Without a payload there is no bill or event to work on, so the job fails.
            commandContext.addCloseListener(new AddressJobFailListner(job));
            this.log.debug("payload is null!");
        }
    }
}
