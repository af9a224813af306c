/*
 * Returns the ids of users added as automatic coordinators (type coordinate, owner 1) for a task.
 * It loads the task and resolves its BPMN flow element. For one node type, it reads the
 * participant links from the parent task instead of the task itself. The result is an empty list
 * when no link matches.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 根据任务id获取自动协办人
 *
 */
public class GetAutoCoorinateUsersBytaskIdCmd implements Command<List<Long>> {

    private static final String COORDINATE = "coordinate";

    private long taskId;

    /**
     *
     * @param taskId 任务主键。可能是父任务id（人工或者子会签任务）
     */
    public GetAutoCoorinateUsersBytaskIdCmd(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(this.taskId);
        // Null when the task or its model is not found; the type check below then fails and the
        // given id is queried directly.
        FlowElement flowElement = getFlowElementByTask(taskEntity, commandContext);
        long pTaskId;
        List<Long> result = new ArrayList<>(16);
        //协办时，云之家节点任务创建的协办参与人存在他们父任务上
        if (flowElement instanceof YunzhijiaTask) {
            pTaskId = taskEntity.getParentTaskId();
        } else {
            pTaskId = this.taskId;
        }
        // All three filters must hold: the chosen task id, the coordinate type and owner id 1.
        QFilter filter1 = new QFilter("taskid", "=", pTaskId);

        QFilter filter2 = new QFilter("type", "=", COORDINATE);

        QFilter filter3 = new QFilter("ownerid", "=", 1L);

        QFilter[] filters = new QFilter[]{filter1, filter2,filter3};
        List<IdentityLinkEntity> iEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);

        if (WfUtils.isEmptyForCollection(iEntities)) {
            return result;
        }

        // One id is added per link with no de-duplication, so a user with several matching links
        // appears more than once.
        for (IdentityLinkEntity iEntity : iEntities) {
            result.add(iEntity.getUserId());
        }

        return result;
    }

    /**
     * 根据流程实例的流程定义及节点Key，取得相应的BpmnModel及当前节点
     */
    private FlowElement getFlowElementByTask(final TaskEntity taskEntity, CommandContext commandContext) {
        if (taskEntity == null) {
            return null;
        }
        // The model is resolved from both the definition id and the instance id, and the node is
        // then looked up by the task definition key.
        long procDefId = taskEntity.getProcessDefinitionId();
        long procInstId = taskEntity.getProcessInstanceId();
        String activityId = taskEntity.getTaskDefinitionKey();
        BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
        if (bpmnModel == null) {
            return null;
        }
        return bpmnModel.getFlowElement(activityId);
    }
}
