/*
 * Provides helpers for dynamic process definitions. It parses model JSON into a BpmnModel, removes
 * a dynamically added sequence flow from a running instance, and picks definitions by their start
 * conditions. deleteSequenceFlow edits a clone of the instance's model and unlinks the flow from
 * both end nodes and from the main process. It then deletes the dynamic resource record and stamps
 * the instance's modify date. Finally it clears and reloads the instance caches, once now and once
 * more in a new transaction when the command context closes.
 */
package kd.bos.workflow.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class DynamicProcessDefinitionHelper {

    private static Log logger = LogFactory.getLog(DynamicProcessDefinitionHelper.class);

    
    /**
     * Parses the text with Jackson and converts the tree. An IOException from parsing or
     * conversion is logged and null is returned, so callers must handle a null model.
     */
    public static BpmnModel getBpmnModel(String modelJson) {
        BpmnModel bpmnModel = null;
        try {
            JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
            bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
        }
        return bpmnModel;
    }

    /**
     * Must run inside an active command context, because entity managers and the clock are read
     * from Context.getCommandContext(). The flow is looked up by the dynamic resource's activity
     * id. When the model has no such flow, the method returns before any data or cache is touched.
     */
    public void deleteSequenceFlow(Long processDefinitionId, Long processInstanceId,
                                   DynamicResourceEntity dynamicResource, String deleteReason) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId,processInstanceId);
        // The edits below go to the object returned by clone(), not to the model obtained from
        // ProcessDefinitionUtil.
        BpmnModel newBpmnmModel = bpmnModel.clone();
        SequenceFlow flow = newBpmnmModel.getMainProcess().
                findFlowElementsOfTypeAndId(SequenceFlow.class,dynamicResource.getActivityId(),false);
        if(flow==null){
            return;
        }
        FlowNode source = (FlowNode)flow.getSourceFlowElement();
        // Flows are matched by id. The break right after remove ends the for-each before its
        // iterator advances again, because advancing after a structural removal throws
        // ConcurrentModificationException on standard JDK lists.
        for(SequenceFlow out:source.getOutgoingFlows()){
            if(out.getId().equals(flow.getId())){
                source.getOutgoingFlows().remove(out);
                break;

            }
        }
        FlowNode target = (FlowNode)flow.getTargetFlowElement();
        for(SequenceFlow in:target.getIncomingFlows()){
            if(in.getId().equals(flow.getId())){
                target.getIncomingFlows().remove(in);
                break;
            }
        }
        kd.bos.workflow.bpmn.model.Process mainProcess = newBpmnmModel.getMainProcess();
        // The flow leaves both the element list and the id map. The edited source and target nodes
        // are put back into the map so that id lookups return the nodes with their updated flow
        // lists.
        mainProcess.getFlowElementList().remove(flow);
        mainProcess.getFlowElementMap().remove(flow.getId());
        mainProcess.addFlowElementToMap(source);
        mainProcess.addFlowElementToMap(target);
        // The diagram's graphic info for the same flow id is dropped as well.
        newBpmnmModel.removeFlowGraphicInfoList(dynamicResource.getActivityId());

        //更新数据
        DynamicResourceEntityManager dynamicResourceEntityManager = Context.getCommandContext().getProcessEngineConfiguration().getDynamicResourceEntityManager();

        // Deletes the dynamic resource record with the given reason.
        dynamicResourceEntityManager.delete(dynamicResource,deleteReason,false);
        // 更新流程变更时间
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity entity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // The modify date comes from the engine configuration's clock, not directly from system
        // time.
        entity.setModifyDate(Context.getCommandContext().getProcessEngineConfiguration().getClock().getCurrentTime());
        commandContext.getExecutionEntityManager().update(entity);

        // The first clear and reload happens inside the current transaction.
        clearCacheAndReload(processInstanceId, commandContext);

        //关闭CommandContext时在新事务中再次清除缓存
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {

            @Override
            public void closed(final CommandContext commandContext) {
                CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
                CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
                commandExecutor.execute(commandConfig, new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        clearCacheAndReload(processInstanceId, commandContext);
                        return null;
                    }
                });

            }
        });

    }

    /**
     * Evicts the instance from the dynamic-instance cache and from the deployment manager's
     * process definition cache, which is keyed here by process instance id. It then calls
     * getBpmnModel with a null definition id, so the model is built again from the instance id
     * alone.
     */
    private void clearCacheAndReload(Long processInstanceId, CommandContext commandContext) {
        // 清除缓存
        WfCacheHelper.removeCachedDynamicProcessInstance(processInstanceId);
        commandContext.getDeploymentManager().getProcessDefinitionCache().remove(processInstanceId);
        //重新加载流程模型，保持缓存是最新的
        ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
    }

    /**
     * 从流程定义中找到和当前参数满足的流程启动条件的流程
     * @param processDefList 流程定义集合
     * @param scope 表达式值存放范围
     * @param operation 当前操作编码
     * @param entityNumber 当前实体编码
     * @return 和当前数据满足的流程启动条件的流程
     */
    public static List<Map<String, Object>> filterProcessByCondition(List<Map<String, Object>> processDefList, VariableScope scope, String operation, String entityNumber) {
        List<Map<String, Object>> matchConditionProcesses = new ArrayList<>();
        // Walks the definitions in list order. Entries with an empty start condition are kept and
        // skipped. Entries whose condition is false are removed from the caller's list through the
        // iterator. The first entry whose condition is true is collected, and the walk stops
        // there.
        if (processDefList != null && processDefList.size() > 0) {
            Iterator<Map<String, Object>> iter = processDefList.iterator();
            String key = "";
            while (iter.hasNext()) {
                Map<String, Object> obj = iter.next();
                String condition = (String)obj.get(ManagementConstants.STRAT_CONDITION);
                if(WfUtils.isNotEmpty(condition)){

                    // The evaluation key combines the entity number, the operation and the
                    // definition's number, so each definition is evaluated under its own key.
                    key = ConditionUtil.getStartConInstKey(entityNumber,operation,(String)obj.get("number"));
                    boolean match = ConditionUtil.hasTrueCondition(condition, scope, key);
                    if (!match) {
                        //满足条件的只保留第一个流程定义
                        iter.remove();
                    }else {
                        matchConditionProcesses.add(obj);
                        break;
                    }
                }
            }
        }
        // Example: input [A(no condition), B(false), C(true), D] returns [C] and leaves the input
        // as [A, C, D]. Input [A(no condition), B(false)] has no match, so the input list itself
        // is returned, now [A].
        if (matchConditionProcesses.isEmpty()) {
            return processDefList;
        }
        return matchConditionProcesses;
    }
}
