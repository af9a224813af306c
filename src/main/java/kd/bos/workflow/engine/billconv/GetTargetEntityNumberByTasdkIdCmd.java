/*
 * Command that returns the pull parameters configured on the sequence flow leading into a task,
 * together with the target entity number. It loads the active task and its BillTask in the process
 * model. Through activity history it then reaches the incoming sequence flow, whose bill
 * relationship holds a JSON draw parameter string.
 */
package kd.bos.workflow.engine.billconv;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetTargetEntityNumberByTasdkIdCmd implements Command<Map<String, Object>> {
    private Long taskId;

    public GetTargetEntityNumberByTasdkIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> params = new HashMap<>();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId());
        BillTask billTask = (BillTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext
                .getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity activityEntity = historicActivityInstanceEntityManager
                .findActivityByTaskId(taskId);
        // The task's activity records its source element id. Looking that id up in history gives
        // the sequence flow's activity, whose activity id names the flow element.
        HistoricActivityInstanceEntity sequenceActivityEntity = historicActivityInstanceEntityManager
                .findById(activityEntity.getSourceElementId());
        SequenceFlow sequenceFlow = (SequenceFlow) bpmnModel.getFlowElement(sequenceActivityEntity.getActivityId());
        BillRelationshipModel billRelationshipModel = sequenceFlow.getBillRelationshipModel();
        String drawParameter = billRelationshipModel.getDrawParameter();
        // With no draw parameter the result stays an empty map. Otherwise the parsed JSON object
        // replaces it, and all of its keys are returned.
        if (WfUtils.isNotEmpty(drawParameter)) {
            params = SerializationUtils.fromJsonString(drawParameter, Map.class);
        }
        // Written last, so entityNumber always comes from the bill task and overrides any key of
        // that name in the draw parameter. For example, JSON {"entityNumber":"a"} with bill task
        // entity b returns b.
        params.put("entityNumber", billTask.getEntityNumber());
        return params;
    }

}
