/*
 * Command that returns the dynamic resource records tied to a task's current activity. It resolves
 * the task's execution through getExecutionEntity inherited from TaskAddSignValidate. It then
 * queries the dynamic resource entity manager with three combined filters: the process instance
 * id, the current activity instance id and the type given at construction.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignValidate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetDynProcessContentCmd extends TaskAddSignValidate
        implements Command<List<IDynamicResourceItem>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * taskId and type are fixed at construction, so one command instance always queries the same
     * task and type.
     */
    private Long taskId;

    private String type;

    public GetDynProcessContentCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public List<IDynamicResourceItem> execute(CommandContext commandContext) {
        ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
        QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        QFilter qType = new QFilter("type", "=", type);
        QFilter[] qFilters = new QFilter[] {qInstanceId, qActInstId, qType};
        List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
        // Matching entities are copied into a new list typed as IDynamicResourceItem; a null or
        // empty result becomes a new empty list, so callers never receive null.
        if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
            List<IDynamicResourceItem> iDynamicResourceItems = new ArrayList<>(dynamicResourceEntities.size());
            iDynamicResourceItems.addAll(dynamicResourceEntities);
            return iDynamicResourceItems;
        }
        return new ArrayList<>();
    }
}
