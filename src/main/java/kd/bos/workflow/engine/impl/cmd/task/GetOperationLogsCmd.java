/*
 * Returns the operation logs of one process instance whose type matches the given value, using the
 * manager's default field list. They are sorted by createDate without "desc", so oldest first.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;

public class GetOperationLogsCmd implements Command<List<OperationLogEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    private String type;

	public GetOperationLogsCmd(Long processInstanceId, String type) {
		this.processInstanceId = processInstanceId;
		this.type = type;

	}

	public List<OperationLogEntity> execute(CommandContext commandContext) {

        OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
		return manager.findOperationLogByType(processInstanceId, type, manager.getSelectFields(), "createDate");
    }

}
