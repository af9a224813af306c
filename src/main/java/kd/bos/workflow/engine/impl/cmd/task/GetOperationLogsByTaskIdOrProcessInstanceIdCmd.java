/*
 * Fetches operation log entities for a workflow and orders them newest first by createDate. When a
 * task id is given it narrows to that task, and otherwise it covers the whole process instance. If
 * the caller names no fields, it uses the manager's default field list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;

public class GetOperationLogsByTaskIdOrProcessInstanceIdCmd implements Command<List<OperationLogEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long processInstanceId;

    private String selectedFields;

    public GetOperationLogsByTaskIdOrProcessInstanceIdCmd(Long taskId, Long processInstanceId, String selectedFields) {
		this.taskId = taskId;
		this.processInstanceId = processInstanceId;
		this.selectedFields = selectedFields;
	}

	public List<OperationLogEntity> execute(CommandContext commandContext) {

        OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
        
		// An empty selectedFields is overwritten on the command itself, so a later execute of the
		// same instance reuses the manager's default list.
		if (WfUtils.isEmpty(this.selectedFields)) {
			this.selectedFields = manager.getSelectFields();
		}

        // A non-empty task id takes priority, even when a process instance id is also supplied.
        if (WfUtils.isNotEmpty(taskId)) {
			return manager.findOperationLogByTaskId(processInstanceId, taskId, this.selectedFields, "createDate desc");
        } else {
			return manager.findOperationLogByProcInstId(processInstanceId, this.selectedFields, "createDate desc");
        }

    }

}
