/*
 * Builds the decision options, with their reject targets, that the model defines for the node of a
 * running task. execute loads the runtime task and resolves its node in the process model. It then
 * converts each DecisionOption into a WFDecisionOption through packageDecisionOption, which
 * converts each reject option through packageRejectNodeModel. When the ignore-no-through-node
 * switch is on, filterNoThroughNodes drops reject targets that the process instance has never
 * visited.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 获取任务节点自由流审批决策点
 *
 */
public class GetApprovalDecisionOptionsCmd implements Command<List<WFDecisionOption>>, Serializable {
    private static final long serialVersionUID = 3654652784229663839L;
    private Long taskId;

    public GetApprovalDecisionOptionsCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<WFDecisionOption> execute(CommandContext commandContext) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // Only tasks still in the runtime table have options; finished or unknown ids give an
        // empty, immutable list.
        if (taskEntity == null) {
            return Collections.emptyList();
        }

        long procDefId = taskEntity.getProcessDefinitionId();
        long procInstId = taskEntity.getProcessInstanceId();
        // The task definition key is the node id used to find the flow element in the model.
        String activityId = taskEntity.getTaskDefinitionKey();

        // Both the definition id and the instance id are passed, so the model is obtained for this
        // particular instance.
        BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);

        List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();

        List<WFDecisionOption> result = new ArrayList<>(16);
        // Options keep the order in which the model lists them.
        for (DecisionOption dOption : decisionOptions) {
            WFDecisionOption wfDecisionOption = packageDecisionOption(dOption, procInstId, commandContext);
            result.add(wfDecisionOption);

        }
        return result;
    }

    private WFDecisionOption packageDecisionOption(DecisionOption dOption, Long procInstId,
                                                   CommandContext commandContext) {
        String number = dOption.getNumber();
        String name = dOption.getName();
        boolean isDefaultDecision = dOption.isDefaultDecision();
        String auditType = dOption.getAuditType();

        List<SelectNodesModel> rejectOptions = dOption.getRejectOptions();
        List<WFRejectNodesModel> wfRejectNodesModels = new ArrayList<>(16);
        for (SelectNodesModel selectNodesModel : rejectOptions) {
            WFRejectNodesModel rejectNodesModel = packageRejectNodeModel(selectNodesModel);
            wfRejectNodesModels.add(rejectNodesModel);
        }

        WFDecisionOption wOption = new WFDecisionOption();
        wOption.setNumber(number);
        wOption.setName(new LocaleString(name));
        wOption.setDefaultDecision(isDefaultDecision);
        wOption.setAuditType(auditType);
        // Reject targets are filtered per option, so when the switch is on, the instance history
        // is read once for each option that has reject targets.
        wOption.setRejectOptions(filterNoThroughNodes(procInstId, wfRejectNodesModels, commandContext));

        return wOption;
    }

    private WFRejectNodesModel packageRejectNodeModel(SelectNodesModel selectNodesModel) {
        WFRejectNodesModel rejectNodesModel = new WFRejectNodesModel();
        String name = selectNodesModel.getName();
        // The item id is the node id that filterNoThroughNodes matches against the visited
        // activities.
        String itemId = selectNodesModel.getItemId();
        rejectNodesModel.setName(name);
        rejectNodesModel.setItemId(itemId);
        return rejectNodesModel;
    }

    /**过滤未经过的节点决策*/
    private List<WFRejectNodesModel> filterNoThroughNodes(Long procInstId,
                                                          List<WFRejectNodesModel> wfRejectNodesModels,
                                                          CommandContext commandContext){
        Boolean isOpen = WfConfigurationUtil.isIgnoreNoThroughNode();
        if(!isOpen){ //开关必须开
            return wfRejectNodesModels;
        }

        // An empty list returns before any history query.
        if(wfRejectNodesModels.size() == 0){
            return wfRejectNodesModels;
        }
        List<HistoricActivityInstanceEntity> tempList =
                commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procInstId);
        // Every historic activity of the instance contributes its activity id, so a node visited
        // at least once keeps its reject option.
        List<String> actIds = tempList.stream().map(r -> r.getActivityId()).collect(Collectors.toList());

       // The list is pruned in place through the iterator. For example, reject targets A and B
       // with only A in the history leave just A.
       Iterator<WFRejectNodesModel> iterable = wfRejectNodesModels.iterator();
        while(iterable.hasNext()){
            WFRejectNodesModel rejectNode = iterable.next();
            if (!actIds.contains(rejectNode.getItemId())) {
                iterable.remove();
            }
        }
        // The returned list is the same list object that was passed in, now pruned.
        return wfRejectNodesModels;

    }


}
