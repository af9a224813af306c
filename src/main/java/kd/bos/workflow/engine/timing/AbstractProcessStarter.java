/*
 * Starts process instances on a timer. startProcess finds the process model for the parameter's
 * definition, resolves the configured start element and asks the subclass for the bill records to
 * start from. It then starts one instance per record from that element. Subclasses supply only
 * getStartProcessBillInfos; the flow, the scheme lookup and the variables given to each instance
 * are fixed here.
 */
package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.exception.WFEngineException;

public abstract class AbstractProcessStarter implements IProcessStarter {

    /**
     * Created per instance with getClass(), so log entries carry the concrete starter's class
     * name.
     */
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void startProcess(CommandContext commandContext, TimingStartProcessParam param) {
        ProcessDefinitionEntity processDefinition = param.getProcessDefinition();
        Long processDefinitionId = processDefinition.getId();
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(processDefinitionId);
        String startActivityId = param.getStartActivityId();

        log.debug(String.format("timer Start Process: %s, %s", processDefinitionId, startActivityId));
        // Only starts with an explicit start activity are handled. A null id logs a debug message
        // and returns without starting anything.
        if (startActivityId != null) {
            // 找到第一个FlowElement
            FlowElement flowElement = process.getFlowElement(startActivityId, true);
            // An activity id that matches no element fails the whole call with a WFEngineException
            // before any bill data is requested.
            if (flowElement == null) {
                throw new WFEngineException("Could not find matching FlowElement for activityId " + startActivityId);
            }

            List<StartProcessBillInfo> billInfos = getStartProcessBillInfos(processDefinition, flowElement);
            // A null or empty list means there is nothing to start, so the method returns quietly
            // instead of failing.
            if (billInfos == null || billInfos.isEmpty()) {
                // 没有单据数据，则不启动流程。
                log.debug("The StartProcessBillInfos is null or empty.");
                return;
            }

            log.debug(String.format("StartProcessBillInfos: %s", SerializationUtils.toJsonString(billInfos)));

            // 配置方案
            List<DynamicConfigSchemeEntity> processSchemes =
                commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(processDefinitionId, false);
            // Every instance started in this call uses the id of the first scheme returned for the
            // definition.
            Long schemeId = processSchemes.get(0).getId();
            ProcessInstanceHelper processInstanceHelper =
                commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();

            for (StartProcessBillInfo billInfo : billInfos) {
                // A fresh map per bill keeps one instance's entity number, scheme id and initiator
                // out of the next instance's variables.
                Map<String, Object> variables = new HashMap<>();
                String businessKey = billInfo.getBusinessKey();

                variables.put("entityNumber", billInfo.getEntityNumber());
                variables.put("SCHEMEID", schemeId);
                variables.put("_initiator_", billInfo.getInitiator());

                // 流程启动
                processInstanceHelper.createAndStartProcessInstanceWithInitialFlowElement(processDefinition,
                    businessKey, null, flowElement, process, variables, null, true);
            }
        } else {
            log.debug("startActivityId is null, Not currently supported.");
        }
    }

    /**
     * 获取待启动流程的单据数据和发起人
     */
    protected abstract List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition,
        FlowElement startElement);

}
